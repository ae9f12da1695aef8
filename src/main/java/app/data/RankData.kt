/*
 * One ranking entry: a user document id and a step count. Its profile is loaded from the Userdata
 * collection, and then the entry is passed to a DataAdapter.
 */
package app.data

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.solrito.rewards.adapter.DataAdapter
import java.lang.reflect.InvocationTargetException

data class RankData(
    val userdata:String = "",
    val steps: Int = 0,
    var profile: UserData? = null
){
    // Loads the user's profile document and adds this entry to the adapter once it exists.
    fun extract(adapter: DataAdapter){
        // The listener runs again on each later change to the document. Each run that finds the
        // document calls addData with this same object.
        FirebaseFirestore.getInstance().collection("Userdata").document(userdata).addSnapshotListener { result, _ ->
            if (result != null && result.exists()){
                try {
                    profile = result.toObject(UserData::class.java)
                }catch (e: InvocationTargetException){
                    Log.d("Milestone",e.localizedMessage!!)
                }
                // This still runs if the conversion throws. In that case profile keeps its
                // previous value, which starts as null.
                adapter.addData(this)
            }
        }
    }
}
