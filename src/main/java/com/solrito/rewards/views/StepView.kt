package com.solrito.rewards.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.solrito.rewards.PluralRes

/**
 * The home step count; a tap on it refreshes it.
 */
class StepView(context: Context, attributeSet: AttributeSet) : AppCompatTextView(context, attributeSet) {

    init {
        // Shows a zero count from inflation until the first real update.
        update(0)
    }

    fun update(steps: Int) {
        // The plural form follows steps, so one step and other counts read differently.
        text = resources.getQuantityString(PluralRes.step_count, steps, steps)
    }
}
