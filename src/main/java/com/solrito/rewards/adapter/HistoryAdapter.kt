/*
 * Binds WalkData into rows that show the date, a step count, a progress bar and four mission icons
 * at 2,500, 5,000, 7,500 and 10,000 steps. HistoryDialog fills the list through addData and
 * clearAll. bind colours each mission from the shared MainActivity.myMilestone. Tapping a mission
 * runs claim, which checks the steps, the sign-in and the milestone, then opens an AdsDialog. When
 * the ad pays out, the mission key is written to the user's milestone document, then added to the
 * cached milestone, and the row is redrawn.
 */
package com.solrito.rewards.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository.Companion.MILESTONE
import app.data.WalkData
import app.rewards.dialog.HistoryDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.solrito.rewards.AnimRes
import com.solrito.rewards.ColorRes
import com.solrito.rewards.DrawableRes
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.MainActivity.Companion.myMilestone
import com.solrito.rewards.PluralRes
import com.solrito.rewards.StringRes
import com.solrito.rewards.dialog.AdsDialog
import com.solrito.rewards.dialog.RedeemListener

/**
 * The walks of HistoryDialog, a row each, with four missions a day (2,500 to 10,000 steps) that are
 * claimed once each, after a rewarded ad, into the milestone's unclaimedMilestones2.
 */
class HistoryAdapter(val dialog: HistoryDialog) : RecyclerView.Adapter<HistoryAdapter.WalkViewHolder>() {

    private val dataList = ArrayList<WalkData>()

    init {
        setHasStableIds(true)
    }

    fun addData(data: WalkData) {
        dataList.add(data)
        notifyItemInserted(dataList.size - 1)
    }

    fun clearAll() {
        val itemCount = dataList.size
        dataList.clear()
        notifyItemRangeRemoved(0, itemCount)
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * Ids are positions, so an id names a slot rather than a walk. Ids stay stable because rows
     * are only appended or removed all at once.
     */
    override fun getItemId(pos: Int): Long = pos.toLong()

    override fun onBindViewHolder(holder: WalkViewHolder, position: Int) = holder.bind(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        WalkViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.layout_walking2, parent, false))

    inner class WalkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val dateView: AppCompatTextView = view.findViewById(IdRes.walking2_dateView)
        private val countView: AppCompatTextView = view.findViewById(IdRes.walking2_countView)
        private val progressBar: ProgressBar = view.findViewById(IdRes.walking2_progressbar)
        // Each mission: its view, the steps it needs and the letter that keys it after the day's id
        private val missions = listOf(
            Triple(view.findViewById<AppCompatTextView>(IdRes.walking2_firstMission), 2500, "A"),
            Triple(view.findViewById<AppCompatTextView>(IdRes.walking2_secondMission), 5000, "B"),
            Triple(view.findViewById<AppCompatTextView>(IdRes.walking2_thirdMission), 7500, "C"),
            Triple(view.findViewById<AppCompatTextView>(IdRes.walking2_forthMission), 10000, "D"),
        )
        private val animation = AnimationUtils.loadAnimation(view.context, AnimRes.shake)

        init {
            for ((missionView, threshold, letter) in missions) {
                // The position is read at tap time, not captured when the holder is built, because
                // the holder is reused for other rows. NO_POSITION means the row is being removed
                // or has not been laid out yet.
                missionView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) claim(dataList[adapterPosition], threshold, letter) }
            }
        }

        fun bind(pos: Int) {
            val walk = dataList[pos]
            dateView.text = walk.displayedDate
            countView.text = itemView.context.resources.getQuantityString(PluralRes.step_count_horizontal, walk.steps, walk.steps)
            progressBar.progress = walk.steps
            val claimed = myMilestone?.unclaimedMilestones2 ?: return
            for ((missionView, threshold, letter) in missions) {
                // A mission counts only when the steps strictly exceed its threshold, so exactly
                // 2,500 steps does not reach mission A. "done" also needs the key (the walk's
                // documentId plus the letter) to already be in unclaimedMilestones2.
                val done = walk.steps > threshold && claimed.contains(walk.documentId + letter)
                // There are three looks. A claimed mission uses colorAchieved, a reached but
                // unclaimed one uses colorPrimary, and an unreached one uses colorBackground.
                val color = if (done) ColorRes.colorAchieved else if (walk.steps > threshold) ColorRes.colorPrimary else ColorRes.colorBackground
                missionView.setCompoundDrawablesWithIntrinsicBounds(0, if (done) DrawableRes.ic_checked else DrawableRes.ic_rewards, 0, 0)
                missionView.compoundDrawables[1].setTint(itemView.context.getColor(color))
                // Only reached, unclaimed missions shake. Clearing the animation in every other
                // case stops a shake left over on a recycled view.
                if (walk.steps > threshold && !done) missionView.startAnimation(animation) else missionView.clearAnimation()
            }
        }

        private fun claim(walk: WalkData, threshold: Int, letter: String) {
            val context = itemView.context
            val documentId = walk.documentId + letter
            // The position is captured now because the ad callback runs much later and uses it to
            // redraw this row.
            val position = adapterPosition
            val user = FirebaseAuth.getInstance().currentUser
            // The checks run in order and the first one that matches shows its toast: steps at or
            // below the threshold, no user, no loaded milestone, then a key already claimed. For
            // example, exactly 7,500 steps on mission C shows points_ongoing.
            when {
                walk.steps <= threshold -> Toast.makeText(context, StringRes.points_ongoing, Toast.LENGTH_SHORT).show()
                user == null -> Toast.makeText(context, StringRes.login_required, Toast.LENGTH_SHORT).show()
                myMilestone?.unclaimedMilestones2 == null -> Toast.makeText(context, StringRes.not_ready, Toast.LENGTH_SHORT).show()
                myMilestone!!.unclaimedMilestones2!!.contains(documentId) ->
                    Toast.makeText(context, StringRes.points_claimed_before, Toast.LENGTH_SHORT).show()
                else -> AdsDialog(context.getString(StringRes.subtitle_title), "ca-app-pub-0000000000000000/0000000000", object : RedeemListener {
                    override fun onFailed(dialog: AdsDialog) {
                        dialog.dismiss()
                    }

                    override fun onRedeemed(points: Int, dialog: AdsDialog) {
                        // arrayUnion adds the key to the stored array without creating a duplicate
                        // entry.
                        MILESTONE.document(user.uid).update("unclaimedMilestones2", FieldValue.arrayUnion(documentId))
                            .addOnSuccessListener {
                                // The cached milestone changes only after the store accepts the
                                // write, so the redraw below then shows the check mark.
                                myMilestone!!.unclaimedMilestones2!!.add(documentId)
                                Toast.makeText(context, context.getString(StringRes.points_rewarded, 25), Toast.LENGTH_SHORT).show()
                                notifyItemChanged(position)
                                dialog.dismiss()
                            }
                            .addOnFailureListener {
                                Toast.makeText(context, StringRes.not_ready, Toast.LENGTH_SHORT).show()
                                dialog.dismiss()
                            }
                    }
                }).show(dialog.parentFragmentManager, "History")
            }
        }
    }
}
