/*
 * Opens the inbox dialog from MainActivity and checks that it follows the user's Inbox collection
 * live, listed in postdate order. Messages written before and after the dialog opens, and after a
 * full lifecycle cycle, must each appear once. Tapping a message copies its text, and the dialog's
 * message button opens feedback. A separate test drives the chat icon from the LiveData flag for
 * new messages.
 */
package com.solrito.rewards

import android.content.ClipboardManager
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.Message
import app.rewards.dialog.InboxDialog
import com.solrito.rewards.dialog.FeedbackDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InboxTest : AppTest() {
    @Test
    fun inboxListsMessagesOldestFirstLiveAndCopiesOnTap() {
        val user = signInWithGoogle()
        val inbox = AppRepository.MILESTONE.document(user.uid).collection("Inbox")
        // Document ids are written out of order ("b" before "a"), so any ordering must come from
        // postdate: 1000, then 2000, then 3000.
        inbox.document("b").set(Message("Your claim is ready", "", true, postdate = 2000))
        inbox.document("a").set(Message("Claim:<br>Coffee", "", false, postdate = 1000))
        val activity = startApp()
        activity.findViewById<View>(R.id.main_chatButton).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("Inbox") as InboxDialog
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.inbox_messageList)
        // Written after the dialog is open, so it shows up only through a live listener.
        inbox.document("c").set(Message("Thank you", "", true, postdate = 3000))
        idle()
        val texts = (0..2).map { list.row(it).findViewById<AppCompatTextView>(R.id.message_descriptionView).text.toString() }
        // The "<br>" in a message is shown as a line break.
        assertEquals(listOf("Claim:\nCoffee", "Your claim is ready", "Thank you"), texts)
        // Leaving the app and coming back keeps one live listener.
        started.pause().stop().start().resume()
        inbox.document("d").set(Message("See you", "", false, postdate = 4000))
        idle()
        assertEquals(4, list.adapter!!.itemCount)
        // Rows 1 and 2 were both written with true, yet only row 1 shows the sender view; row 2
        // keeps it invisible.
        assertEquals(View.VISIBLE, list.row(1).findViewById<View>(R.id.message_senderView).visibility)
        assertEquals(View.INVISIBLE, list.row(2).findViewById<View>(R.id.message_senderView).visibility)

        list.row(1).performClick()
        assertEquals("Your claim is ready", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Text is copied", toast())
        dialog.requireView().findViewById<View>(R.id.inbox_messageButton).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Feedback") is FeedbackDialog)
    }

    @Test
    fun chatIconTurnsBlueForANewAdminMessage() {
        val activity = startApp()
        val chat = activity.findViewById<AppCompatImageButton>(R.id.main_chatButton)
        // postValue delivers on the main looper, so idle() must run before the drawable changes.
        MainActivity.myLiveData.getNewMessage().postValue(true)
        idle()
        assertEquals(R.drawable.ic_chat_blue, shadowOf(chat.drawable).createdFromResId)
        MainActivity.myLiveData.getNewMessage().postValue(false)
        idle()
        assertEquals(R.drawable.ic_chat, shadowOf(chat.drawable).createdFromResId)
    }
}
