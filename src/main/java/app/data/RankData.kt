package app.data

import android.util.Log
import com.solrito.rewards.adapter.DataAdapter
import java.lang.reflect.InvocationTargetException

data class RankData(
    val userdata:String = "",
    val steps: Int = 0,
    var profile: Profile? = null
){
    // Loads the user's profile document and adds this entry to the adapter once it exists.
    fun extract(adapter: DataAdapter){
        C2.b_2.h().b("Userdata").h(userdata).a { result, _ ->
            if (result != null && result.a()){
                try {
                    profile = result.c(Profile::class.java)
                }catch (e: InvocationTargetException){
                    Log.d("Milestone",e.localizedMessage!!)
                }
                adapter.addData(this)
            }
        }
    }
}
