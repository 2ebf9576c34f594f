package com.hb.cloud_phone.recharge.adapter

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hb.cloud_phone.R
import com.hb.common.bean.RechargeBean

/** The package (VIP type) choices; the selected one is coloured. */
class RenewVipAdapter : BaseQuickAdapter<RechargeBean, BaseViewHolder>(R.layout.item_renew_option) {

    override fun convert(holder: BaseViewHolder, item: RechargeBean) {
        holder.setText(R.id.tvOption, item.name)
        holder.setTextColor(R.id.tvOption, ContextCompat.getColor(context, if (item.isSelect) R.color.color_selected else R.color.color_text))
    }
}
