/*
 * Bottom-anchored dialog that collects a free-text message and appends it as one map to the
 * Feedback array field of a Firestore document in the Reviews collection. The document is chosen
 * by AppRepository.today(0). Input shorter than ten characters is refused with a toast. The dialog
 * closes only after the write succeeds, and a failed write is just logged while the dialog stays
 * open.
 */
package com.solrito.rewards.dialog

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.StyleRes
import app.data.AppRepository
import java.util.UUID

internal class FeedbackDialog : DialogFragment(LayoutRes.dialog_feedback) {
    init {
        setStyle(STYLE_NO_TITLE, StyleRes.FloatScreen)
    }
    override fun onStart() {
        super.onStart()
        dialog!!.window!!.setGravity(Gravity.BOTTOM)
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog!!.window!!.setWindowAnimations(StyleRes.DialogAnimation)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val messageEditor = view.findViewById<AppCompatEditText>(IdRes.feedback_messageEditor)
        val sendButton = view.findViewById<AppCompatButton>(IdRes.feedback_sendButton)
        sendButton.setOnClickListener {
            val message = messageEditor.text!!
            // Counts characters of the raw text, so "too short" (9) is refused and "it crashed!"
            // (11) is sent.
            if (message.length < 10) {
                Toast.makeText(view.context, "Could you describe it in more details", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val time = "postdate" to System.currentTimeMillis()
            // Each newline becomes the literal text <br>, so "a\nb" is stored as "a<br>b".
            val description = "description" to message.toString().replace("\n", "<br>")
            // A random ticket keeps each map distinct, so arrayUnion, which skips elements equal
            // to ones already in the array, does not drop a repeated message.
            val ticket = "ticket" to UUID.randomUUID().toString()
            // Without a signed-in user, the entry is stored with an empty userdata string.
            val user = "userdata" to (if (FirebaseAuth.getInstance().currentUser == null) "" else FirebaseAuth.getInstance().currentUser!!.uid)
            val data = mapOf(time, description, ticket, user)
            // update only changes an existing document; if this one is missing, the task fails and
            // the else branch logs it.
            FirebaseFirestore.getInstance().collection("Reviews").document(AppRepository.today(0))
                .update("Feedback", FieldValue.arrayUnion(data))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Toast.makeText(view.context, "Thank you for your feedback.", Toast.LENGTH_SHORT).show()
                        dismiss()
                    } else Log.d("Feedback", "Unable to send")
                }
        }
    }
}
