package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView Adapter that builds a list and places ads at specific positions
 *
 * @property adCount Number of items to display as content
 * @property layoutId Resource ID of the layout for non-ad items
 * @property adIndex0 Position index where the first ad type should be inserted
 * @property adIndex1 Position index where the second ad type should be inserted
 * @property adAction Custom binding action called with the item view and its content index
 */
open class AdPositionAdapter(
	val adCount: Int,
	val layoutId: Int,
	val adIndex0: Int,
	val adIndex1: Int,
	val adAction: (view: View, position: Int) -> Any?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	
	/**
	 * Get total item count including both content items and ad slots
	 */
	override fun getItemCount(): Int {
		// An ad counts only if its index is in 0..adCount inclusive; adCount 10, adIndex0 2 and
		// adIndex1 -1 give 11 rows.
		var count = adCount
		if (adIndex0 >= 0 && adIndex0 <= adCount) {
			++count
		} 
		if (adIndex1 >= 0 && adIndex1 <= adCount) {
			++count
		}
		return count
	}
	
	/**
	 * Calculate the view type for each position
	 * Ad positions get special type IDs (0 and 1), content items use type 10
	 */
	override fun getItemViewType(position: Int): Int {
		// Ad indices are in content terms, so each moves down one if the other ad comes first;
		// with 2 and 5, the ads sit at positions 2 and 6.
		val index0 = adIndex0 + if (adIndex1 != -1 && adIndex1 < adIndex0) 1 else 0
		val index1 = adIndex1 + if (adIndex0 != -1 && adIndex0 <= adIndex1) 1 else 0
		return when (position) {
			// If both indices are equal, the second ad sits right after the first.
			index0 -> 0
			index1 -> 1
			else -> 10
		}
	}
	
	/**
	 * Create ViewHolder based on view type
	 * Type 0: First ad, Type 1: Second ad, Other: Custom layout resource
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		if (viewType == 0 || viewType == 1) {
			return AdViewHolder(parent, viewType == 1)
		}
		val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
		return ItemViewHolder(view)
	}
	
	/**
	 * Bind data to ViewHolder at the appropriate position
	 * Ads are loaded for ad positions, custom binding for content
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		
		when (getItemViewType(position)) {
			0, 1 -> (holder as AdViewHolder).loadAd()
			else -> {
				val view = holder.itemView
				// Content index: position minus the ad slots placed before it
				val index0 = position - (if (adIndex0 >= 0 && adIndex0 < position) 1 else 0)
				val index1 = index0 - (if (adIndex1 >= 0 && adIndex1 < position) 1 else 0)
				adAction(view, index1)
			}
		}
	}
}
