package com.hb.cloud_phone.recharge.adapter

import android.text.TextUtils
import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hb.cloud_phone.R
import com.hb.common.bean.HomeListItem

/** Rows of the device selection list: check mark, name, id and remaining time (or frozen / expired). */
class DeviceRenewAdapter : BaseQuickAdapter<HomeListItem, BaseViewHolder>(R.layout.item_device_renew) {

    override fun convert(holder: BaseViewHolder, item: HomeListItem) {
        holder.getView<CheckBox>(R.id.cbChecked).isChecked = item.isChecked
        holder.setText(R.id.tvName, if (TextUtils.isEmpty(item.nickName)) item.name else item.nickName)
        holder.setText(R.id.tvId, context.getString(R.string.device_id, item.id))
        val seconds = item.remainingDuration
        holder.setText(
            R.id.tvRemaining, when {
                item.freezeStatus == "1" -> context.getString(R.string.frozen)
                seconds <= 0 -> context.getString(R.string.expired)
                else -> context.getString(R.string.remaining_time, seconds / 86400, seconds % 86400 / 3600)
            }
        )
    }
}
