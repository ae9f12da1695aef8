/*
 * Shows a bottom-anchored dialog listing three walking challenges. onViewCreated binds the list to
 * the shared adapter, and onStart then sizes and animates the window. onStart also builds
 * challenges for 5000, 7500 and 10000 steps and hands each to the adapter through extract. Each
 * challenge targets three times its step argument and carries today's date and the two days before
 * it.
 */
package app.rewards.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.Challenge
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.StringRes
import com.solrito.rewards.StyleRes
import com.solrito.rewards.adapter.ChallengeAdapter
import util.ChallengeIds

class ChallengeBoardDialog : DialogFragment(LayoutRes.dialog_board) {

	/**
	 * Created with the fragment, so it already exists when onViewCreated attaches it and when
	 * onStart feeds it challenges.
	 */
	val adapter: ChallengeAdapter =
		ChallengeAdapter(this)

	init {
		setStyle(STYLE_NO_TITLE,
		         StyleRes.FloatScreen)
	}

	
	/**
	 * Builds one challenge whose id joins today's formatted date with the given id, so the same id
	 * gives a different challenge id on another day. For steps 5000, both the target and the
	 * description read 15000.
	 */
	private fun createChallenge(id: String,
	                            steps: Int): Challenge {

		// Today and the two days before it, each formatted from its own time, so the days stay
		// real dates across the start of a month or year.
		val current =
			AppRepository.dateFormat.format(System.currentTimeMillis())
		
		val days =
			ArrayList<String>()
			
		for (i in 0 until 3)
			days.add(
				AppRepository.dateFormat.format(System.currentTimeMillis() - i * 24L * 60 * 60 * 1000)
			)

		return Challenge(
			ChallengeIds.combine(current,
			                     id),

			"3-day consistency walk challenge",

			"Walk ${steps * 3} steps to unlock this reward",

			steps * 3,

			0,

			System.currentTimeMillis(),

			days,

			false
		)
	}

	override fun onStart() {

		super.onStart()

		// super.onStart has already run, so the dialog and its window exist here and the layout
		// set on them applies to the shown window.
		dialog!!
			.window!!
			.let {
				it.setGravity(Gravity.BOTTOM)
				it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				it.setWindowAnimations(
					StyleRes.DialogAnimation
				)
			}

		createChallenge("A5",
		                5000).extract(adapter)

		createChallenge("A7",
		                7500).extract(adapter)

		createChallenge("A10",
		                10000).extract(adapter)

	}

	override fun onViewCreated(view: View,
	                           bundle: Bundle?) {

		view
			.findViewById<AppCompatTextView>(IdRes.board_titleView)
			.setText(StringRes.challenges)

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
				it.addItemDecoration(
					SpacingItemDecoration()
				)
				it.adapter = adapter
			}
	}

}
