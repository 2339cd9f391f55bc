/*
 * Supplies a grid or list with the fixed colour strings from the party_color_list resource array.
 * Each cell is bound through ColorsViewHolder, which receives the chosen-colours map, the current
 * selection and the click callback. The items never change after construction, so observer
 * registration does nothing and ids and view types are constant.
 */
package kz.evtedor.onlook.feature.colors.ui

import android.content.Context
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter

import kz.evtedor.onlook.R

class ColorsAdapter(
    context: Context?,
    private val chosenColors: HashMap<String, String>,
    private val selectedColor: String,
    var listener: (String) -> Unit
) : ListAdapter {

    var inflater : LayoutInflater
    private val items = arrayListOf<String>()
    private lateinit var circleColorViewHolder: ColorsViewHolder

    init {
        // A null context fails on this line, because the cast to the non-null LayoutInflater type
        // rejects null.
        inflater = (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        val defColors = context!!.resources.getStringArray(R.array.party_color_list)
        items.addAll(defColors)
    }

    /**
     * Inflates a new cell on every call without reusing convertView. It then overwrites the holder
     * field with a holder for that cell.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = inflater.inflate(R.layout.item_color, null)
        circleColorViewHolder = ColorsViewHolder(view, listener, chosenColors, selectedColor)
        circleColorViewHolder.onBind(items[position])

        return view
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {}

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {}

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    /**
     * Every item reports id 0, which matches hasStableIds returning false.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }
}
