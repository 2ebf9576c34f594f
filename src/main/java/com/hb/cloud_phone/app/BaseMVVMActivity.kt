/*
 * Gives each screen one creation sequence. The binding is inflated and set as content, and the
 * view model comes from a provider scoped to this activity. EventBus registration is optional,
 * followed by initView, initData, initListener and observeViewModel in that order. Subclasses get
 * BaseEventBus events in postEvent.
 */
package com.hb.cloud_phone.app

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.hb.common.event.BaseEventBus
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the screens: view binding, view model, init order and optional EventBus registration.
 */
abstract class BaseMVVMActivity<VB : ViewBinding, VM : ViewModel> : AppCompatActivity() {

    lateinit var mBinding: VB
    lateinit var viewModel: VM

    val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mBinding is set before setContentView and before any init method reads it; touching it
        // earlier throws, as it is lateinit.
        mBinding = getViewBinding()
        setContentView(mBinding.root)
        viewModel = provideViewModel(ViewModelProvider(this))
        // Registering before initView lets sticky or early events reach a screen whose views
        // already exist.
        if (eventBusEnable()) {
            EventBus.getDefault().register(this)
        }
        initView()
        initData()
        initListener()
        observeViewModel()
    }

    abstract fun getViewBinding(): VB

    abstract fun provideViewModel(mViewModelProvider: ViewModelProvider): VM

    abstract fun initView()

    abstract fun initData()

    open fun initListener() {
    }

    abstract fun observeViewModel()

    open fun eventBusEnable(): Boolean = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: BaseEventBus) {
        postEvent(event)
    }

    open fun postEvent(event: BaseEventBus) {
    }

    override fun onDestroy() {
        // The check matters because registration only happened when eventBusEnable returned true.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
    }
}
