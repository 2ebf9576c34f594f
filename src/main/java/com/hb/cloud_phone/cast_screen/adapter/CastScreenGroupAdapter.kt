/*
 * Shows group names in item_cast_screen_text rows and paints color_checked behind the selected
 * one; passing 0 clears a recycled row's old highlight.
 */
package com.hb.cloud_phone.cast_screen.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hb.cloud_phone.R
import com.hb.common.bean.GroupItem

class CastScreenGroupAdapter : BaseQuickAdapter<GroupItem, BaseViewHolder>(R.layout.item_cast_screen_text) {
    override fun convert(holder: BaseViewHolder, item: GroupItem) {
        holder.setText(R.id.tv_name, item.name)
        holder.itemView.setBackgroundResource(if (item.select) R.color.color_checked else 0)
    }
}
