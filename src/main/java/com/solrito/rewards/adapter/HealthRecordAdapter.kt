/*
 * Lists daily walking records, passed in through addData, under a header row, inserts an ad row
 * after every fifth entry, and lets the user claim four step-based missions per day. Each item's
 * type picks its holder: 2 builds a WalkViewHolder, 10 an AdViewHolder, and any other type a
 * HeaderViewHolder. WalkViewHolder.bind colours each mission from the day's step count and the
 * shared MainActivity.myMilestone claim list. A mission click runs claim, which shows an
 * AdsDialog; once the dialog reports a redemption, claim writes the claim key and a point
 * increment in one Firestore batch. On success the local claim list is updated and the row
 * redrawn, so bind and claim both rely on myMilestone matching what was written.
 */
package com.solrito.rewards.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import app.data.AdapterItem
import app.data.AppRepository.Companion.MILESTONE
import app.data.AppRepository.Companion.today
import app.data.WalkData
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.solrito.rewards.HealthConnectActivity
import view.AdViewHolder
import view.HeaderViewHolder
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

class HealthRecordAdapter (val activity: HealthConnectActivity): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Holds header, walk and ad items in display order. getItemViewType reads each item's type
     * straight from here, and any type other than 2 or 10 is drawn as a header.
     */
    private val dataList: ArrayList<AdapterItem> = ArrayList()

    init {
        setHasStableIds(true)
        // The list starts with a type-0 item, which onCreateViewHolder turns into the header row.
        addData(AdapterItem(0))
    }

    /**
     * Appends one item and, when that brings the size to a multiple of five, appends a type-10 ad
     * item right after it. The count includes the header and earlier ads: header plus four walks
     * reaches size 5, so an ad goes to index 5; four more walks reach size 10, and the next ad
     * goes to index 10.
     */
    fun addData(data: AdapterItem){
        val position = dataList.size
        dataList.add(data)
        // An ad row follows every fifth item
        if (dataList.size % 5 == 0) {
            dataList.add(AdapterItem(10))
            // The new item and the ad are announced as one range starting at the new item's index,
            // matching the two rows just appended.
            notifyItemRangeInserted(position,2)
        }
        else  notifyItemInserted(position)
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * Ids equal positions; since addData only appends, existing items keep their ids.
     */
    override fun getItemId(pos: Int): Long = pos.toLong()

    override fun getItemViewType(position: Int): Int {
        return dataList[position].type
    }

    /**
     * Header holders are not bound; walk rows get their position so bind can look the item up in
     * dataList.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is WalkViewHolder -> {holder.bind(position)}
            is AdViewHolder -> {holder.bind()}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when(viewType){
            2 ->{
                WalkViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.layout_walking2,parent,false))
            }
            10 ->{
                AdViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.layout_ad,parent,false))
            }
            else->{
                HeaderViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.header_image,parent,false))
            }
        }
    }

    /**
     * Each row shows one day's steps and four mission views at thresholds of 2500, 5000, 7500 and
     * 10000 steps, keyed by the suffixes A to D. The thresholds in bind and in these click
     * handlers must agree, since bind decides what looks claimable and claim decides what is.
     */
    inner class WalkViewHolder(view: View):RecyclerView.ViewHolder(view){
       private val dateView: AppCompatTextView = view.findViewById(IdRes.walking2_dateView)
        private val countView: AppCompatTextView = view.findViewById(IdRes.walking2_countView)
        private val progressBar: ProgressBar = view.findViewById(IdRes.walking2_progressbar)
        private val firstMission: AppCompatTextView = view.findViewById(IdRes.walking2_firstMission)
        private val secondMission: AppCompatTextView = view.findViewById(IdRes.walking2_secondMission)
        private val thirdMission: AppCompatTextView = view.findViewById(IdRes.walking2_thirdMission)
        private val forthMission: AppCompatTextView = view.findViewById(IdRes.walking2_forthMission)

        /**
         * Loaded once per holder and started on every mission view that is unlocked but unclaimed.
         */
        private var animation: Animation = AnimationUtils.loadAnimation(activity, AnimRes.shake)
        private var colorInactive : Int = view.context.getColor(ColorRes.colorBackground)
        private var colorActive : Int= view.context.getColor(ColorRes.colorPrimary)
        private var colorAchieved : Int= view.context.getColor(ColorRes.colorAchieved)

        init {
            // Each mission is keyed by the day's document id plus a letter suffix
            firstMission.setOnClickListener {
                // The item at a walk row's position is cast to WalkData, so every type-2 item must
                // be a WalkData or the click throws.
                val walk = dataList[adapterPosition] as WalkData
                claim(walk, 2500,walk.documentId+"A", "YOUR_REWARDED_AD_UNIT_ID_A")
            }
            secondMission.setOnClickListener {
                val walk = dataList[adapterPosition] as WalkData
                claim(walk, 5000,walk.documentId+"B","YOUR_REWARDED_AD_UNIT_ID_B")
            }
            thirdMission.setOnClickListener {
                val walk = dataList[adapterPosition] as WalkData
                claim(walk, 7500,walk.documentId+"C","YOUR_REWARDED_AD_UNIT_ID_C")
            }
            forthMission.setOnClickListener {
                val walk = dataList[adapterPosition] as WalkData
                claim(walk, 10000,walk.documentId+"D","YOUR_REWARDED_AD_UNIT_ID_D")
            }
        }

        /**
         * Each mission has three states. Steps not above the threshold show the rewards icon
         * tinted inactive, with no animation. Steps above it and not yet claimed show the icon
         * tinted active and shaking. Steps above it and already claimed show the checked icon
         * tinted achieved. For example, 6000 steps with only A claimed gives A checked, B shaking,
         * and C and D inactive.
         */
        fun bind(pos: Int){
            val walk = dataList[pos] as WalkData
            dateView.text = walk.displayedDate
            // The step count is used both as the plural quantity and as the formatted number.
            countView.text = itemView.context.resources.getQuantityString(PluralRes.step_count_horizontal,walk.steps,walk.steps)
            progressBar.progress = walk.steps
            // Mission visuals are updated only when the shared claim list is loaded; otherwise the
            // views keep whatever state they were last given.
            if (myMilestone != null && myMilestone!!.claimedHealthConnect != null){
                if (walk.steps > 2500){
                    if (!myMilestone!!.claimedHealthConnect!!.contains(walk.documentId +"A")){
                        firstMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_rewards,0,0)
                        // Index 1 of compoundDrawables is the top drawable set on the line above,
                        // and its tint marks the state.
                        firstMission.compoundDrawables[1].setTint(colorActive)
                        firstMission.startAnimation(animation)
                    }
                    else{
                        firstMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_checked,0,0)
                        firstMission.compoundDrawables[1].setTint(colorAchieved)
                        firstMission.clearAnimation()
                    }
                }
                else {
                    firstMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_rewards,0,0)
                    firstMission.compoundDrawables[1].setTint(colorInactive)
                    firstMission.clearAnimation()
                }

                if (walk.steps > 5000){
                    if (!myMilestone!!.claimedHealthConnect!!.contains(walk.documentId +"B")){
                        secondMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_rewards,0,0)
                        secondMission.compoundDrawables[1].setTint(colorActive)
                        secondMission.startAnimation(animation)
                    }
                    else{
                        secondMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_checked,0,0)
                        secondMission.compoundDrawables[1].setTint(colorAchieved)
                        secondMission.clearAnimation()
                    }
                }
                else {
                    secondMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_rewards,0,0)
                    secondMission.compoundDrawables[1].setTint(colorInactive)
                    secondMission.clearAnimation()
                }

                if (walk.steps > 7500){
                    if (!myMilestone!!.claimedHealthConnect!!.contains(walk.documentId +"C")){
                        thirdMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_rewards,0,0)
                        thirdMission.compoundDrawables[1].setTint(colorActive)
                        thirdMission.startAnimation(animation)
                    }
                    else{
                        thirdMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_checked,0,0)
                        thirdMission.compoundDrawables[1].setTint(colorAchieved)
                        thirdMission.clearAnimation()
                    }
                }
                else {
                    thirdMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_rewards,0,0)
                    thirdMission.compoundDrawables[1].setTint(colorInactive)
                    thirdMission.clearAnimation()
                }

                if (walk.steps > 10000){
                    if (!myMilestone!!.claimedHealthConnect!!.contains(walk.documentId +"D")){
                        forthMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_rewards,0,0)
                        forthMission.compoundDrawables[1].setTint(colorActive)
                        forthMission.startAnimation(animation)
                    }
                    else{
                        forthMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_checked,0,0)
                        forthMission.compoundDrawables[1].setTint(colorAchieved)
                        forthMission.clearAnimation()
                    }
                }
                else {
                    forthMission.setCompoundDrawablesWithIntrinsicBounds(0,DrawableRes.ic_rewards,0,0)
                    forthMission.compoundDrawables[1].setTint(colorInactive)
                    forthMission.clearAnimation()
                }
            }
        }

        /**
         * Rechecks the threshold itself, because a mission view can be clicked whatever state bind
         * drew. As in bind, exactly the threshold counts as not reached: 2500 steps does not
         * unlock mission A.
         */
        fun claim(walkData: WalkData, threshold:Int,documentId:String, adUnitId:String){
            if (walkData.steps > threshold){
                val currentUser = FirebaseAuth.getInstance().currentUser
                // A signed-in user is required because onRedeemed writes to the milestone document
                // named by currentUser.uid.
                if (currentUser == null) {
                    Toast.makeText(itemView.context, StringRes.login_required, Toast.LENGTH_SHORT).show()
                    return
                }
                if (myMilestone == null || myMilestone!!.claimedHealthConnect == null) {
                    Toast.makeText(itemView.context, StringRes.not_ready, Toast.LENGTH_SHORT).show()
                    return
                }
                // The claim key is the day's document id plus the mission letter, so each mission
                // can be claimed once per day.
                if (!myMilestone!!.claimedHealthConnect!!.contains(documentId)){
                    // Captured now because the dialog finishes later, when this holder may be
                    // showing another row; the captured index is the one redrawn after a
                    // successful write.
                    val position = adapterPosition
                    val reward = itemView.context.getString(StringRes.subtitle_title,25)
                    val listener = object : RedeemListener{
                        override fun onFailed(dialog: AdsDialog) {
                            dialog.dismiss()
                        }
                        override fun onRedeemed(points: Int, dialog: AdsDialog) {
                            val batch = FirebaseFirestore.getInstance().batch()
                            // Claim key and daily point tally are committed in one batch, so both
                            // land or neither does. arrayUnion adds the key only if it is absent,
                            // and the merge set creates today's Reviews document on first use.
                            batch.update(MILESTONE.document(currentUser.uid),"claimedHealthConnect",FieldValue.arrayUnion(documentId))
                            batch.set(FirebaseFirestore.getInstance().collection("Reviews").document(today(0)), hashMapOf("Health Points" to FieldValue.increment(25)), SetOptions.merge())
                            batch.commit().addOnCompleteListener{
                                if (it.isSuccessful) {
                                    // The local copy changes only after the server accepts the
                                    // batch, so a failed write leaves the mission claimable.
                                    myMilestone!!.claimedHealthConnect!!.add(documentId)
                                    Toast.makeText(itemView.context, itemView.context.getString(StringRes.points_rewarded,points), Toast.LENGTH_SHORT).show()
                                    // Redraws the row so the mission switches to the checked
                                    // state.
                                    notifyItemChanged(position)
                                    dialog.dismiss()
                                } else {
                                    Toast.makeText(itemView.context, StringRes.not_ready, Toast.LENGTH_SHORT).show()
                                    dialog.dismiss()
                                }
                            }
                        }
                    }
                    val dialog = AdsDialog(reward,adUnitId,listener)
                    dialog.show(activity.supportFragmentManager,"History")
                }
                else{
                    Toast.makeText(itemView.context, StringRes.points_claimed_before,Toast.LENGTH_SHORT).show()
                }
            }
            else{
                Toast.makeText(itemView.context, StringRes.points_ongoing,Toast.LENGTH_SHORT).show()
            }
        }
    }
}
