/*
 * Runs a timed mental-addition game inside a text view that shows the sum being asked and the
 * digits typed so far. When the view is attached, it finds its sibling result, status and keypad
 * views through rootView. For a signed-in, non-anonymous user it also follows today's GameData
 * document in Firestore. Each round starts from the action button: startGame builds the question
 * and starts a countdown. Then either the keypad's SUBMIT or the timer's onFinish shows the result
 * panel, plays a sound, and may show interstitial or rewarded ads. Rewarded ads credit points
 * through a Firestore batch.
 */
package com.solrito.rewards.brain

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.solrito.rewards.MainActivity
import com.solrito.rewards.PlayActivity
import com.solrito.rewards.R
import com.solrito.rewards.dialog.NetworkDialog
import com.solrito.rewards.dialog.ReadyListener
import app.data.AppRepository
import app.data.GameData
import java.util.Locale
import kotlin.random.Random

class PlayView(context: Context, attributeSet: AttributeSet) : AppCompatTextView(context, attributeSet) {

	// Primary view
	val activity: PlayActivity = context as PlayActivity

	// Primary variable
	lateinit var gameData: GameData
	/**
	 * Assigned only by startGame, so it is uninitialised until the first round begins.
	 */
	lateinit var timer: CountDownTimer
	/**
	 * The three players are created once per view and freed in release; they must not be used
	 * after that.
	 */
	private val clickSound = MediaPlayer.create(context, R.raw.sound_button)
	private val correctSound = MediaPlayer.create(context, R.raw.sound_correct)
	private val wrongSound = MediaPlayer.create(context, R.raw.sound_wrong)
	lateinit var instructionLayout: LinearLayout
	lateinit var titleView: AppCompatTextView
	lateinit var iconView: AppCompatImageView
	lateinit var actionButton: AppCompatButton
	lateinit var pointView: AppCompatTextView
	lateinit var timeView: AppCompatTextView
	lateinit var levelView: AppCompatTextView
	/**
	 * Holds the question text built by startGame, for example "4 + 2 + 9 = ".
	 */
	lateinit var questionnaire: String
	/**
	 * Holds the digits typed since the round started or since the last CLEAR.
	 */
	lateinit var guess: String
	/**
	 * Stays true until the first SUBMIT, which adds the banner ad to the result panel once and
	 * then clears it.
	 */
	private var gameStart: Boolean = true
	/**
	 * Sum of the random terms of the current question, compared with guess on SUBMIT.
	 */
	var answer = 0
	/**
	 * Delay in milliseconds before the action button becomes usable again after a result.
	 */
	private val waitTime = 3000L
	/**
	 * Counts wrong answers and time-outs together for the lifetime of this view; it is never
	 * reset.
	 */
	private var wrongAnswer = 0
	private var registration: ListenerRegistration? = null

	init {
		this.gravity = Gravity.CENTER
		setTextColor(Color.BLACK)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()

		// Game Instruction
		instructionLayout = rootView.findViewById(R.id.result_instructionView)

		// Game Result
		titleView = rootView.findViewById(R.id.result_titleView)
		iconView = rootView.findViewById(R.id.result_iconView)
		actionButton = rootView.findViewById(R.id.result_actionButton)
		pointView = rootView.findViewById(R.id.result_pointView)
		// Each press of the action button starts a fresh round, whether its label is next or
		// again.
		actionButton.setOnClickListener{ startGame() }

		// Game Status
		levelView = rootView.findViewById(R.id.play_levelView)
		timeView = rootView.findViewById(R.id.play_timeView)

		//Load account
		val firebaseUser = FirebaseAuth.getInstance().currentUser
		// Anonymous or signed-out players get an in-memory GameData only, with no listener.
		if (firebaseUser != null && !firebaseUser.isAnonymous) {
			// The panel stays disabled until the first snapshot arrives and gameData has been
			// assigned.
			instructionLayout.isEnabled = false
			val today = AppRepository.dateFormat.format(System.currentTimeMillis())
			// The document id is today's formatted date, so each day starts a new GameData
			// document under the user.
			registration = AppRepository.MILESTONE.document(firebaseUser.uid).collection("GameData").document(today)
				.addSnapshotListener { snapshot, _ ->
					if (snapshot != null && snapshot.exists()) {
						gameData = snapshot.toObject(GameData::class.java)!!
						pointView.text = context.getString(R.string.game_points, gameData.todayPoints)
					} else {
						// When no document exists for today yet, the game starts from default
						// GameData.
						gameData = GameData()
					}
					instructionLayout.isEnabled = true
				}
		} else {
			gameData = GameData()
		}
		// This runs before any snapshot arrives, so a later snapshot replaces the 0 with
		// todayPoints.
		pointView.text = context.getString(R.string.game_points, 0)

		// Set up number pad
		rootView.findViewById<RecyclerView>(R.id.play_buttonView).apply {
			setHasFixedSize(true)
			// Three columns lay the keypad buttons out as a grid.
			layoutManager = GridLayoutManager(context, 3)
			adapter = KeypadAdapter(KeypadListener(firebaseUser))
		}
	}

