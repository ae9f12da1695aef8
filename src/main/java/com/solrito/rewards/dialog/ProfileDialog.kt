/*
 * A dialog pinned to the bottom of the screen. It loads the signed-in user's Userdata document and
 * fills in the email, name, first phone number and location spinner from it. The update button
 * writes the edited fields back. Loading and saving both go through the one document reference,
 * built from the user's uid in onViewCreated.
 */
package com.solrito.rewards.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import app.data.UserData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.StyleRes

/**
 * Shows the signed-in user's Userdata and saves the edited name, phone and location.
 */
class ProfileDialog : DialogFragment(LayoutRes.dialog_profile) {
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
        // Without a signed-in user there is no document to edit, so the dialog dismisses itself
        // before any view is wired.
        val user = FirebaseAuth.getInstance().currentUser ?: return dismiss()
        val nameEditor = view.findViewById<AppCompatEditText>(IdRes.profile_nameEditor)
        val phoneEditor = view.findViewById<AppCompatEditText>(IdRes.profile_phoneEditor)
        val locationSpinner = view.findViewById<Spinner>(IdRes.profile_locationSpinner)
        val document = FirebaseFirestore.getInstance().collection("Userdata").document(user.uid)
        document.get().addOnSuccessListener { snapshot ->
            val profile = snapshot.toObject(UserData::class.java) ?: return@addOnSuccessListener
            view.findViewById<AppCompatTextView>(IdRes.profile_emailView).text = profile.email
            nameEditor.setText(profile.name)
            phoneEditor.setText(profile.phoneNumbers?.firstOrNull())
            // The spinner's entries come from the adapter it already has. The stored location is
            // matched by equality, and nothing is selected when no entry matches.
            val locations = locationSpinner.adapter as ArrayAdapter<*>
            (0 until locations.count).firstOrNull { locations.getItem(it) == profile.location }?.let { locationSpinner.setSelection(it) }
        }
        view.findViewById<AppCompatButton>(IdRes.profile_updateButton).setOnClickListener {
            val phone = phoneEditor.text.toString()
            // Only these three fields are written, so other Userdata fields such as email keep
            // their stored values. An empty phone box stores an empty list rather than a list
            // holding an empty string.
            document.update(mapOf(
                "name" to nameEditor.text.toString(),
                "phoneNumbers" to if (phone.isEmpty()) listOf() else listOf(phone),
                "location" to locationSpinner.selectedItem.toString(),
            )).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Toast.makeText(view.context, "Profile is updated", Toast.LENGTH_SHORT).show()
                    dismiss()
                } else Toast.makeText(view.context, "Unable to update the profile now", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
