/*
 * A RecyclerView adapter that lists arbitrary items, lets one be selected by tapping, and can hide
 * single positions. A selection change goes through selectedItemIndex, whose observer rebinds the
 * old and new positions with a payload so only their backgrounds refresh. show and hide record
 * per-position visibility, which setItem applies on a full bind. An optional factory gives each
 * holder a ViewHolderCallback that fills the content frame and draws items. Without a callback,
 * only String items show as text.
 */
package ru.quanotro.guitarcompanion.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.quanotro.guitarcompanion.R
import kotlin.properties.Delegates

class SelectAdapter(initItems: List<Any>, val viewHolderCallbackFactoryMethod: (() -> ViewHolderCallback)? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val SELECTION_PAYLOAD = 1
    }

    var onSelectedItemListener: ((oldPosition: Int, newPosition: Int) -> Unit)? = null

    /**
     * Replacing the list redraws every row. The visibility map is keyed by position and is not
     * reset, so hidden positions stay hidden in the new list.
     */
    var items:  List<Any> by Delegates.observable(initItems) { _, _, _ ->
        notifyDataSetChanged()
    }

    /**
     * -1 means nothing is selected. Any assignment, even of the same value, notifies both the new
     * and old positions.
     */
    var selectedItemIndex by Delegates.observable(-1) { _, oldValue, newValue ->
        notifyItemChanged(newValue, SELECTION_PAYLOAD)
        notifyItemChanged(oldValue, SELECTION_PAYLOAD)
    }

    // Positions missing from the map are treated as visible
    private val visibility = mutableMapOf<Int, Boolean>()

    fun show(index: Int) {
        if (visibility[index] == false) {
            visibility[index] = true
            notifyItemChanged(index)
        }
    }

    fun hide(index: Int) {
        if (visibility[index] != false) {
            visibility[index] = false
            notifyItemChanged(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SelectViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SelectViewHolder).setItem(items[position])
    }

    /**
     * An empty payload list means a full bind. The base call routes to the two-argument overload,
     * and setItem already refreshes the selection. A selection-only payload just recolours the
     * row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) super.onBindViewHolder(holder, position, payloads)
        if (payloads.isEmpty() || payloads.contains(SELECTION_PAYLOAD)) {
            (holder as SelectViewHolder).updateSelected(items[position])
        }
    }

    override fun getItemCount() = items.size

    inner class SelectViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.view_holder_select, parent, false)) {

        private var viewHolderCallback = viewHolderCallbackFactoryMethod?.invoke()
        private val contentFrame = itemView.findViewById<FrameLayout>(R.id.contentFrame)
        private val textView = itemView.findViewById<TextView>(R.id.textView)
        var isSelected: Boolean = false
            private set

        init {
            viewHolderCallback?.onCreateViewHolder(contentFrame)
        }

        fun setItem(item: Any) {
            val oldVisibility = itemView.visibility == View.VISIBLE
            // Visibility is looked up by bindingAdapterPosition, not by the position passed to the
            // bind call.
            itemView.visibility = if (visibility[bindingAdapterPosition] != false) View.VISIBLE else View.GONE
            val needUpdateSize = oldVisibility != (itemView.visibility == View.VISIBLE)
            // The text is resized only when the row's visibility actually flips, shrinking to 0 by
            // 0 when hidden.
            if (needUpdateSize) {
                textView.layoutParams.width = if (visibility[bindingAdapterPosition] != false) {
                    itemView.resources.getDimensionPixelSize(R.dimen.text_item_button_size)
                } else {
                    0
                }
                textView.layoutParams.height = if (visibility[bindingAdapterPosition] != false) {
                    itemView.resources.getDimensionPixelSize(R.dimen.text_item_button_size)
                } else {
                    0
                }
            }

            updateSelected(item)
            // The listener is set on every bind. By the time it runs, the observer has already
            // rebound both rows. Tapping the selected row again reports the same index twice.
            itemView.setOnClickListener {
                val oldSelectedItemIndex = selectedItemIndex
                selectedItemIndex = bindingAdapterPosition
                onSelectedItemListener?.invoke(oldSelectedItemIndex, selectedItemIndex)
            }
            // With a callback present, the text view stays hidden even for String items.
            if (viewHolderCallback != null || item !is String) {
                textView.visibility = View.GONE
            } else {
                textView.text = item
                textView.visibility = View.VISIBLE
            }
            viewHolderCallback?.onBindViewHolder(this, item)
        }

        fun updateSelected(item: Any) {
            isSelected = bindingAdapterPosition == selectedItemIndex
            contentFrame.setBackgroundResource(if (isSelected) {
                R.color.colorPrimaryPalette2
            } else {
                R.color.colorPrimaryPalette4
            })
            // On a full bind, setItem calls this and then calls the callback again, so the
            // callback's bind runs twice.
            viewHolderCallback?.onBindViewHolder(this, item)
        }
    }

    interface ViewHolderCallback {

        fun onCreateViewHolder(parent: ViewGroup)

        fun onBindViewHolder(viewHolder: SelectViewHolder, data: Any)
    }
}
