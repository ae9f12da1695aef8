package app.data

import com.solrito.rewards.adapter.ChallengeAdapter
import s5.j_2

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


    /**
     * These are filled only by extract; reading progress or isAchieved before then throws.
     */
    private lateinit var progressForSteps: IntArray
    private lateinit var progressForGamePoints: IntArray

    @j_2
    fun getProgressForSteps(): Int {
        return progressForSteps.sum()
    }
    @j_2
    fun getProgressForGamePoints(): Int {
        return progressForGamePoints.sum()
    }
    @j_2
    fun isAchieved(): Boolean {
        return when {
            // Both targets must be met. A zero requirement is never fetched, and its progress
            // stays 0.
            getProgressForSteps() >= stepsRequired && getProgressForGamePoints() >= pointsRequired -> true
            else -> false
        }
    }

    fun extract(adapter: ChallengeAdapter) {
       // Stops silently when there is no current user.
       val user: f5.l_2 = h2.i.e().f ?: return
        // Once this check passes, dataRequired is smart-cast to non-null, since it is a val.
        dataRequired?: return
        // Remembers this item's adapter position, so each async result can refresh just this row.
        val addData: Int = adapter.addData(this)

        // There is one slot per requested entry. Each callback writes only its own index, so
        // out-of-order replies don't clash. Missing data leaves that slot at 0.
        progressForSteps = IntArray(dataRequired.size)

        if(stepsRequired > 0){
            (0 until dataRequired.size).forEach { index: Int ->
                AppRepository.MILESTONE.h((user as g5.d_2).b.a).c("Walks").h(dataRequired[index]).a { value, error ->
                    if(value != null && value.a()){
                        val walkData: WalkData? = value.c(WalkData::class.java)
                        if(walkData != null){
                            progressForSteps[index] = walkData.getSteps()
                            adapter.notifyItemChanged(addData)
                        }
                    }
                }
            }
        }

        progressForGamePoints = IntArray(dataRequired.size)

       if(pointsRequired > 0){
           (0 until dataRequired.size).forEach { index: Int ->
               AppRepository.MILESTONE.h((user as g5.d_2).b.a).c("GameData").h(dataRequired[index]).d().addOnCompleteListener { task ->
                   if(task.isSuccessful && task.result != null) {
                       val snapshot: s5.h? = task.result
                       val gameData: GameData? = snapshot?.c(GameData::class.java)
                       if (gameData != null) {
                           progressForGamePoints[index] = gameData.getTodayPoints()
                           adapter.notifyItemChanged(addData)
                       }
                   }
               }
           }
       }
    }
}
