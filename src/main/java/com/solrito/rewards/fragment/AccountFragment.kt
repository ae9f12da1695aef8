/*
 * Shows the account screen according to the current Firebase user and sends each button tap to a
 * dialog, a web page or a sign-out flow. onViewCreated looks up the views and registers the
 * fragment as the one click listener for six buttons. onResume sets the labels and the logout
 * button's visibility from the sign-in state, and onClick chooses the action by view id. The three
 * lateinit views are shared by all three methods, so onViewCreated must run first.
 */
package com.solrito.rewards.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.google.firebase.auth.FirebaseAuth
import com.solrito.rewards.R
import com.solrito.rewards.dialog.BusinessDialog
import com.solrito.rewards.dialog.DismissNameListener
import com.solrito.rewards.dialog.FeedbackDialog
import com.solrito.rewards.dialog.LoginDialog
import com.solrito.rewards.dialog.ProfileDialog
import com.solrito.rewards.dialog.ReferralDialog
import com.solrito.rewards.service.OpenService

class AccountFragment : Fragment(R.layout.fragment_account), View.OnClickListener {
    /**
     * Assigned in onViewCreated; reading any of these three before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nameView: AppCompatTextView
    lateinit var editButton: AppCompatTextView
    lateinit var logoutButton: AppCompatButton
    override fun onViewCreated(view: View, bundle: Bundle?) {
        nameView = view.findViewById(R.id.account_nameView)
        editButton = view.findViewById(R.id.account_editButton)
        editButton.setOnClickListener(this)
        logoutButton = view.findViewById(R.id.account_logoutButton)
        logoutButton.setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.account_codeButton).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.account_privacyButton).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.account_feedbackButton).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.account_advertiseButton).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        val user = FirebaseAuth.getInstance().currentUser
        // Anonymous users count as signed out here. nameView is left unchanged in this branch, so
        // it keeps whatever text it already had.
        if (user == null || user.isAnonymous) {
            editButton.setText(R.string.authenticate)
            logoutButton.visibility = View.GONE
        } else {
            val name = user.displayName
            // A null or empty display name falls back to the first ten characters of the uid. For
            // example, uid "abcdefghijklmnop" shows "abcdefghij".
            if (name == null || name.length == 0) nameView.setText(user.uid.substring(
                0, 10
            )) else nameView.setText(user.displayName)
            editButton.setText(R.string.edit_profile)
            logoutButton.visibility = View.VISIBLE
        }
    }

    override fun onClick(view: View) {
        val context: Context = view.context
        val id: Int = view.id
        if (id == R.id.account_editButton) {
            val user = FirebaseAuth.getInstance().currentUser
            // The login callback applies the same three view updates as onResume's signed-in
            // branch, so the new name appears without waiting for the next resume.
            if (user == null || user.isAnonymous) LoginDialog(object : DismissNameListener {
                override fun onDismiss(username: String) {
                    nameView.setText(username)
                    editButton.setText(R.string.edit_profile)
                    logoutButton.visibility = View.VISIBLE
                }
            }).show(parentFragmentManager, "Login") else ProfileDialog().show(
                parentFragmentManager, "Profile"
            )
        } else if (id == R.id.account_codeButton)
            // One else-if chain keyed on view id: exactly one action runs per tap, and an id
            // matching no branch does nothing.
            ReferralDialog().show(parentFragmentManager, "Referral program") else if (id == R.id.account_privacyButton) startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://app.example/privacy")
            )
        ) else if (id == R.id.account_feedbackButton) FeedbackDialog().show(
            parentFragmentManager,
            "Feedback"
        ) else if (id == R.id.account_advertiseButton) BusinessDialog().show(
            parentFragmentManager,
            "Business"
        ) else if (id == R.id.account_logoutButton) {
            val user = FirebaseAuth.getInstance().currentUser
            // The logout button is hidden for signed-out and anonymous users, but this guard still
            // stops the flow if it is clicked anyway.
            if (user == null || user.isAnonymous) return

            // 2132017743 is the dialog theme resource
            val alertBuilder = AlertDialog.Builder(context, 2132017743)
            alertBuilder.setMessage("Sign out of this account?")
            alertBuilder.setPositiveButton("Yes",
                DialogInterface.OnClickListener { _, _ ->
                    nameView.setText(R.string.username)
                    editButton.setText(R.string.authenticate)
                    FirebaseAuth.getInstance().signOut()
                    logoutButton.visibility = View.GONE
                    val activityRequest: WorkRequest =
                        OneTimeWorkRequest.Builder(OpenService::class.java).build()
                    // A new one-time request is built and enqueued on each confirmed sign-out,
                    // using the clicked view's context.
                    WorkManager.getInstance(context).enqueue(activityRequest)
                })
            // Declining only closes the dialog; the user stays signed in and the views are not
            // touched.
            alertBuilder.setNegativeButton("No",
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            alertBuilder.create().show()
        }
    }
}
