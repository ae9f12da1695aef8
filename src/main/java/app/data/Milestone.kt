/*
 * Holds one user's points record, and every field has a default, so the class can be built with no
 * arguments. The unclaimed lists and claimedHealthConnect hold string entries, and each entry is
 * worth a fixed number of points. getExactPoints adds those weights to the three counters. claim
 * and the two add methods change those counters in place.
 */
package app.data

import com.google.firebase.firestore.Exclude

data class Milestone(
    val postdate:Long = System.currentTimeMillis(),
    val unclaimedAttendances:ArrayList<String>? = arrayListOf(), //25
    val unclaimedAttendances2:ArrayList<String>? = arrayListOf(), //50
    val unclaimedMilestones:ArrayList<String>? = arrayListOf(), //50
    val unclaimedMilestones2:ArrayList<String>? = arrayListOf(), //25
    val unclaimedChallenges:ArrayList<String>? = arrayListOf(), //25
    val claimedHealthConnect:ArrayList<String>? = arrayListOf(), //25

    val claimedVouchers:ArrayList<String>? = arrayListOf(),
    val joinDate:String = AppRepository.dateFormat.format(System.currentTimeMillis()),
    val adminMessage:Long? = System.currentTimeMillis(),
    val phoneNumber:String? = "",
    val message:String? = "",
    var gamePoints:Int = 0,
    var referralPoints:Int = 0,
    var points:Int = 0,
    var referralCode:String? = "",
    var userMessage:Long? = System.currentTimeMillis()
){
    /**
     * With this marker, Firestore does not read or write the getter as an exactPoints field.
     */
    @Exclude
    fun getExactPoints():Int{
        // A null list counts as 0. For example, points 100 plus two unclaimedMilestones and one
        // unclaimedAttendances gives 100 + 2·50 + 25 = 225.
        val ms = unclaimedMilestones?.let {
            it.size * 50
        } ?: 0
        val ms2 = unclaimedMilestones2?.let {
            it.size * 25
        } ?: 0
        val at = unclaimedAttendances?.let {
            it.size * 25
        } ?: 0
        val at2 = unclaimedAttendances2?.let {
            it.size * 50
        } ?: 0
        val ch = unclaimedChallenges?.let {
            it.size * 25
        } ?: 0
        val hc = claimedHealthConnect?.let {
            it.size * 25
        } ?: 0
        return (points + ms + ms2 + at + at2 + ch + hc + gamePoints + referralPoints)
    }

    fun addGamePoints(addition:Int){
        gamePoints += addition
    }
    /**
     * Only points goes down. gamePoints and referralPoints stay as they are and still add to
     * getExactPoints.
     */
    fun claim(points:Int){
        this.points -= points
    }

    fun addReferralPoints(addition: Int) {
        referralPoints += addition
    }
}