	override fun onDetachedFromWindow() {
		// Stops the Firestore listener so snapshots no longer update views that have left the
		// window.
		registration?.remove()
		super.onDetachedFromWindow()
	}

	/**
	 * Called when the game screen is destroyed: the round's timer stops and the sounds are
	 * released.
	 */
	fun release() {
		// The guard is needed because timer is lateinit and is only set once a round has started.
		if (::timer.isInitialized) timer.cancel()
		clickSound.release()
		correctSound.release()
		wrongSound.release()
	}

	/**
	 * Merges the current gameData into today's document for the signed-in user; with no user it
	 * returns without writing.
	 */
	fun saveData() {
		val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return
		val today = AppRepository.dateFormat.format(System.currentTimeMillis())
		AppRepository.MILESTONE.document(firebaseUser.uid)
			.collection("GameData").document(today)
			.set(gameData, SetOptions.merge()).addOnCompleteListener { updateTask: Task<Void> ->
				if (updateTask.isSuccessful) {
					Log.d("Game Milestone", "Update successfully")
				} else {
					Log.d("Game Milestone", "Not saved")
				}
			}
	}

	/**
	 * Starts a round. It resets the question, answer and guess, then shows the next level number,
	 * which is levels + 1.
	 */
	private fun startGame() {
		instructionLayout.visibility = GONE
		questionnaire = ""
		answer = 0
		guess = ""
		levelView.text = this.context.getString(R.string.game_level, gameData.levels + 1)

		// Create the question
		val difficulty = gameData.difficulty
		// Each of the difficulty terms is a digit from 0 to 9. For example, difficulty 3 with
		// draws 4, 2 and 9 gives answer 15.
		for (i in 0 until difficulty) {
			val random = Random.nextInt(10)
			answer += random
			// Continuing that example, the text grows from "4" to "4 + 2" and then to "4 + 2 + 9 =
			// ". With difficulty 1 only the first branch runs, so no " = " is added.
			questionnaire = if (questionnaire.isEmpty()) {
				random.toString()
			} else if (i == difficulty - 1) {
				String.format(
					Locale.US, "$questionnaire + $random = ")
			} else {
				String.format(Locale.US, "$questionnaire + $random")
			}
		}

		// Display the question
		text = questionnaire

		// Start game timer
		var time = difficulty + 3
		timeView.text = String.format(Locale.US, time.toString())
		// The player gets difficulty + 3 seconds. For example, difficulty 2 gives a 5000 ms
		// countdown that ticks every 1000 ms.
		timer = object : CountDownTimer(time * 1000L, 1000) {
			@SuppressLint("SetTextI18n")
			override fun onTick(millisUntilFinished: Long) {
				// The post-decrement shows the current value first and then counts down the number
				// shown on the next tick.
				timeView.text = String.format(Locale.US, (time--).toString())
			}

			override fun onFinish() {

				// Display wrong game result (Time out)
				if (!wrongSound.isPlaying) {
					wrongSound.start()
				} else {
					wrongSound.seekTo(0)
					wrongSound.start()
				}
				// A time-out counts toward the wrong-answer tally, just as an incorrect SUBMIT
				// does.
				showAdIfTooMuchWrong()
				titleView.setText(R.string.game_time)
				iconView.setImageResource(R.drawable.ic_time)

				// Disable action button until the wait time has passed
				actionButton.setText(R.string.game_pause)
				// The button is disabled for waitTime so a new round cannot start at once; the
				// posted runnable re-enables it.
				actionButton.isEnabled = false
				Handler(Looper.getMainLooper()).postDelayed({
					actionButton.setText(R.string.game_again)
					actionButton.isEnabled = true
				}, waitTime)

				// Show description
				pointView.text = context.getString(R.string.game_description, checkRemainingLevelToGetPoint())

				// Display the result
				instructionLayout.visibility = VISIBLE
			}
		}
		timer.start()
	}

