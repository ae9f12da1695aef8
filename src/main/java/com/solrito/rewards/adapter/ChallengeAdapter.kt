/*
 * Fills a RecyclerView inside ChallengeBoardDialog with challenges appended through addData. Each
 * row shows a title, a description filled with step progress, and a claim button. The button's
 * state depends on whether the challenge is achieved and whether its documentId is already in
 * MainActivity.myMilestone.unclaimedChallenges. When a signed-in user taps an unclaimed reward, an
 * AdsDialog opens with a ChallengeRedeemCallback. On redeem, the callback commits a Firestore
 * batch, then updates the local milestone list and rebinds the row.
 */
package com.solrito.rewards.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.solrito.rewards.MainActivity
import com.solrito.rewards.R
import com.solrito.rewards.dialog.AdsDialog
import com.solrito.rewards.dialog.RedeemListener
import app.data.AppRepository
import app.data.Challenge
import app.rewards.dialog.ChallengeBoardDialog
import java.util.Locale

/**
 * The dialog is used only for its parentFragmentManager, which shows the AdsDialog.
 */
class ChallengeAdapter(val fragment: ChallengeBoardDialog) :
    RecyclerView.Adapter<ChallengeAdapter.ChallengeViewHolder>() {
    /**
     * Items should be added through addData so that insert notifications stay in step with the
     * list.
     */
    val challengeList = ArrayList<Challenge>()
    init { setHasStableIds(true) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChallengeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_challenge, parent, false)
        return ChallengeViewHolder(view)
    }
    override fun onBindViewHolder(holder: ChallengeViewHolder, position: Int) { holder.bind(position) }

    /**
     * Items are always appended; for a list of 3 items, the new one goes to index 3 and 3 is
     * returned.
     */
    fun addData(challenge: Challenge): Int {
        val position = challengeList.size
        challengeList.add(position, challenge)
        notifyItemInserted(position)
        return position
    }

    override fun getItemCount(): Int { return challengeList.size }

    /**
     * The id equals the position, which stays stable as long as items are only appended and never
     * removed or reordered.
     */
    override fun getItemId(position: Int): Long { return position.toLong() }

    inner class ChallengeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: AppCompatTextView = itemView.findViewById(R.id.challenge_titleView)
        private val descriptionView: AppCompatTextView = itemView.findViewById(R.id.challenge_descriptionView)
        private val claimButton: AppCompatImageView = itemView.findViewById(R.id.challenge_claimButton)
        /**
         * Loaded once per holder and reused on every bind.
         */
        private val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.shake)

        init {
            claimButton.setOnClickListener {
                // Taps are ignored when no user is signed in.
                val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return@setOnClickListener
                val context = it.context
                val challenge = challengeList[adapterPosition]
                // An id already present in unclaimedChallenges is treated as claimed, so no ad
                // dialog opens.
                if (MainActivity.myMilestone?.unclaimedChallenges?.contains(challenge.documentId) == true)
                    Toast.makeText(context, R.string.points_claimed_before, Toast.LENGTH_SHORT).show()
                else {
                    val title = context.getString(R.string.subtitle_title)
                    // The callback receives this holder so it can record the row position for the
                    // later rebind.
                    AdsDialog(title, "ca-app-pub-0000000000000000/0000000000",
                        ChallengeRedeemCallback(firebaseUser, challenge, itemView, context, this@ChallengeAdapter, this))
                        .show(fragment.parentFragmentManager, "Event")
                }
            }
        }

        fun bind(position: Int) {
            val challenge = challengeList[position]
            titleView.text = challenge.title
            // The description is a format pattern filled with getProgressForSteps();
            // Locale.ENGLISH keeps the digits ASCII. A null myMilestone counts as unclaimed, so
            // the button is enabled.
            descriptionView.text = String.format(Locale.ENGLISH, challenge.description, challenge.getProgressForSteps())
            // Achieved challenges that were already claimed show a check mark instead of the reward button
            if (challenge.isAchieved()) if (MainActivity.myMilestone?.let { it.unclaimedChallenges!!.contains(challenge.documentId) } != true) {
                claimButton.isEnabled = true
                claimButton.setImageResource(R.drawable.ic_rewards)
                claimButton.setColorFilter(itemView.context.getColor(R.color.colorPrimary))
                // Holders are recycled, so the other branches clear the animation to stop a shake
                // carried over from a previous row.
                claimButton.startAnimation(animation)
            } else {
                claimButton.isEnabled = false
                claimButton.setImageResource(R.drawable. ic_checked)
                claimButton.setColorFilter(itemView.context.getColor(R.color.colorAchieved))
                claimButton.clearAnimation()
            } else {
                claimButton.isEnabled = false
                claimButton.setImageResource(R.drawable.ic_rewards)
                claimButton.setColorFilter(itemView.context.getColor(R.color.colorBackground))
                claimButton.clearAnimation()
            }
        }

        inner class ChallengeRedeemCallback(private val firebaseUser: FirebaseUser, private val challenge: Challenge,
                                      private val itemView: View, private val context: Context,
                                      private val adapter: ChallengeAdapter, private val holder: ChallengeViewHolder) : RedeemListener {
            /**
             * Captured when the callback is created, because the commit finishes asynchronously.
             */
            private val position = holder.adapterPosition
            /**
             * This method does not dismiss the dialog.
             */
            override fun onFailed(dialog: AdsDialog) {
                Toast.makeText(context, R.string.points_fully_redeemed, Toast.LENGTH_SHORT).show()
            }

            override fun onRedeemed(point: Int, dialog: AdsDialog) {
                // Firestore applies a batch atomically, so both writes happen or neither does.
                val writeBatch = FirebaseFirestore.getInstance().batch()
                // update fails if the user's Milestone document does not exist, and that failure
                // fails the whole batch.
                writeBatch.update(AppRepository.MILESTONE.document(firebaseUser.uid), "unclaimedChallenges", FieldValue.arrayUnion(challenge.documentId))
                // A merge set creates the day's document if it is missing, and the counter goes up
                // by 25 on each claim.
                writeBatch.set(FirebaseFirestore.getInstance().collection("Reviews").document(AppRepository.today(0)),
                    hashMapOf(Pair("Challenge Points", FieldValue.increment(25L))), SetOptions.merge())

                val task = writeBatch.commit()
                // On failure nothing changes locally; the dialog closes with a notice.
                task.addOnCompleteListener {
                    if (it.isSuccessful) {
                        Toast.makeText(itemView.context, String.format(Locale.US, context.getString(R.string.points_rewarded), point), Toast.LENGTH_SHORT).show()
                        // Updating the local copy lets the rebind show the check mark without
                        // reloading the milestone.
                        MainActivity.myMilestone?.unclaimedChallenges?.add(challenge.documentId)
                        adapter.notifyItemChanged(position)
                        dialog.dismiss()
                    } else {
                        Toast.makeText(context, R.string.not_ready, Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                }
            }
        }
    }
}
