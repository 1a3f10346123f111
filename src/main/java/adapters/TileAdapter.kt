/*
 * Shows a grid of tiles in one of two modes: the top-level tiles of the current realm list, or a
 * filtered list led by a fixed Back tile. getTile, getItemCount and binding all use the filtered
 * list whenever one is set, and the top-level list only when it is not. Positions marked by
 * showProgress are drawn as the switcher's second child instead of title and icon, until
 * clearProgress empties the set. Taps are sent, with the tile and its position, to the listener in
 * use at the time of the click.
 */
package adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.realmdata.TileDataRM
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesomeRegular
import io.realm.RealmList

class TileAdapter(showingPB: MutableSet<Int>) : RecyclerView.Adapter<GridButtonViewHolder>() {
    private var realmResults: RealmList<TileDataRM>? = null
    private var topLevelTiles: List<TileDataRM>? = null
    private var filteredTiles: List<TileDataRM>? = null
    /**
     * This is the same set object the caller passed in, not a copy, so adding and clearing
     * positions here changes the caller's set too.
     */
    private var progressPositions = showingPB

    /**
     * Id -1 tells the Back tile apart, and it always takes position 0 in filtered mode.
     */
    private val backTile = TileDataRM(id = -1, title = "Back", iconFAName = "arrow-left")

    // Filtered tiles preceded by the back tile, or null when no filter is set
    val currentTiles get() = filteredTiles?.let { listOf(backTile).plus(it) }

    fun clearProgress() {
        progressPositions.clear()
        notifyDataSetChanged()
    }

    fun setRealmResults(value: RealmList<TileDataRM>?) {
        realmResults = value
        // The top-level subset is computed once per call here rather than on every bind, and a
        // null list leaves no top-level tiles.
        topLevelTiles = value?.filter { it.isTopLevel }
        notifyDataSetChanged()
    }

    fun getTile(position: Int): TileDataRM? {
        val tiles = currentTiles
        // With a filter of three tiles, positions 0 to 3 are valid and 0 is Back; with no filter,
        // positions index the top-level list, and any out-of-range position gives null.
        return if (tiles != null) tiles.getOrNull(position) else topLevelTiles?.getOrNull(position)
    }

    fun setFilteredTiles(value: List<TileDataRM>?) {
        // Passing null goes back to top-level mode.
        filteredTiles = value
        notifyDataSetChanged()
    }

    fun showProgress(position: Int) {
        progressPositions.add(position)
        notifyItemChanged(position)
    }

    /**
     * The count is the filtered size plus one for Back; without a filter it is the top-level size,
     * and 0 when neither list exists.
     */
    override fun getItemCount() = currentTiles?.size ?: topLevelTiles?.size ?: 0

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: GridButtonViewHolder, position: Int) {
        val tile = getTile(position)
        tile?.also {
            if(progressPositions.contains(position)) {
                holder.switcherView.displayedChild = 1
            }
            else {
                holder.switcherView.displayedChild = 0
                holder.titleView.text = tile.title

                // For iconFAName "arrow-left", the key "far_arrow_left" is checked in the regular
                // set first, then "faw_arrow_left" in the solid set, and a question-circle icon is
                // used if neither has it; the key uses underscores while the braced text keeps the
                // hyphens.
                var iconText = "{far-${it.iconFAName}}"
                var iconKey = "far_${it.iconFAName.replace("-", "_")}"

                if(FontAwesomeRegular.icons.contains(iconKey)) {
                    holder.iconView.text = iconText
                }
                else {
                    iconText = "{faw-${it.iconFAName}}"
                    iconKey = "faw_${it.iconFAName.replace("-", "_")}"

                    if(FontAwesome.icons.contains(iconKey)) {
                        holder.iconView.text = iconText
                    }
                    else {
                        holder.iconView.text = "{faw-question-circle}"
                    }
                }
            }
        }
        // The listener is set on every bind, even for a null tile, whose taps do nothing; the
        // position is the one at bind time.
        holder.itemView.setOnClickListener {
            if(tile != null) listener?.onTileClick(tile, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridButtonViewHolder {
        return GridButtonViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_gridbutton, parent, false)
        )
    }

    var listener: OnTileClickListener? = null

    interface OnTileClickListener {
        fun onTileClick(tile: TileDataRM, position: Int)
    }
}
