package com.hb.common.util

import android.app.Activity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * Paging of a list over a SmartRefreshLayout: page() is the page to ask for; addListData puts a page in
 * (page 1 replaces the list, later pages append) and moves on to the next page; an empty page ends load-more.
 */
class ListAdapterHelper<T>(
    private val activity: Activity,
    private val adapter: BaseQuickAdapter<T, *>?,
    private val refreshLayout: SmartRefreshLayout
) {
    private var page = 1
    private var loader: (() -> Unit)? = null

    fun page(): Int = page

    fun reset() {
        page = 1
        refreshLayout.resetNoMoreData()
    }

    /** Asks for the first page again through the load-more listener. */
    fun refresh() {
        reset()
        loader?.invoke()
    }

    fun setOnLoadMoreListener(listener: () -> Unit) {
        loader = listener
        refreshLayout.setOnLoadMoreListener { listener() }
    }

    fun setOnRefreshListener(listener: ListAdapterHelper<T>.() -> Unit) {
        refreshLayout.setOnRefreshListener { listener() }
    }

    fun addListData(list: List<T>) {
        if (page == 1) adapter?.setList(list) else adapter?.addData(list)
        refreshLayout.finishRefresh()
        if (list.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        } else {
            refreshLayout.finishLoadMore()
            page++
        }
    }
}
