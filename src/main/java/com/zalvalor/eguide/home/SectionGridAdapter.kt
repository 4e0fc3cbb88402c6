/*
 * Adapter that draws each section of an eGuide as a grid tile with its name and icon. Views are
 * recycled through convertView. Icons load through the given image loader from URLs made absolute
 * against the backend that was current when the adapter was built.
 */
package com.zalvalor.eguide.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.toolbox.ImageLoader
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.api.setNetworkImage

/** One tile a section: its icon ("Tile" icons fill the tile) and its name. */
class SectionGridAdapter(context: Context, sections: Array<Section>, val imageLoader: ImageLoader,
                         val iconShape: String?) : ArrayAdapter<Section>(context, R.layout.item_section, sections) {
    /**
     * Read once at construction, so a later backend change only affects adapters built after it.
     */
    private val backend = (context.applicationContext as MegApplication).eGuideManager.backend

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_section, parent, false)
        val section = getItem(position)!!
        view.findViewById<TextView>(R.id.tvName).text = section.name
        val icon = view.findViewById<ImageView>(R.id.imgIcon)
        // Set on every bind because a recycled view keeps the previous tile's scale type. Any
        // iconShape other than "Tile", including null, fits the icon inside the tile.
        icon.scaleType = if (iconShape == "Tile") ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        section.icon?.let {
            // The bitmap is set whenever the loader delivers it, which may be after this method
            // has returned.
            icon.setNetworkImage(imageLoader, backend.prependBaseUrl(it))
        }
        return view
    }
}
