/*
 * Shows a bottom-anchored dialog with the signed-in user's inbox messages and a button that opens
 * the feedback dialog. onViewCreated builds the list and its adapter. onStart sizes the window and
 * attaches a live listener on the user's Inbox collection, ordered by postdate ascending so older
 * messages come first. Each callback appends newly added messages and scrolls to the end, and the
 * listener is removed when the view is destroyed.
 */
package app.rewards.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.Message
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.StyleRes
import com.solrito.rewards.adapter.InboxAdapter
import com.solrito.rewards.dialog.FeedbackDialog

class InboxDialog : DialogFragment(LayoutRes.dialog_inbox) {

	private lateinit var feedList: RecyclerView
	private lateinit var adapter: InboxAdapter
	/**
	 * Non-null while the listener is attached; onStart checks it so that one view never gets two
	 * listeners.
	 */
	private var registration: ListenerRegistration? = null

	init {
		setStyle(STYLE_NO_TITLE,
		         StyleRes.FloatScreen)
	}

	private fun onFeedbackClick(view: View) {
		FeedbackDialog()
			.show(parentFragmentManager,
			      "Feedback")
	}

	private fun onMessagesLoaded(snapshot: QuerySnapshot?,
	                             exception: FirebaseFirestoreException?) {

		// A null snapshot, as on an error, changes nothing.
		val changes = snapshot?.documentChanges ?: return

		for (change in changes) {
			// Only additions are handled, so changed or removed messages stay in the list as first
			// shown.
			if (change.type == DocumentChange.Type.ADDED) {
				adapter.addMessage(
					change.document.toObject(
						Message::class.java
					)
				)
			}

		}

		// With ascending order the newest message is last, so this brings it into view.
		feedList.smoothScrollToPosition(
			adapter.itemCount - 1
		)
	}

	override fun onStart() {

		super.onStart()

		dialog!!
			.window!!
			.let {
				it.setGravity(Gravity.BOTTOM)
				it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				it.setWindowAnimations(StyleRes.DialogAnimation)
			}

		// With no signed-in user nothing is loaded and the list stays empty.
		val user: FirebaseUser = FirebaseAuth
			.getInstance().currentUser ?: return

		// The listener stays attached for live updates until the view is destroyed, so a restart
		// keeps the one it has; each callback brings only the changes since the last one.
		if (registration != null) return
		registration = AppRepository.MILESTONE
			.document(user.uid)
			.collection("Inbox")
			.orderBy(FieldPath.of("postdate"),
			         Query.Direction.ASCENDING)
			.addSnapshotListener { snapshot, exception ->
				onMessagesLoaded(snapshot,
				                 exception)
			}
	}

	override fun onDestroyView() {
		// Cleared before the view goes, so the next onViewCreated and onStart attach a fresh
		// listener to the new adapter.
		registration?.remove()
		registration = null
		super.onDestroyView()
	}

	override fun onViewCreated(view: View,
	                           savedInstanceState: Bundle?) {

		view.findViewById<AppCompatImageButton>(
			IdRes.inbox_messageButton
		).setOnClickListener {
			onFeedbackClick(it)
		}

		feedList = view.findViewById(
			IdRes.inbox_messageList
		)

		feedList.let {
			it.setHasFixedSize(true)
			it.addItemDecoration(
				SpacingItemDecoration()
			)
			it.layoutManager =
				LinearLayoutManager(
					view.context
				)

			adapter = InboxAdapter(this)
			it.adapter = adapter
		}
	}
}