	private inner class KeypadListener(private val firebaseUser: FirebaseUser?) : DownListener {

		override fun onDown(number: String) {
			// If the sound is still playing, it is rewound to the start so that every press is
			// heard.
			if (!clickSound.isPlaying) {
				clickSound.start()
			} else {
				clickSound.seekTo(0)
				clickSound.start()
			}

			if (number == "SUBMIT") {

				// Show ads if this is first time start game
				if (gameStart) {
					context.let{ context ->
						val adView = AdView(context)
						adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
						adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, context.resources.configuration.screenWidthDp))
						val adRequest = AdRequest.Builder().build()
						adView.loadAd(adRequest)
						instructionLayout.addView(adView)
						gameStart = false
					}
				}

				// Disable action button
				actionButton.setText(R.string.game_pause)
				actionButton.isEnabled = false
				// Cancelling the timer keeps onFinish from also reporting a time-out. The
				// description below is worked out before increaseLevel, so it uses the level
				// before this answer.
				timer.cancel()

				// Show description
				pointView.text = context.getString(R.string.game_description, checkRemainingLevelToGetPoint())

				// Check answer
				if (isNumber(guess) && Integer.parseInt(guess) == answer) {

					// Display correct result
					if (!correctSound.isPlaying) {
						correctSound.start()
					} else {
						correctSound.seekTo(0)
						correctSound.start()
					}
					titleView.setText(R.string.game_correct)
					iconView.setImageResource(R.drawable.ic_correct)
					Handler(Looper.getMainLooper()).postDelayed({
						enableNextButton()
					}, waitTime)

					// Go for next level
					gameData.increaseLevel()
					// Milestones come every 5 levels. For example, at level 15 only the
					// daily-points check runs, while at level 20 the difficulty also goes up
					// before that check.
					if ((gameData.levels % 5) == 0) {
						if ((gameData.levels % 20) == 0) {
							gameData.increaseDifficulty()
						}

						// Check maximum point per day
						if (gameData.checkMaxPointPerDay()) {

							// Get point from Rewarded Ad
							val callback = RewardedDialogCallback(firebaseUser)

							// Display dialog fragment
							NetworkDialog(callback).show(activity.supportFragmentManager,"Rewarded Ad")
						}
					}

					// Display the result
					instructionLayout.visibility = VISIBLE
				} else {

					// Display wrong game result (Incorrect answer)
					if (!wrongSound.isPlaying) {
						wrongSound.start()
					} else {
						wrongSound.seekTo(0)
						wrongSound.start()
					}
					titleView.setText(R.string.game_wrong)
					iconView.setImageResource(R.drawable.ic_wrong)
					Handler(Looper.getMainLooper()).postDelayed({
						// After the delay the button reads again and restarts the round.
						enableAgainButton()
					}, waitTime)

					// Display instruction
					instructionLayout.visibility = VISIBLE
					showAdIfTooMuchWrong()
				}
			} else if (number == "CLEAR") {
				// CLEAR empties the typed digits and shows the bare question again.
				guess = ""
				text = String.format(Locale.ENGLISH, "$questionnaire$guess")
			} else {
				// Digits are appended in the order they are pressed and shown after the question.
				guess += number
				text = String.format(Locale.ENGLISH, "$questionnaire$guess")
			}
		}

		private fun enableNextButton() {
			actionButton.setText(R.string.game_next)
			actionButton.isEnabled = true
		}

		private fun enableAgainButton() {
			actionButton.setText(R.string.game_again)
			actionButton.isEnabled = true
		}

		inner class RewardedDialogCallback(private val firebaseUser: FirebaseUser?): ReadyListener {

			override fun onReady(dialog: NetworkDialog) {
				// Once the dialog is ready, it loads a rewarded interstitial whose unit id depends
				// on the current level.
				RewardedInterstitialAd.load(context, getAdsId(), AdRequest.Builder().build(), RewardedLoadCallback(dialog, firebaseUser))
			}

			inner class RewardedLoadCallback(private val dialog: NetworkDialog, private val firebaseUser: FirebaseUser?): RewardedInterstitialAdLoadCallback() {

				override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
					// The content callback is set before show so that closing or failing to show
					// the ad also closes the dialog.
					rewardedInterstitialAd.fullScreenContentCallback = RewardFullScreenCallback(dialog)
					rewardedInterstitialAd.show(activity, EarnedRewardListener(firebaseUser, dialog))
				}

				override fun onAdFailedToLoad(error: LoadAdError) {
					// If the ad fails to load, the player sees a toast and the dialog is closed.
					Toast.makeText(context, context.getString(R.string.points_fully_redeemed), Toast.LENGTH_SHORT).show()
					dialog.dismiss()
				}

				inner class RewardFullScreenCallback(private val dialog: NetworkDialog): FullScreenContentCallback() {

					override fun onAdDismissedFullScreenContent() {
						dialog.dismiss()
					}

					override fun onAdFailedToShowFullScreenContent(error: AdError) {
						Toast.makeText(context, context.getString(R.string.points_fully_redeemed), Toast.LENGTH_SHORT).show()
						dialog.dismiss()
					}
				}

				inner class EarnedRewardListener(private val firebaseUser: FirebaseUser?, private val dialog: NetworkDialog): OnUserEarnedRewardListener {
					override fun onUserEarnedReward(rewardItem: RewardItem) {

						// Earned reward points
						if (firebaseUser == null) {
							// With no user, nothing is written; the dialog then closes through
							// RewardFullScreenCallback when the ad is dismissed.
							Toast.makeText(context, context.getString(R.string.login_required), Toast.LENGTH_SHORT).show()
						} else {
							// The batch commits both increments together: the user's gamePoints
							// and the daily review counter.
							val batch = FirebaseFirestore.getInstance().batch()
							batch.update(
								AppRepository.MILESTONE.document(firebaseUser.uid),
								"gamePoints",
								FieldValue.increment(rewardItem.amount.toLong())
							)
							// The counter is merged into a document keyed by
							// AppRepository.today(0), so the first reward of the day creates it.
							batch.set(
								FirebaseFirestore.getInstance().collection("Reviews").document(AppRepository.today(0)),
								mapOf(
									Pair(
										"Game Points",
										FieldValue.increment(rewardItem.amount.toLong())
									)
								),
								SetOptions.merge()
							)
							// The local views and totals change only after the commit result is
							// known.
							batch.commit().addOnCompleteListener { task: Task<Void> ->
								onRewardSaved(
									this@PlayView,
									rewardItem,
									task
								)
							}
							// The dialog is dismissed as soon as the commit is started, without
							// waiting for its result.
							dialog.dismiss()
						}
					}

					private fun onRewardSaved(
						playView: PlayView,
						rewardItem: RewardItem,
						task: Task<*>
					) {
						// On success it shows the amount rewarded, records it in gameData, and
						// adds it to MainActivity's milestone if one is set; on failure it only
						// logs.
						if (task.isSuccessful) {
							playView.pointView.text = playView.context.getString(R.string.points_rewarded, rewardItem.amount)
							playView.gameData.addPoints()
							MainActivity.myMilestone?.addGamePoints(rewardItem.amount)

						} else {
							Log.d("Milestone", "Points have failed to be rewarded")
						}
					}


				}
			}
		}
	}

	/**
	 * The pre-increment means the 3rd, 6th, 9th and later multiples of three wrong results each
	 * bring up an interstitial dialog.
	 */
	private fun showAdIfTooMuchWrong() {
		if (++wrongAnswer % 3 == 0) {
			context.let {
				val networkDialog = NetworkDialog(object: ReadyListener{
					override fun onReady(dialog: NetworkDialog) {
						val interstitialLoadCallback = InterstitialLoadCallback(dialog)
						val adRequest = AdRequest.Builder().build()
						InterstitialAd.load(it, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, interstitialLoadCallback)
					}
				})
				val activity = AppRepository.getActivity(context)
				// This relies on getActivity resolving the context to an activity; a null result
				// throws here.
				networkDialog.show(activity!!.supportFragmentManager, "Interstitial Ad")
			}
		}
	}

	private inner class InterstitialLoadCallback(private val dialog: NetworkDialog): InterstitialAdLoadCallback() {

		override fun onAdLoaded(interstitialAd: InterstitialAd) {
			// The network dialog closes with the ad
			interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
				override fun onAdDismissedFullScreenContent() = dialog.dismiss()
				override fun onAdFailedToShowFullScreenContent(error: AdError) = dialog.dismiss()
			}
			interstitialAd.show(activity)
		}

		/**
		 * If the ad fails to load, the dialog is simply closed and no ad is shown.
		 */
		override fun onAdFailedToLoad(error: LoadAdError) {
			dialog.dismiss()
		}
	}

	/**
	 * Returns the levels still to go after the current one before the next multiple of 5. For
	 * example, levels 7 gives (7/5+1)*5 = 10, and 10-7-1 = 2. Levels 4 gives 5-4-1 = 0.
	 */
	private fun checkRemainingLevelToGetPoint(): Int {
		val levels = gameData.levels
		val gamePointLevels = (levels / 5 + 1) * 5
		return gamePointLevels - levels - 1
	}

	/**
	 * Levels up to 75 use the first rewarded unit and levels 76 to 85 use the second; any higher
	 * level falls to the last branch.
	 */
	fun getAdsId(): String {
		return if (gameData.levels <= 75) {
			"YOUR_REWARDED_AD_UNIT_ID_1"
		} else if (gameData.levels <= 85) {
			"YOUR_REWARDED_AD_UNIT_ID_2"
		} else ""
	}

	/**
	 * An empty guess, or digits that overflow an Int, make toInt throw NumberFormatException. Such
	 * input is then judged a wrong answer.
	 */
	fun isNumber(value: String): Boolean {
		return try {
			value.toInt()
			true
		} catch (e: NumberFormatException) {
			false
		}
	}

}
