/*
 * Shows a full-screen dialog listing walk history. onViewCreated creates the adapter and binds it
 * to the list, and onStart, which runs after it, fills the adapter. onStart empties the adapter,
 * puts today's in-memory walk data first, then loads the signed-in user's 100 newest stored walks
 * by postdate. Stored walks dated today are dropped, and the rest get shortened ids and are added
 * newest id first.
 */
package app.rewards.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.WalkData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.Query
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.MainActivity
import com.solrito.rewards.StringRes
import com.solrito.rewards.StyleRes
import com.solrito.rewards.adapter.HistoryAdapter

class HistoryDialog : DialogFragment(LayoutRes.dialog_board) {

	init {
		setStyle(STYLE_NO_TITLE,
		         StyleRes.FloatScreen)
	}

	/**
	 * Set only in onViewCreated; onStart relies on that having run first.
	 */
	lateinit var adapter: HistoryAdapter

	// A six-character id becomes its first three characters, a "0" and its fifth character.
	fun documentId(id: String): String {

		var documentId =
			id

		if (documentId.length == 6) {
			documentId =
				"${documentId.substring(0, 3)}0${documentId[4]}"
		}

		return documentId
	}

	override fun onStart() {

		super.onStart()

		dialog!!.window!!
			.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

		dialog!!.window!!
			.setWindowAnimations(StyleRes.DialogAnimation)

		// Today's in-memory walk data is stamped with today's date as its id and added before any
		// stored history, so it shows first. A restart lists them again from an empty adapter.
		adapter.clearAll()
		if (MainActivity.myWalkData != null) {
			MainActivity
				.myWalkData!!.documentId =
				AppRepository.dateFormat.format(System.currentTimeMillis())

			adapter.addData(MainActivity.myWalkData!!)
		}

		// Without a signed-in user the list stops at today's entry, if there is one.
		val user: FirebaseUser = FirebaseAuth
			.getInstance().currentUser ?: return

		AppRepository.MILESTONE
			.document(user.uid)
			.collection("Walks")
			.orderBy(FieldPath.of("postdate"), Query.Direction.DESCENDING)
			.limit(100L)
			.get()
			.addOnCompleteListener { task ->
				// A failed query leaves only today's entry.
				if (!task.isSuccessful) return@addOnCompleteListener
				val historyList: MutableList<WalkData> = ArrayList()
				val current = AppRepository.dateFormat
					.format(System.currentTimeMillis())

				for (snapshot in task.result) {
					// Today's stored document is skipped even when there is no in-memory entry, so
					// today never appears twice.
					if (snapshot.id != current) {
						val historyItem =
							snapshot.toObject(
								WalkData::class.java
							)
						// The id is rewritten before sorting, so the sort below orders by the
						// shortened ids.
						historyItem!!.documentId =
							documentId(snapshot.id)
						historyList.add(historyItem)
					}
				}

				// descending by document id
				historyList.sortWith { item: WalkData, newItem: WalkData ->

					newItem.documentId!!.compareTo(
						item.documentId!!
					)
				}

				// These are added after today's entry, so that entry stays on top.
				for (item in historyList) {
					adapter.addData(item)
				}
			}
	}

	override fun onViewCreated(view: View,
	                           savedInstanceState: Bundle?) {

		view
			.findViewById<AppCompatTextView>(IdRes.board_titleView)
			.setText(StringRes.history)

		view
			.findViewById<AppCompatButton>(IdRes.board_closeButton)
			.setOnClickListener {

				dismiss()
			}

		view
			.findViewById<RecyclerView>(IdRes.board_dataList)
			.let {
				it.setHasFixedSize(true)
				it.layoutManager =
					LinearLayoutManager(
						view.context
					)
				adapter = HistoryAdapter(this)
				it.adapter = adapter
			}
	}
}
