/*
 * Labels each device row with its nickname, or its name when the nickname is null or empty.
 */
package com.hb.cloud_phone.cast_screen.adapter

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hb.cloud_phone.R
import com.hb.common.bean.HomeListItem

/**
 * The side panel's device list; the checked row is the device on screen.
 */
class CastSelectDeviceAdapter : BaseQuickAdapter<HomeListItem, BaseViewHolder>(R.layout.item_cast_screen_text) {
    override fun convert(holder: BaseViewHolder, item: HomeListItem) {
        val name = if (TextUtils.isEmpty(item.nickName)) item.name else item.nickName
        // Only a duration of exactly 0 appends the expired text, so "Phone" becomes "Phone
        // (<expired>)".
        val expired = if (item.remainingDuration == 0L) " (" + context.getString(R.string.cloud_phone_expired) + ")" else ""
        holder.setText(R.id.tv_name, name + expired)
        // 0 clears the background so a recycled row loses an old highlight.
        holder.itemView.setBackgroundResource(if (item.isChecked) R.color.color_checked else 0)
    }
}
