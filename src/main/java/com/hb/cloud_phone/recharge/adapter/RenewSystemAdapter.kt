package com.hb.cloud_phone.recharge.adapter

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hb.cloud_phone.R
import com.hb.common.bean.RechargeItem

/** The system choices of the chosen package; the checked one is coloured. */
class RenewSystemAdapter : BaseQuickAdapter<RechargeItem, BaseViewHolder>(R.layout.item_renew_option) {

    override fun convert(holder: BaseViewHolder, item: RechargeItem) {
        holder.setText(R.id.tvOption, item.name)
        holder.setTextColor(R.id.tvOption, ContextCompat.getColor(context, if (item.isChecked) R.color.color_selected else R.color.color_text))
    }
}
