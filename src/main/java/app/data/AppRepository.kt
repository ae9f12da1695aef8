/*
 * Shared Firestore references and helpers: the milestone and administration references, date
 * formats, activity lookup, a random approved-link opener, error-report upload and phone number
 * trimming. Everything lives in the companion object, so both references are built when the class
 * is first loaded. PUBLICDATA is a global cache that getRandomDirects reads and that is only
 * assigned outside this class. sendErrorReport writes to the Reviews document named by today(0)
 * and passes the result to onUploadComplete, which only logs it.
 */
package app.data

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

class AppRepository {
    companion object {
        val MILESTONE: CollectionReference = FirebaseFirestore.getInstance().collection("Milestones")
        val APPDATA: DocumentReference = FirebaseFirestore.getInstance().collection("AppData")
            .document("Administration")
        var PUBLICDATA: PublicData? = null

        fun onUploadComplete(task: Task<*>) {
            if (task.isSuccessful) {
                Log.d("Milestone Errors", "Upload successfully")
            } else {
                Log.d("Milestone Errors", "Unable to upload error reports")
            }
        }

        /**
         * Produces year-month-day strings that today uses as Reviews document IDs.
         */
        private val saveFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
        /**
         * Pattern yyyyDDD gives the four-digit year followed by the three-digit day of the year.
         */
        val dateFormat: SimpleDateFormat =
            SimpleDateFormat("yyyyDDD", Locale.US)
        /**
         * Pattern gives the full weekday name, a two-digit day and the abbreviated month name.
         */
        val displayedFormat: SimpleDateFormat =
            SimpleDateFormat("EEEE dd MMM", Locale.US)


        /**
         * Unwraps nested ContextWrapper layers until an AppCompatActivity is found, or returns null. tailrec
         * keeps deep wrapper chains from growing the stack.
         */
        tailrec fun getActivity(context: Context): AppCompatActivity? = when (context) { is AppCompatActivity -> context; is ContextWrapper -> getActivity(context.baseContext); else -> null }

        /**
         * Draws random indexes until one lands on an approved direct, then opens its link with
         * ACTION_VIEW and calls onSuccess. The earlier any check makes sure an approved entry
         * exists, so the loop can end. When PUBLICDATA is set, directs must be non-null.
         */
        fun getRandomDirects(context: Context, listener: AttendanceCallback) {
            if (PUBLICDATA != null) {
                if (PUBLICDATA!!.directs!!.any { it.approved }) {
                    var random = Random.nextInt(PUBLICDATA!!.directs!!.size)
                    while (!PUBLICDATA!!.directs!![random].approved) {
                        random = Random.nextInt(PUBLICDATA!!.directs!!.size)
                        if (PUBLICDATA!!.directs!![random].approved) break
                    }
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PUBLICDATA!!.directs!![random].link))
                    context.startActivity(intent)
                    listener.onSuccess()
                    return
                }
            }
            // Also reached when PUBLICDATA is null or has no approved directs.
            listener.onFailed()
        }

        /**
         * Appends one map to the Errors array of today's Reviews document. The map holds a
         * timestamp, a random ticket ID and the given text. arrayUnion adds the map without
         * replacing existing entries. update fails, and onUploadComplete logs the failure, if that
         * document does not exist.
         */
        fun sendErrorReport(userdata: String, description: String) {
            val currentTime = System.currentTimeMillis()
            val ticket = UUID.randomUUID().toString()
            val errors: MutableMap<String, Any> = HashMap()
            errors["postdate"] = currentTime
            errors["userdata"] = userdata
            errors["description"] = description
            errors["ticket"] = ticket
            FirebaseFirestore.getInstance().collection("Reviews")
                .document(today(0)).update("Errors", FieldValue.arrayUnion(errors))
                .addOnCompleteListener { task -> onUploadComplete(task) }
        }

        /**
         * A phone number as a special's claimedNumbers keeps it: without its 0 or 60 prefix.
         */
        fun claimedNumber(phoneNumber: String): String =
            if (phoneNumber.startsWith("0")) phoneNumber.removePrefix("0") else phoneNumber.removePrefix("60")

        /**
         * Subtracts offset days from now before formatting, so 0 gives today, 1 gives yesterday,
         * and a negative offset moves forward.
         */
        fun today(offset: Int): String {
            val today = Calendar.getInstance()
            today.add(Calendar.DATE, -offset)
            return saveFormat.format(today.time)
        }
    }
}
