/*
 * Shows a bottom-anchored dialog for claiming one voucher. It prefills the name and phone fields
 * from the signed-in user's Firestore profile and checks the phone number and point balance when
 * the action button is pressed. Before calling submit, it may show the Play in-app review flow,
 * open the voucher's website, or wait on AppRepository.getRandomDirects. submit writes every
 * effect of the claim in one Firestore WriteBatch, and onClaimSubmitted reacts to its result. The
 * button stays disabled from the start of a claim until the batch completes or getRandomDirects
 * fails, and the profile listener lives from onViewCreated to onDestroyView.
 */
package com.solrito.rewards.dialog

import app.data.AppRepository
import app.data.AttendanceCallback
import app.data.ClaimInfo
import app.data.Message
import app.data.UserData
import app.data.Voucher
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.WriteBatch
import com.solrito.rewards.MainActivity
import com.solrito.rewards.R
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * The voucher and listener are constructor arguments, not arguments in a Bundle, so this dialog
 * depends on being created directly with them.
 */
class ClaimDialog(private val selectedVoucher: Voucher, private val listener: SuccessListener) : DialogFragment(R.layout.dialog_checkout), View.OnClickListener {
    private lateinit var nameEditor: AppCompatEditText
    private lateinit var phoneEditor: AppCompatEditText
    private lateinit var submitButton: AppCompatButton
    /**
     * Set only when a user was signed in at onViewCreated; removed in onDestroyView.
     */
    private var profileRegistration: ListenerRegistration? = null

    init {
        // Runs in the constructor, so the style is already set before the dialog is created.
        @Suppress("DEPRECATION")
        setStyle(STYLE_NO_TITLE, R.style.FloatScreen)
    }

