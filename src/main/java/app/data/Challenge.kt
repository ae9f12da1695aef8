/*
 * A challenge list item that tracks progress toward step and game-point targets. extract adds the
 * challenge to the adapter, then makes one progress slot per dataRequired entry and fills each
 * slot asynchronously. Steps come from live Walks snapshots and points from one-time GameData
 * reads, and each update refreshes the adapter row. The getters sum the slots, so they and
 * isAchieved need extract to have created the arrays first. @Exclude keeps them out of Firestore
 * mapping.
 */
package app.data

import com.solrito.rewards.adapter.ChallengeAdapter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Exclude

data class Challenge(
    var documentId: String = "",
    val title: String = "",
    val description: String = "",
    val stepsRequired: Int = 0,
    val pointsRequired: Int = 0,
    val startDate: Long = System.currentTimeMillis(),
    val dataRequired : MutableList<String>? = mutableListOf(),
    val expired: Boolean = true
    ) : AdapterItem(1) {


    private lateinit var progressForSteps: IntArray
    private lateinit var progressForGamePoints: IntArray

    @Exclude
    fun getProgressForSteps(): Int {
        return progressForSteps.sum()
    }
    @Exclude
    fun getProgressForGamePoints(): Int {
        return progressForGamePoints.sum()
    }
    @Exclude
    fun isAchieved(): Boolean {
        return when {
            // Example: stepsRequired 5000 with step slots of 3000 and 2500 sums to 5500, and with
            // pointsRequired 0 a points sum of 0 also passes, so the result is true.
            getProgressForSteps() >= stepsRequired && getProgressForGamePoints() >= pointsRequired -> true
            else -> false
        }
    }

    fun extract(adapter: ChallengeAdapter) {
       // Returns before adding the item when no user is signed in or dataRequired is null, which
       // leaves both arrays uninitialised.
       val user: FirebaseUser = FirebaseAuth.getInstance().currentUser ?: return
        dataRequired?: return
        val position: Int = adapter.addData(this)

        // Both arrays are created even when a target is zero, so the getters return 0 for that
        // target instead of throwing.
        progressForSteps = IntArray(dataRequired.size)

        if(stepsRequired > 0){
            (0 until dataRequired.size).forEach { index: Int ->
                AppRepository.MILESTONE.document(user.uid).collection("Walks").document(dataRequired[index]).addSnapshotListener { value, error ->
                    if(value != null && value.exists()){
                        val walkData: WalkData? = value.toObject(WalkData::class.java)
                        if(walkData != null){
                            // Each listener writes only its own index, so a later snapshot for
                            // that document replaces the earlier value rather than adding to it.
                            progressForSteps[index] = walkData.steps
                            adapter.notifyItemChanged(position)
                        }
                    }
                }
            }
        }

        progressForGamePoints = IntArray(dataRequired.size)

       if(pointsRequired > 0){
           (0 until dataRequired.size).forEach { index: Int ->
               AppRepository.MILESTONE.document(user.uid).collection("GameData").document(dataRequired[index]).get().addOnCompleteListener { task ->
                   if(task.isSuccessful && task.result != null) {
                       val snapshot: DocumentSnapshot? = task.result
                       val gameData: GameData? = snapshot?.toObject(GameData::class.java)
                       if (gameData != null) {
                           progressForGamePoints[index] = gameData.todayPoints
                           adapter.notifyItemChanged(position)
                       }
                   }
               }
           }
       }
    }
}
