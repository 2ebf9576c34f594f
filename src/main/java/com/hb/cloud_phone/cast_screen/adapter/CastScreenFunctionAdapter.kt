/*
 * Binds each function entry to an item_cast_screen_function row, putting its drawable in iv_icon
 * and its name in tv_name.
 */
package com.hb.cloud_phone.cast_screen.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hb.cloud_phone.R
import com.hb.common.bean.CastScreenFunctionBean

class CastScreenFunctionAdapter :
    BaseQuickAdapter<CastScreenFunctionBean, BaseViewHolder>(R.layout.item_cast_screen_function) {
    override fun convert(holder: BaseViewHolder, item: CastScreenFunctionBean) {
        holder.getView<ImageView>(R.id.iv_icon).setImageDrawable(item.icon)
        holder.setText(R.id.tv_name, item.name)
    }
}
