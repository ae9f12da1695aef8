/*
 * A full-screen dialog that lists today's leaderboard. Each time it starts, it stretches the
 * window to the whole screen. If the adapter is still empty, it queries the day's WalkData
 * documents in descending step order and passes each one to RankData.extract along with the
 * adapter. onViewCreated connects the title, the close button and the list to that same adapter.
 * The fragment owns the adapter as a property, so its rows outlive a stop and restart of the
 * dialog.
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
import app.data.RankData
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.StringRes
import com.solrito.rewards.StyleRes
import com.solrito.rewards.adapter.DataAdapter

class LeaderboardDialog : DialogFragment(LayoutRes.dialog_board) {

	val adapter = DataAdapter()

	init {
		setStyle(STYLE_NO_TITLE,
		         StyleRes.FloatScreen)
	}

	override fun onStart() {

		super.onStart()

		dialog!!.window!!
			.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

		dialog!!.window!!
			.setWindowAnimations(StyleRes.DialogAnimation)

		// Returning early once rows exist stops a restart from querying again and adding every
		// walker a second time.
		if (adapter.itemCount > 0) return

		// Today's walkers, most steps first; each is added once its profile has loaded.
		FirebaseFirestore.getInstance()
			.collection("Leaderboard")
			.document(AppRepository.dateFormat.format(System.currentTimeMillis()))
			.collection("WalkData")
			.orderBy("steps", Query.Direction.DESCENDING)
			.get()
			.addOnSuccessListener { result ->
				for (snapshot in result) {
					snapshot.toObject(RankData::class.java).extract(adapter)
				}
			}
	}

	override fun onViewCreated(view: View,
	                           savedInstanceState: Bundle?) {

		view
			.findViewById<AppCompatTextView>(IdRes.board_titleView)
			.setText(StringRes.leaderboard)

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
				it.adapter = adapter
			}
	}
}
