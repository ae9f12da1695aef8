/*
 * Adds equal spacing around the items of a RecyclerView list. The default size is 8dp converted to
 * pixels with the system display metrics and truncated, so at density 2.0 it is 16 px.
 */
package app.rewards.dialog

import android.content.res.Resources
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
	val size: Int =
		TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP,
			8F,
			Resources.getSystem()
				.displayMetrics
		)
			.toInt()
) : RecyclerView.ItemDecoration() {

	override fun getItemOffsets(
		outRect: Rect,
		view: View,
		parent: RecyclerView,
		state: RecyclerView.State
	) {
		val layoutParams: RecyclerView.LayoutParams =
			view.layoutParams as RecyclerView.LayoutParams

		// only the first item gets spacing on top
		if (layoutParams.viewAdapterPosition == 0) {
			outRect.set(
				size, size, size, size
			)
		} else {
			// There is no top offset here, so the gap between two items is a single size, taken
			// from the previous item's bottom.
			outRect.set(size, 0, size, size)
		}
	}

}
