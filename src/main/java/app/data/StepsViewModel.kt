/*
 * Holds the step count and the new-message flag as LiveData for observers in the UI.
 */
package app.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class StepsViewModel : ViewModel() {

    /**
     * Both holders start null and are created on first access, so later callers get the same
     * instance.
     */
    private var newMessage: MutableLiveData<Boolean>?= null
    private var stepCount: MutableLiveData<Int>? = null

    val todaySteps: MutableLiveData<Int>
        get() {
            if (stepCount == null) {
                stepCount = MutableLiveData()
            }
            // The branch above has just assigned stepCount if it was null.
            return stepCount!!
        }

    fun getNewMessage(): MutableLiveData<Boolean> {
        if (newMessage == null) {
            newMessage = MutableLiveData()
        }
        return newMessage!!
    }

}
