/*
 * Supplies list rows that pair each image resource with the title at the same index; the count
 * comes from the image array, so both arrays must match in length and order.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

class CustomAdapter(private val context: Activity, private val imageIdList: IntArray, private val titleList: Array<String>) : BaseAdapter() {

    override fun getCount(): Int {
        return imageIdList.size
    }

    /**
     * getItem returns the row's title.
     */
    override fun getItem(position: Int): String {
        return titleList[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is simply the position, so click handlers get the row index twice.
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val layoutInflater = context.layoutInflater
        // Each call inflates a new row and ignores convertView, so rows are never recycled.
        val rowView = layoutInflater.inflate(R.layout.listview_item, null)

        val imageView = rowView.findViewById<ImageView>(R.id.image_item)
        imageView.setImageResource(imageIdList[position])

        val textView = rowView.findViewById<TextView>(R.id.text_item)
        textView.text = titleList[position]

        return rowView
    }
}
