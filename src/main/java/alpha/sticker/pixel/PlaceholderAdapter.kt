package alpha.sticker.pixel

import alpha.sticker.maker.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid of loading cells, each size x size, shown while a page waits for its content.
 */
class PlaceholderAdapter(private val count: Int, private val size: Int) :
    RecyclerView.Adapter<PlaceholderAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_pack_item, parent, false)
        view.layoutParams = view.layoutParams.apply {
            width = size
            height = size
        }
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = Unit

    override fun getItemCount(): Int = count
}
