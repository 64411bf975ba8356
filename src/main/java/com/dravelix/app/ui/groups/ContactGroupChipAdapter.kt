/*
 * Shows the contact-group chips: an All chip first, one chip per contact group, then an add chip.
 * A chip is drawn active when its id matches the selected id. Callers pass new groups and a new
 * selection through submit, which rebuilds the list and redraws every chip. A tap plays a click
 * sound and passes the tapped item to the constructor callback.
 */
package com.dravelix.app.ui.groups

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.R
import com.dravelix.app.network.ContactGroup
import com.dravelix.app.ui.common.UiClick

internal class ContactGroupChipAdapter(
    private val onChipClick: (GroupChipItem) -> Unit,
) : RecyclerView.Adapter<ContactGroupChipAdapter.ChipViewHolder>() {

    /**
     * Until submit is first called, only the All and add chips are shown.
     */
    private var items: List<GroupChipItem> = listOf(GroupChipItem.All, GroupChipItem.AddNew)
    private var selectedId: String = "__all__"

    fun submit(groups: List<ContactGroup>, selectedId: String) {
        this.selectedId = selectedId
        items = buildList {
            add(GroupChipItem.All)
            groups.forEach { add(GroupChipItem.Group(it)) }
            add(GroupChipItem.AddNew)
        }
        // The whole list is replaced, so every visible row is rebound instead of diffed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contact_group_chip, parent, false) as TextView
        return ChipViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
        val item = items[position]
        holder.label.text = when (item) {
            GroupChipItem.All -> "All"
            is GroupChipItem.Group -> item.group.name
            GroupChipItem.AddNew -> "+"
        }
        // The add chip is never drawn active, even if its id equals selectedId.
        val active = item !is GroupChipItem.AddNew && item.id == selectedId
        holder.label.setBackgroundResource(
            if (active) R.drawable.chip_group_active_background
            else R.drawable.chip_group_inactive_background,
        )
        // The listener is set again on each bind, so a recycled view reports the item it now
        // shows.
        holder.label.setOnClickListener {
            UiClick.play(it.context)
            onChipClick(item)
        }
    }

    class ChipViewHolder(val label: TextView) : RecyclerView.ViewHolder(label)
}
