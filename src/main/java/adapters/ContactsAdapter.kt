/*
 * Binds paged ComplexContact rows and marks letter sections from the stats list given through
 * setStats; each ContactsStats pairs a letter with the row position that starts it. The same list
 * feeds the SectionIndexer methods. Rows are matched by contactId and rebound when the name or
 * thumbnail changes.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ContactsStats
import listeners.ContactClickListener
import sections.SectionIndexer

/**
 * Paged rows of the contact listing. The letter sections come from [setStats]: each section's
 * first row shows its letter, and the fast-scroll index bar reads them through [SectionIndexer].
 */
class ContactsAdapter(
    private val showGroups: Boolean,
    private val listener: ContactClickListener
) : PagedListAdapter<ComplexContact, ContactsAdapter.ContactViewHolder>(DIFF), SectionIndexer {

    private var statsMap: Map<String, ContactsStats> = emptyMap()
    private var statsList: List<ContactsStats> = emptyList()
    private var referenceGroupId: Long? = null

    /**
     * A null list is stored as empty, so no row shows a letter and the index stays empty until
     * stats arrive.
     */
    fun setStats(statsMap: Map<String, ContactsStats>, statsList: List<ContactsStats>?) {
        this.statsMap = statsMap
        this.statsList = statsList ?: emptyList()
    }

    fun setReferenceDate(groupId: Long?) {
        referenceGroupId = groupId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_contact, parent, false)
        return ContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = getItem(position)
        // Scans the whole stats list on each bind. Example: with A at 0 and B at 12, row 12 shows
        // the letter B and row 13 hides the letter view.
        val section = statsList.firstOrNull { it.position == position }
        holder.alpha.visibility = if (section != null) View.VISIBLE else View.GONE
        holder.alpha.text = section?.letter
        holder.name.text = contact?.name
        holder.groups.visibility = if (showGroups) View.VISIBLE else View.GONE
        // The contact can be null for a row whose page is not loaded yet, and the listener
        // receives it as is.
        holder.itemView.setOnClickListener { listener.onContactSelected(contact) }
    }

    /**
     * Maps each letter to the row where its section starts. If a letter appears twice, the later
     * entry wins.
     */
    override fun getDateIndexMap(): HashMap<String, Int> {
        val map = HashMap<String, Int>()
        for (stats in statsList) {
            map[stats.letter] = stats.position
        }
        return map
    }

    override fun getSectionTitle(sectionIndex: Int, scrollPosition: Int): String {
        // Takes the last section that starts at or before the scroll position. With A at 0 and B
        // at 12, position 15 gives B. With no such section, the title is empty.
        return statsList.lastOrNull { it.position <= scrollPosition }?.letter ?: ""
    }

    class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val alpha: TextView = view.findViewById(R.id.alpha_contact)
        val name: TextView = view.findViewById(R.id.first_name)
        val groups: TextView = view.findViewById(R.id.groups)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ComplexContact>() {
            override fun areItemsTheSame(oldItem: ComplexContact, newItem: ComplexContact) =
                oldItem.contactId == newItem.contactId

            // Only the name and thumbnail are compared, so a change to any other field does not
            // rebind the row.
            override fun areContentsTheSame(oldItem: ComplexContact, newItem: ComplexContact) =
                oldItem.name == newItem.name && oldItem.thumbnailUrl == newItem.thumbnailUrl
        }
    }
}
