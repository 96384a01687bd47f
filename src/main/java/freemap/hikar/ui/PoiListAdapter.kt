/*
 * Binds two parallel string lists to RecyclerView rows from poi_list_item. Titles sets the row
 * count, so details must be at least as long as titles.
 */
package freemap.hikar.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import freemap.hikar.R

/** One row a title with its details; a tap on row N calls onClick(N). */
class PoiListAdapter(private val titles: List<String>, private val details: List<String>, private val onClick: (Int) -> Unit) :
    RecyclerView.Adapter<PoiListAdapter.ViewHolder>() {

    /**
     * Looks up both text views once per inflated row, so binding only sets their text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.poiTitle)
        val details: TextView = view.findViewById(R.id.poiDetails)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.poi_list_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = titles[position]
        holder.details.text = details[position]
        // The position is read when the tap happens, not when the row is bound, so it stays right
        // after rows move; it is RecyclerView.NO_POSITION if the row has left the adapter.
        holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = titles.size
}