    override fun onClick(view: View) {
        val context = view.context
        when (view.id) {
            R.id.claim_detailView -> {
                // A non-empty website takes priority; otherwise the voucher's type text is shown
                // as a toast.
                if (selectedVoucher.website.isNotEmpty()) {
                    startActivity(Intent(Intent.ACTION_VIEW, selectedVoucher.website.toUri()))
                } else {
                    Toast.makeText(
                        context,
                        selectedVoucher.type,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            R.id.claim_actionButton -> {
                // A null milestone means the user's points are not loaded yet, so the claim cannot
                // be priced.
                if (MainActivity.myMilestone == null) {
                    Toast.makeText(context, context.getString(R.string.not_ready), Toast.LENGTH_SHORT).show()
                    return
                }
                // For example, pointsRequired 500 against 450 exact points stops here with no
                // write.
                if (selectedVoucher.pointsRequired > MainActivity.myMilestone!!.getExactPoints()) {
                    Toast.makeText(context, getString(R.string.points_not_enough), Toast.LENGTH_SHORT).show()
                    return
                }
                val phoneNumber = phoneEditor.text.toString()

                if (phoneNumber.isEmpty()) {
                    phoneEditor.error = "Phone number is required."
                    return
                }
                // Exactly 10 or 11 digits, nothing else: "0123456789" passes, while "+60123456789"
                // fails on the plus sign.
                val pattern: Pattern = Pattern.compile("^[0-9]{10,11}$")
                val matcher: Matcher = pattern.matcher(phoneNumber)

                if (!matcher.matches()) {
                    phoneEditor.error = "Phone number is required."
                } else {
                    // Only the S1001 voucher checks earlier claims. For example, "0123456789" and
                    // "60123456789" are both looked up as "123456789". A number with neither
                    // prefix is not checked here.
                    if (selectedVoucher.documentId == "S1001") {
                        if (phoneNumber.startsWith("0") && selectedVoucher.claimedNumbers.contains(phoneNumber.removePrefix("0"))) {
                            Toast.makeText(context, context.getString(R.string.points_claimed_before), Toast.LENGTH_SHORT).show()
                            return
                        }
                        if (phoneNumber.startsWith("60") && selectedVoucher.claimedNumbers.contains(phoneNumber.removePrefix("60"))) {
                            Toast.makeText(context, context.getString(R.string.points_claimed_before), Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                    // A missing user ends the claim with a toast; the elvis branch returns the
                    // Unit from show().
                    val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return Toast.makeText(context, context.getString(R.string.login_required), Toast.LENGTH_SHORT).show()
                    // Disabled before any async work so repeated taps cannot start a second claim.
                    // Every later path re-enables it except a successful submit, which dismisses
                    // the dialog.
                    submitButton.isEnabled = false;
                    // A blank name field falls back to the account display name, or "" if that is
                    // null.
                    val username: String? = if (nameEditor.text.isNullOrEmpty()) firebaseUser.displayName ?: "" else nameEditor.text.toString()
                    val sharedPreferences: SharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                    // Stays 0 until a review flow has completed once, so the first claim always
                    // takes the review path.
                    val lastTimeRequested: Long = sharedPreferences.getLong("rating", 0L)

                    // Only one of the three paths runs. The review path neither opens the website
                    // nor calls getRandomDirects.
                    if ((System.currentTimeMillis() - lastTimeRequested) > 1146000000) {
                        val reviewManager: ReviewManager = ReviewManagerFactory.create(context.applicationContext ?: context) // Keep a reference to the ReviewManager so we can use it later.
                        val request: Task<ReviewInfo> = reviewManager.requestReviewFlow() // Create a request object, which you instantiate using the ReviewManager.
                        request.addOnCompleteListener { task: Task<ReviewInfo> ->
                            if (task.isSuccessful) { // Obtain the ReviewInfo object from the Task<ReviewInfo>.
                                val reviewInfo: ReviewInfo = task.result
                                // The cast requires the dialog to be attached to a
                                // FragmentActivity when the request completes.
                                val flow: Task<Void> = reviewManager.launchReviewFlow(activity as FragmentActivity, reviewInfo)
                                flow.addOnCompleteListener { flowTask: Task<Void> ->
                                    if (flowTask.isSuccessful) {
                                        Toast.makeText(context, "Thank you for your supports", Toast.LENGTH_SHORT).show()
                                    }
                                    // submit runs whether or not the flow succeeded. The timestamp
                                    // is saved only here, so a failed request tries the review
                                    // again on the next claim.
                                    submit(firebaseUser, username!!, phoneNumber)
                                    val sharedPreferencesEditor = sharedPreferences.edit()
                                    sharedPreferencesEditor.putLong("rating", System.currentTimeMillis())
                                    sharedPreferencesEditor.apply()
                                }
                            } else {
                                Log.d("Review Error", task.exception?.localizedMessage.toString())
                                submit(firebaseUser, username!!, phoneNumber)
                            }
                        }
                    } else if (selectedVoucher.website.isNotEmpty()) {
                        @Suppress("DEPRECATION") startActivity(Intent(Intent.ACTION_VIEW, selectedVoucher.website.toUri()))
                        submit(firebaseUser, username!!, phoneNumber)
                    } else {
                        // submit runs only on success. On failure the claim stops with the button
                        // re-enabled.
                        AppRepository.getRandomDirects(context, object : AttendanceCallback {
                            override fun onSuccess() {
                                submit(firebaseUser, username!!, phoneNumber)
                            }

                            override fun onFailed() {
                                Toast.makeText(context, context.getString(R.string.not_ready), Toast.LENGTH_SHORT).show()
                                submitButton.isEnabled = true
                            }
                        })
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Both are non-null while a shown dialog starts. The window is pinned to the bottom at
        // full width.
        val window = dialog!!.window!!
        window.setGravity(Gravity.BOTTOM)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setWindowAnimations(R.style.DialogAnimation)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // For example, title "Coffee", description "Free cup" and 300 give "Coffee\nFree cup\n300
        // points". Locale.ENGLISH keeps the digits ASCII.
        view.findViewById<AppCompatTextView>(R.id.claim_detailView).text = String.format(Locale.ENGLISH, "%s\n%s\n%d points", selectedVoucher.title, selectedVoucher.description, selectedVoucher.pointsRequired)

        nameEditor = view.findViewById(R.id.claim_nameEditor)
        phoneEditor = view.findViewById(R.id.claim_phoneEditor)

        val firebaseUser = FirebaseAuth.getInstance().currentUser
        // The listener fires again on every change to the document, and each time it rewrites both
        // fields, replacing anything typed.
        profileRegistration = firebaseUser?.let { FirebaseFirestore.getInstance().collection("Userdata").document(it.uid).addSnapshotListener { doc: DocumentSnapshot?, error: FirebaseFirestoreException? -> onProfileLoaded(this, firebaseUser, doc, error) } }

        submitButton = view.findViewById(R.id.claim_actionButton)
        submitButton.setOnClickListener(this)
    }

    override fun onDestroyView() {
        // Removed before the views go away so later snapshots do not write into destroyed editors.
        profileRegistration?.remove()
        super.onDestroyView()
    }

    /**
     * Everything below commits atomically. If any update targets a missing document, the whole
     * batch fails and nothing is written.
     */
    fun submit(firebaseUser: FirebaseUser, username: String, phoneNumber: String) {
        val batch: WriteBatch = FirebaseFirestore.getInstance().batch()
        val userdata: CollectionReference = FirebaseFirestore.getInstance().collection("Userdata")
        val document: DocumentReference = userdata.document(firebaseUser.uid)
        val data: Map<String, Any> = hashMapOf(
            "name" to username, "phoneNumbers" to FieldValue.arrayUnion(phoneNumber)
        )
        batch.update(document, data)
        val milestoneDoc: DocumentReference = AppRepository.MILESTONE.document(firebaseUser.uid)
        val data2: Map<String, Any> = hashMapOf(
            "phoneNumber" to phoneNumber, "points" to FieldValue.increment(-(selectedVoucher.pointsRequired).toLong())
        )
        batch.update(milestoneDoc, data2)
        // Two inbox messages are written: the user's claim text and the voucher's reply flagged
        // true.
        val ref: DocumentReference = milestoneDoc.collection("Inbox").document()
        val msg = Message("Claim: <br> $phoneNumber <br> " + selectedVoucher.title, "", false)
        batch.set(ref, msg)
        batch.update(milestoneDoc, "userMessage", System.currentTimeMillis())
        val ref2: DocumentReference = milestoneDoc.collection("Inbox").document()
        val msg2 = Message(selectedVoucher.reply, "", true)
        batch.set(ref2, msg2)
        // Set 1000 ms after the userMessage time, so the reply's timestamp always sorts after the
        // claim's.
        batch.update(milestoneDoc, "adminMessage", System.currentTimeMillis() + 1000)

        val claim = ClaimInfo(voucher = selectedVoucher.title, userdata = firebaseUser.uid, name = username, phone = phoneNumber)
        // The claim is appended to the day's Claims array, and the merge creates the document if
        // it does not exist yet.
        val data3: Map<String, Any> = hashMapOf("Claims" to FieldValue.arrayUnion(*arrayOf<Any>(claim)))
        val today: DocumentReference = FirebaseFirestore.getInstance().collection("Reviews").document(AppRepository.today(0))
        batch.set(today, data3, SetOptions.merge())

        if (selectedVoucher.documentId == "S1001") {
            // Stored without the 0 or 60 prefix, the form the checks above look for
            val claimedNumber = AppRepository.claimedNumber(phoneNumber)
            val specialDoc: DocumentReference = AppRepository.APPDATA.collection("Specials").document(selectedVoucher.documentId)
            val data4: Map<String, Any?> = hashMapOf(
                "claimedNumbers" to FieldValue.arrayUnion(claimedNumber), "limit" to FieldValue.increment(-1)
            )
            batch.update(specialDoc, data4)
            // The local list is updated before the commit result is known, so a second claim with
            // the same number in this voucher is refused even if the batch later fails.
            selectedVoucher.claimedNumbers.add(claimedNumber)
        } else {
            // Every other voucher only has its remaining limit lowered by one.
            batch.update(
                AppRepository.APPDATA.collection("Vouchers").document(selectedVoucher.documentId), "limit", FieldValue.increment(-1)
            )
        }
        batch.commit().addOnCompleteListener { task: Task<*> -> onClaimSubmitted(this, task) }
    }

    /**
     * The helpers take the dialog explicitly and reach its private fields through it.
     */
    companion object {

        /**
         * A profile wins when it parses, giving the name and its first phone number. Otherwise the
         * account display name and the milestone's phone number are used.
         */
        private fun onProfileLoaded(dialog: ClaimDialog, firebaseUser: FirebaseUser, doc: DocumentSnapshot?, error: FirebaseFirestoreException?) {
            if (doc != null && doc.exists()) {
                val profile: UserData? = doc.toObject(UserData::class.java)
                if (profile != null) {
                    dialog.nameEditor.setText(profile.name)
                    if (profile.phoneNumbers != null && profile.phoneNumbers!!.isNotEmpty()) {
                        dialog.phoneEditor.setText(profile.phoneNumbers!![0])
                    }
                    return
                }
            }
            dialog.nameEditor.setText(firebaseUser.displayName)
            if (MainActivity.myMilestone != null) {
                dialog.phoneEditor.setText(MainActivity.myMilestone!!.phoneNumber)
            }
        }

        /**
         * On success: the listener is told, the local milestone is charged the same cost the batch
         * deducted, a notification is posted and the dialog is dismissed.
         */
        private fun onClaimSubmitted(dialog: ClaimDialog, task: Task<*>) {
            if (task.isSuccessful) {
                dialog.listener.onSuccess()
                MainActivity.myMilestone!!.claim(dialog.selectedVoucher.pointsRequired)

                // Skipped if the dialog is already detached. Re-creating an existing channel with
                // the same values does nothing.
                dialog.context?.let { context ->
                    val channel = NotificationChannel("Claim Info", "Notification", NotificationManager.IMPORTANCE_DEFAULT)
                    val notifyManager = dialog.requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notifyManager.createNotificationChannel(channel)
                    val builder = NotificationCompat.Builder(dialog.requireContext(), channel.id).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Rewards Notification").setContentText(dialog.selectedVoucher.reply)
                    // The fixed id means each new claim notification replaces the previous one.
                    notifyManager.notify(1001, builder.build())
                }
                dialog.dismiss()
            } else {
                Toast.makeText(dialog.context, "Unable to claim rewards now. Try again later", Toast.LENGTH_SHORT).show();
            }
            // Runs on both outcomes, so a failed commit leaves the form ready to try again.
            dialog.submitButton.isEnabled = true;
        }
    }
}
