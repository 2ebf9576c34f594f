/*
 * Streams a remote cloud phone into this screen through WebrtcClient, and lets the user drive it
 * with navigation keys, volume keys, clipboard sync, shake, restart and clarity changes. The
 * device passed in the launch intent is connected first. Picking another device from the side
 * panel asks the view model for its connect config, and the getConnectConfig observer then
 * switches the running stream with switchTo. The group dialog calls applyGroupFilter, which
 * requests paged device lists, and the pageList observer fills the side panel while keeping the
 * current device checked. A one-minute expiry check is re-armed by its own result, and a restart
 * result posts a restart_reset_list event that postEvent handles. selectedItem, connectConfig,
 * signalServerUrl, pageNumber and groupFilterId are the state these paths share.
 */
package com.hb.cloud_phone.cast_screen.ui

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hb.cloud_phone.R
import com.hb.cloud_phone.app.BaseMVVMActivity
import com.hb.cloud_phone.cast_screen.adapter.CastScreenFunctionAdapter
import com.hb.cloud_phone.cast_screen.adapter.CastScreenGroupAdapter
import com.hb.cloud_phone.cast_screen.adapter.CastScreenResolutionAdapter
import com.hb.cloud_phone.cast_screen.adapter.CastSelectDeviceAdapter
import com.hb.cloud_phone.databinding.ActivityCastScreenBinding
import com.hb.cloud_phone.home.viewmodel.HomeViewModel
import com.hb.cloud_phone.utils.ClipboardHelper
import com.hb.cloud_phone.utils.DeviceStatusHelper
import com.hb.cloud_phone.utils.UserManager
import com.hb.common.bean.BatchRestartResetResult
import com.hb.common.bean.CastScreenFunctionBean
import com.hb.common.bean.ConnectConfigBean
import com.hb.common.bean.GroupItem
import com.hb.common.bean.HomeListData
import com.hb.common.bean.HomeListItem
import com.hb.common.event.BaseEventBus
import com.hb.common.util.ViewTools
import com.kongzue.dialogx.dialogs.CustomDialog
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.kongzue.dialogx.interfaces.OnBindView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.umeng.analytics.MobclickAgent
import com.ixtato.pullstream.webrtc.WebrtcClient
import com.ixtato.pullstream.webrtc.data.ActionImeInputValue
import com.ixtato.pullstream.webrtc.data.CommandCode
import com.ixtato.pullstream.webrtc.listener.PullMonitorState
import com.ixtato.pullstream.webrtc.listener.PullMonitorStateListener
import com.ixtato.pullstream.webrtc.listener.WebRTCReport
import com.ixtato.pullstream.webrtc.listener.WebRTCReportListener
import com.ixtato.pullstream.webrtc.listener.WebRTCStateType
import com.android.cscast.infrastructure.signal.branch.IdentityType
import dialog.DialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import permission.OnPermissionListener
import permission.PermissionHelper
import toast.ToastUtils

@Route(path = "/cast_screen/ui/CastScreenActivity")
class CastScreenActivity : BaseMVVMActivity<ActivityCastScreenBinding, HomeViewModel>(), PullMonitorStateListener,
    WebRTCReportListener {

    companion object {
        /**
         * Delay between expiry checks. initView posts the first check, and the pageLiveData
         * observer posts the next one only while the device still has time left, so the checks
         * form a chain rather than a fixed repeating timer.
         */
        private const val TIME_REFRESH = 60_000L
    }

    /**
     * Null until connectWebrtc builds a client, and set back to null on destroy and when a restart
     * event reports status 1. Every use goes through ?., so commands sent while it is null are
     * dropped.
     */
    private var webrtcClient: WebrtcClient? = null
    private lateinit var functionAdapter: CastScreenFunctionAdapter
    /**
     * Device list in the side panel. Its isChecked flags are kept in step with selectedItem by the
     * click handlers and by markSelectedItem.
     */
    lateinit var selectDeviceAdapter: CastSelectDeviceAdapter

    lateinit var groupAdapter: CastScreenGroupAdapter

    /**
     * Last group picked in the group dialog. It is handed straight to applyGroupFilter.
     */
    var selectedGroup: GroupItem? = null

    private var groupDialog: CustomDialog? = null

    private var resolutionDialog: CustomDialog? = null

    /**
     * Device currently streamed. It is parsed from the "data" extra, then replaced on every device
     * switch. Several paths dereference it with !!.
     */
    var selectedItem: HomeListItem? = null

    var connectConfig: ConnectConfigBean? = null

    /**
     * Group id reused by pull-to-refresh and load-more. Null means no group filter, and
     * applyGroupFilter maps both "0" and "-1" to null.
     */
    private var groupFilterId: String? = null

    /**
     * Set in initView and cleared by releaseClipboardListener. onClipboardChanged does nothing
     * while it is null.
     */
    private var clipboardManager: android.content.ClipboardManager? = null

    /**
     * Time of the last back press that showed the exit hint. onBackPressed compares against it for
     * double-press-to-exit.
     */
    private var lastBackPressTime = 0L

    private val logTag = "CastScreenActivity"

    // 分页相关变量
    private var pageNumber = 1
    /**
     * A page with fewer than 100 items turns off load-more.
     */
    private val pageSize = 100

    // 简单持有作用域
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 上次连接的信令地址，与本次信令地址一致时，直传房间id切换连接,不一致时，传入服务器地址切换连接
    var signalServerUrl = ""

    override fun initData() {
    }

    /**
     * 初始化监听
     */
    override fun initListener() {
        super.initListener()
        mBinding.panel.llGroup.setOnClickListener {
            showChangeGroupDialog()
        }
        mBinding.tvClarity.setOnClickListener {
            showResolutionDialog()
        }
        // Both clarity labels start at the same text that the clarity-1 setting in connectWebrtc
        // and the resolution dialog's first entry use.
        mBinding.panel.tvClarity.text = "流畅"
        mBinding.tvClarity.text = "流畅"
    }

    /**
     * 初始化Ui
     */
    override fun initView() {
        selectDeviceAdapter = CastSelectDeviceAdapter()
        mBinding.ivSignal.setColorFilter(resources.getColor(R.color.color_green))
        MobclickAgent.onEvent(this, "jinruyunji")
        // Full screen is applied again after the restart confirm, in onResume and in
        // reconnectDevice.
        applyFullScreen()
        //获取传递过来的参数，ConnectConfigBean和HomeListItem
        val connectConfigStr = intent.getStringExtra("connectConfig")
        val selectedItemStr = intent.getStringExtra("data")
        // Both extras arrive as JSON strings. If either parses to null, the let chain below skips
        // the initial connection.
        connectConfig = Gson().fromJson(connectConfigStr, object : TypeToken<ConnectConfigBean>() {}.type)
        selectedItem = Gson().fromJson(selectedItemStr, object : TypeToken<HomeListItem>() {}.type)
        //初始化分组标签列表数据
        groupAdapter = CastScreenGroupAdapter()
        //显示设备基本信息
        showDeviceInfo(selectedItem)
        // Inside the inner let, it refers to the config, so the outer device is read again through
        // selectedItem!!.
        selectedItem?.let {
            connectConfig?.let {
                connectWithHostTurn(selectedItem!!, it)
            }
        }
        // 点击显示或隐藏侧边功能栏
        mBinding.tvMenu.setOnClickListener { toggleLeftLayout(it) }
        mBinding.viewMask.setOnClickListener { hideLeftLayout(it) }
        functionAdapter = CastScreenFunctionAdapter()
        // Three-column grid of function buttons. Each is dispatched by the type number given
        // below, not by its position.
        mBinding.panel.rvFunctions.layoutManager = GridLayoutManager(this, 3)
        mBinding.panel.rvFunctions.adapter = functionAdapter
        val typedArray = obtainStyledAttributes(
            intArrayOf(
                R.attr.ic_cast_screen_upload_file,
                R.attr.ic_cast_screen_restart,
                R.attr.ic_cast_screen_hide_btm,
                R.attr.ic_cast_screen_exit,
                R.attr.ic_cast_screen_clipboard,
                R.attr.ic_cast_screen_shake
            )
        )
        // Type numbers follow display order (1 upload, 2 restart, 3 virtual keys, 4 clipboard, 5
        // shake, 6 exit), but the icons do not. The exit entry takes attribute index 3 and is
        // added last with type 6, while clipboard and shake take indices 4 and 5.
        functionAdapter.addData(
            CastScreenFunctionBean(
                typedArray.getDrawable(0),
                getString(R.string.upload_file),
                1
            )
        )
        functionAdapter.addData(
            CastScreenFunctionBean(
                typedArray.getDrawable(1),
                getString(R.string.restart),
                2
            )
        )
        functionAdapter.addData(
            CastScreenFunctionBean(
                typedArray.getDrawable(2),
                getString(R.string.hide_virtual_keys),
                3
            )
        )
        functionAdapter.addData(
            CastScreenFunctionBean(
                typedArray.getDrawable(4),
                getString(R.string.str_clipboard),
                4
            )
        )
        functionAdapter.addData(
            CastScreenFunctionBean(
                typedArray.getDrawable(5),
                getString(R.string.str_shake),
                5
            )
        )
        functionAdapter.addData(
            CastScreenFunctionBean(
                typedArray.getDrawable(3),
                getString(R.string.exit),
                6
            )
        )
        functionAdapter.notifyDataSetChanged()
        // Recycled only after every getDrawable call, since reading from a recycled TypedArray is
        // not allowed.
        typedArray.recycle()
        functionAdapter.setOnItemClickListener { adapter, view, position ->
            when (functionAdapter.getItem(position).type) {
                1 -> {
                    // UploadFileActivity opens only from the granted callback. Nothing happens
                    // here on denial.
                    PermissionHelper.with(this)
                        .permission(
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                        .request(object : OnPermissionListener {
                            override fun onPermissionGranted() {
                                startActivity(Intent(this@CastScreenActivity, UploadFileActivity::class.java))
                            }
                        })
                }

                2 -> {
                    // The restart runs only after the user confirms. It hides the side panel and
                    // sends just the current device's code, and the outcome comes back through
                    // restartContainerData.
                    DialogHelper.get()
                        .showConfirm(this, getString(R.string.warm_hint), getString(R.string.restart_hint)) {
                            applyFullScreen()
                            mBinding.flLeftLayout.visibility = View.GONE
                            val list = mutableListOf<String>()
                            list.add(selectedItem!!.code)
                            viewModel.restartContainer(list)
                            MobclickAgent.onEvent(this, "yunjinei_chongqi")
                        }
                }

                3 -> {
                    MobclickAgent.onEvent(this, "yunjinei_xunijian")
                    if (mBinding.llVirtualKeys.visibility == View.VISIBLE) {
                        mBinding.llVirtualKeys.visibility = View.GONE
                        // The label is matched by its string, so it toggles between the hide and
                        // show texts in step with the virtual keys' visibility.
                        for (item in functionAdapter.data) {
                            if (item.name == getString(R.string.hide_virtual_keys)) {
                                item.name = getString(R.string.show_virtual_keys)
                            }
                        }
                    } else {
                        mBinding.llVirtualKeys.visibility = View.VISIBLE
                        for (item in functionAdapter.data) {
                            if (item.name == getString(R.string.show_virtual_keys)) {
                                item.name = getString(R.string.hide_virtual_keys)
                            }
                        }
                    }
                    functionAdapter.notifyDataSetChanged()
                }

                // The clipboard dialog is handed the current client, which may still be null.
                4 -> {
                    MobclickAgent.onEvent(this, "yunjinei_jianjieban")
                    DialogHelper.get().showIntro(this, webrtcClient)
                }

                5 -> {
                    MobclickAgent.onEvent(this, "yunjinei_yaoyiyao")
                    DialogHelper.get().shake(this)
                    // A shake request is sent only while a device is selected, although the shake
                    // dialog is shown either way.
                    if (selectedItem != null) {
                        val list = arrayListOf<String>()
                        selectedItem?.let {
                            list.add(it.code)
                            viewModel.shake(list)
                        }
                    }
                }

                6 -> {
                    MobclickAgent.onEvent(this, "yunjinei_tuichuyunji")
                    finish()
                }
            }
        }
        mBinding.panel.rvDevices.layoutManager = LinearLayoutManager(this)
        mBinding.panel.rvDevices.adapter = selectDeviceAdapter
        // The authorization check applies only when the user may not edit authorized devices, and
        // then blocks authType "1". Expired devices (remainingDuration 0) are always blocked. The
        // stream is not switched here; the getConnectConfigLiveData observer does that once the
        // config arrives.
        selectDeviceAdapter.setOnItemClickListener { adapter, view, position ->
            if (!UserManager.instance.user.isCanEditAuthorizedDevice) {
                val item = selectDeviceAdapter.getItem(position)
                //是否为授权设备，1为授权设备
                if ("1" == item?.authType) {
                    //终端用户设置为不能进行编辑授权设备的云机时
                    ToastUtils.show(getString(R.string.str_authorize_tips))
                    return@setOnItemClickListener
                }
            }
            val item = selectDeviceAdapter.getItem(position)
            item?.let {
                //设备过期，toast提示
                if (item.remainingDuration == 0L) {
                    ToastUtils.show(getString(R.string.cloud_phone_expired))
                    return@setOnItemClickListener
                }
            }
            // Every row is unchecked first, so only the tapped row ends up checked.
            for (item in selectDeviceAdapter.data) {
                item.isChecked = false
            }
            selectDeviceAdapter.data[position].isChecked = true
            selectDeviceAdapter.notifyDataSetChanged()
            selectedItem = selectDeviceAdapter.getItem(position)
            viewModel.getConnectConfig(selectedItem?.code)
            mBinding.flLeftLayout.visibility = View.GONE

            showDeviceInfo(selectedItem)
        }
        viewModel.allGroupAndProduct()

        // Finds the current device by id and, unless it is already at index 0, moves one row up
        // under the same authorization and expiry checks. For example, a device at index 3 moves
        // the selection to index 2 and requests its config.
        mBinding.tvPrevious.setOnClickListener {
            selectedItem?.id?.let { selectedId ->
                for (i in selectDeviceAdapter.data.indices) {
                    if (selectDeviceAdapter.data[i].id == selectedId && i != 0) {
                        if (!UserManager.instance.user.isCanEditAuthorizedDevice) {
                            val item = selectDeviceAdapter.getItem(i - 1)
                            //是否为授权设备，1为授权设备
                            if ("1" == item?.authType) {
                                //终端用户设置为不能进行编辑授权设备的云机时
                                ToastUtils.show(getString(R.string.str_authorize_tips))
                                return@setOnClickListener
                            }
                        }
                        val item = selectDeviceAdapter.getItem(i - 1)
                        item?.let {
                            //设备过期，toast提示
                            if (item.remainingDuration == 0L) {
                                ToastUtils.show(getString(R.string.cloud_phone_expired))
                                return@setOnClickListener
                            }
                        }
                        selectDeviceAdapter.data[i].isChecked = false
                        selectDeviceAdapter.data[i - 1].isChecked = true
                        selectDeviceAdapter.notifyDataSetChanged()
                        selectedItem = selectDeviceAdapter.getItem(i - 1)
                        viewModel.getConnectConfig(selectedItem?.code)
                        showDeviceInfo(selectedItem)
                    }
                }
            }
        }
        // Mirror of the previous button. It moves to i + 1 unless the device is the last row. For
        // example, in a 5-row list a device at index 4 does not move.
        mBinding.tvNext.setOnClickListener {
            selectedItem?.id?.let { selectedId ->
                for (i in selectDeviceAdapter.data.indices) {
                    if (selectDeviceAdapter.data[i].id == selectedId && i < selectDeviceAdapter.data.size - 1) {
                        if (!UserManager.instance.user.isCanEditAuthorizedDevice) {
                            val item = selectDeviceAdapter.getItem(i + 1)
                            //是否为授权设备，1为授权设备
                            if ("1" == item?.authType) {
                                //终端用户设置为不能进行编辑授权设备的云机时
                                ToastUtils.show(getString(R.string.str_authorize_tips))
                                return@setOnClickListener
                            }
                        }
                        val item = selectDeviceAdapter.getItem(i + 1)
                        item?.let {
                            //设备过期，toast提示
                            if (item.remainingDuration == 0L) {
                                ToastUtils.show(getString(R.string.cloud_phone_expired))
                                return@setOnClickListener
                            }
                        }
                        selectDeviceAdapter.data[i].isChecked = false
                        selectDeviceAdapter.data[i + 1].isChecked = true
                        selectDeviceAdapter.notifyDataSetChanged()
                        selectedItem = selectDeviceAdapter.getItem(i + 1)
                        showDeviceInfo(selectedItem)
                        viewModel.getConnectConfig(selectedItem?.code)
                    }
                }
            }
        }

        mBinding.tvTask.setOnClickListener {
            // Task, home and back are sent to the cloud phone as commands and are not handled
            // locally.
            webrtcClient?.sendCommand(CommandCode.TASK)
        }
        mBinding.tvHome.setOnClickListener {
            webrtcClient?.sendCommand(CommandCode.HOME)
        }
        mBinding.tvBack.setOnClickListener {
            webrtcClient?.sendCommand(CommandCode.BACK)
        }
        mBinding.panel.tvVolumeUp.setOnClickListener {
            webrtcClient?.sendCommand(CommandCode.VOICE_ADD)
        }

        mBinding.panel.tvVolumeDown.setOnClickListener {
            webrtcClient?.sendCommand(CommandCode.VOICE_DOWN)
        }



        // A checked switch sends DISABLE and an unchecked one sends ENABLE.
        mBinding.panel.switchIme.setOnCheckedChangeListener { v, isChecked ->
            if (isChecked){
                webrtcClient?.switchImeiMode(ActionImeInputValue.DISABLE)
            }else{
                webrtcClient?.switchImeiMode(ActionImeInputValue.ENABLE)
            }
        }
        // connectWithHostTurn launches on Dispatchers.Main, which dispatches rather than running
        // inline, so webrtcClient is still null when initView returns. Without this delay the call
        // would be a no-op.
        Handler(Looper.getMainLooper()).postDelayed({
            webrtcClient?.switchImeiMode(ActionImeInputValue.DISABLE)
        }, 1500L)
        // The listener is registered on the application-context clipboard service, and onDestroy
        // removes it through releaseClipboardListener.
        val clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager = clipboard
        clipboard.addPrimaryClipChangedListener(clipChangedListener)


        // Refresh restarts at page 1, so the observer clears the list. Load-more bumps the page so
        // results are appended. Both reuse groupFilterId.
        mBinding.panel.refreshLayout.setOnRefreshListener {
            pageNumber = 1 // 刷新时重置页码
            viewModel.pageList(pageNumber, pageSize, groupFilterId, null)
        }
        mBinding.panel.refreshLayout.setOnLoadMoreListener {
            pageNumber++ // 加载更多时页码+1
            viewModel.pageList(pageNumber, pageSize, groupFilterId, null)
        }

        // First expiry check, one minute after the screen is set up.
        handler.postDelayed(expiryCheckRunnable, TIME_REFRESH)
    }

    /**
     * 创建并初始化ViewModel
     */
    override fun provideViewModel(mViewModelProvider: ViewModelProvider): HomeViewModel {
        return mViewModelProvider[HomeViewModel::class.java]
    }


    /**
     * Opts this screen into the base class's event bus handling. postEvent below reacts to
     * restart_reset_list.
     */
    override fun eventBusEnable(): Boolean {
        return true
    }


    /**
     * 设置状态栏和全屏
     */
    private fun applyFullScreen() {
        ViewTools.setStatusAndNavBar(this)
        ViewTools.setFullScreen(this)
    }

    override fun observeViewModel() {
        viewModel.let {
            // A synthetic all-devices group (id "-1", selected) is put at index 0, then the first
            // unfiltered page is requested. addData appends, so each emission adds groups to those
            // already in the adapter.
            it.allGroupAndProductLiveData.observe(this, Observer { data ->
                if (data == null) {
                    return@Observer
                }
                val allDeviceGroup = createAllDeviceGroup()
                data.add(0, allDeviceGroup)
                groupAdapter.addData(data)
                applyGroupFilter(allDeviceGroup)
            })
            // 设备列表刷新数据
            it.pageListLiveData.observe(
                this
            ) { data: HomeListData? ->
                if (data == null) {
                    return@observe
                }
                val realData = data.data ?: emptyList()
                mBinding.panel.refreshLayout.let { refreshLayout ->
                    val adapter = selectDeviceAdapter
                    // The current device is marked before the rows are added, so it shows checked
                    // even on later pages.
                    markSelectedItem(realData)
                    if (pageNumber == 1) {
                        adapter.data.clear()
                    }
                    adapter.addData(realData)
                    //设置是否可以加载更多
                    refreshLayout.setNoMoreData(realData.size < pageSize)

                    finishRefreshing(refreshLayout)
                }
            }

            // Result of the getExpired request made by refreshExpiry.
            it.pageLiveData.observe(this) {
                it?.let {
                    val list = it.data ?: emptyList()
                    if (list.isNotEmpty()) {
                        // Only the first returned item is read. A remainingDuration of 0 or an
                        // empty list both count as expired: the home list is told to refresh
                        // through EventBus, the main screen is opened and this screen finishes.
                        if (list[0].remainingDuration == 0L) {
                            DialogHelper.get().showAlert(
                                this@CastScreenActivity,
                                getString(R.string.warm_hint),
                                getString(R.string.cloud_phone_expired)
                            ) {
                                EventBus.getDefault().post(BaseEventBus("refresh_home_list"))
                                ARouter.getInstance().build("/app/ui/MainActivity").navigation()
                                finish()
                            }
                        } else {
                            //一分钟计时，检测正在使用的设备是否过期
                            handler.postDelayed(expiryCheckRunnable, TIME_REFRESH)
                        }
                    } else {
                        DialogHelper.get().showAlert(
                            this@CastScreenActivity,
                            getString(R.string.warm_hint),
                            getString(R.string.cloud_phone_expired)
                        ) {
                            EventBus.getDefault().post(BaseEventBus("refresh_home_list"))
                            ARouter.getInstance().build("/app/ui/MainActivity").navigation()
                            finish()
                        }
                    }
                }
            }
            // 收集连接配置
            it.getConnectConfigLiveData.observe(this, Observer { data ->
                data?.let {
                    // A config is applied only while a device is selected. The loading overlay
                    // shown here is hidden when the FIRST_FRAME state arrives.
                    val apply = if (selectedItem != null) {
                        showLoading(getString(R.string.loading_in_progress))
                        true
                    } else {
                        false
                    }
                    if (apply) {
                        // If the signal server is unchanged, only the room id is passed. Otherwise
                        // the token, server and first hostTurn entry are passed as well.
                        if (signalServerUrl == data.signalServerUrl) {
                            webrtcClient?.switchTo(data.roomId)
                        } else {
                            webrtcClient?.switchTo(
                                data.roomId,
                                data.token,
                                data.signalServerUrl,
                                data.hostTurn[0]
                            )
                        }
                        // Recorded after every applied switch, so the next config is compared
                        // against the server now in use, and a reconnect joins this device.
                        signalServerUrl = data.signalServerUrl
                        connectConfig = data
                    }
                }
            })
            // 重启云机
            it.restartContainerData.observe(this, Observer { data ->
                data?.let {
                    // Only the first result is read. An empty result and an unsuccessful one both
                    // show the failure toast.
                    val deviceBean = data.firstOrNull()
                    if (deviceBean == null) {
                        ToastUtils.show(getString(R.string.str_operate_fail))
                        return@Observer
                    }

                    if (deviceBean.success) {
                        // The event carries status 1 for this device, which postEvent treats as
                        // stopping the stream and showing the restarting text.
                        EventBus.getDefault().post(buildRestartEvent(deviceBean))
                    } else {
                        ToastUtils.show(getString(R.string.str_operate_fail))
                    }
                }
            })

        }
    }


    /**
     * Wraps one HomeListItem with deviceRunningStatus 1, and its code taken from the result's
     * deviceId, in a restart_reset_list event.
     */
    private fun buildRestartEvent(deviceBean: BatchRestartResetResult.DeviceBean): BaseEventBus {
        val homeListItem = HomeListItem().apply {
            deviceRunningStatus = 1
            code = deviceBean.deviceId
        }
        val value: MutableList<HomeListItem> = mutableListOf(homeListItem)
        return BaseEventBus("restart_reset_list", value)
    }

    /**
     * item must not be null; a null value throws here. An empty nickName falls back to
     * name for both labels.
     */
    private fun showDeviceInfo(item: HomeListItem?) {
        mBinding.panel.tvDeviceName.text =
            if (TextUtils.isEmpty(item!!.nickName)) item.name else item.nickName
        mBinding.panel.tvDeviceId.text = item.id
        mBinding.panel.tvDeviceGroup.text = item.groupName
        Glide.with(this).load(item.spuImsg).into(mBinding.ivDevice)
        mBinding.tvDeviceName.text =
            if (TextUtils.isEmpty(item.nickName)) item.name else item.nickName
    }

    /**
     * Ends whichever indicator is active, so one observer serves both refresh and load-more.
     */
    private fun finishRefreshing(refreshLayout: SmartRefreshLayout) {
        if (refreshLayout.isRefreshing) {
            refreshLayout.finishRefresh()
        }
        if (refreshLayout.isLoading) {
            refreshLayout.finishLoadMore()
        }
    }

    /**
     * With no device, shows a data error and does not connect. Otherwise the loading text comes
     * from the device's running status, and any existing client is released before a new one is
     * built, so only one stream is held. Listeners are attached before connect so early states are
     * not missed, and clarity 1 matches the initial label.
     */
    private fun connectWebrtc(homeListItem: HomeListItem?, connectConfigBean: ConnectConfigBean, url: String?) {
         if (homeListItem == null) {
             ToastUtils.show(getString(R.string.data_error))
             return
         }
         val deviceRunningStatusText = DeviceStatusHelper.text(context, homeListItem.deviceRunningStatus)
         showLoading(deviceRunningStatusText)
        // 使用新地址初始化WebrtcClient
        webrtcClient?.release()
        webrtcClient = null
        webrtcClient = WebrtcClient.Builder(applicationContext)
            .signalServerUrl(connectConfigBean.signalServerUrl)
            .roomId(connectConfigBean.roomId)
            .token(connectConfigBean.token)
            .identityType(IdentityType.Android)
            .turnServerUrl(url)
            .lifecycleOwner(this)
            .build()
        webrtcClient?.setStateListener(this@CastScreenActivity)
        webrtcClient?.setReportListener(this@CastScreenActivity)
        webrtcClient?.connect(mBinding.flVideoContainer)
        webrtcClient?.switchClarity(1)
    }


    /**
     * Builds the client from the coroutine scope, using the first hostTurn entry as the TURN
     * server.
     */
    private fun connectWithHostTurn(homeItem: HomeListItem, connectBean: ConnectConfigBean) {
        coroutineScope.launch {
            connectWebrtc(homeItem, connectBean, connectBean.hostTurn[0])
        }
    }

    /**
     * With no selected device, the list is left as is. Otherwise exactly the items whose id
     * matches are checked and all others are unchecked.
     */
    private fun markSelectedItem(list: List<HomeListItem>) {
        val target = selectedItem?.id ?: return
        list.forEach { it.isChecked = it.id == target }
    }

    /**
     * Always restarts at page 1. For example, id "-1" gives a null filter, an unfiltered request
     * and the all-devices label. Id "0" also leaves groupFilterId null, yet this first request
     * passes "0" and shows the group's name. Any other id is used as the filter. A null group
     * throws at the !!.
     */
    private fun applyGroupFilter(groupItem: GroupItem?) {
        pageNumber = 1
        groupFilterId = groupItem?.id
        if (groupFilterId == "0" || groupFilterId == "-1") {
            groupFilterId = null
        }
        if (groupItem!!.id != "-1") {
            viewModel.pageList(pageNumber, pageSize, groupItem.id, null)
            mBinding.panel.tvGroup.text = groupItem.name
        } else {
            viewModel.pageList(pageNumber, pageSize, null, null)
            mBinding.panel.tvGroup.text = getString(R.string.all_device)
        }

    }

    /**
     * If more than 2000 ms have passed since the recorded press, it records this press and shows a
     * hint. A second press within that window finishes the screen. super is never called, hence
     * the suppression.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis()
            Toast.makeText(
                this,
                resources.getString(R.string.tip_press_again_cloud_app),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            finish()
        }

    }

    /**
     * Pending reconnect and expiry runnables are removed so neither fires after the screen is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        webrtcClient?.release()
        webrtcClient = null
        handler.removeCallbacks(connectRunnable)
        handler.removeCallbacks(expiryCheckRunnable)
        releaseClipboardListener()
    }

    /**
     * Hardware volume keys are forwarded to the cloud phone. Returning true consumes them, so the
     * local volume does not change.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                webrtcClient?.sendCommand(CommandCode.VOICE_ADD)
                return true
            }

            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                webrtcClient?.sendCommand(CommandCode.VOICE_DOWN)
                return true
            }

            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // 1.5 s after each resume, the local clipboard text is read and sent to the cloud phone.
        Handler(Looper.getMainLooper()).postDelayed({
            startClipboardSync()
        }, 1500L)
        applyFullScreen()
    }

    /**
     * Reset to 1 when the stream reports clarity level 4, and incremented on every other level.
     */
    private var clarityCounter = 1

    override fun onStateChanged(state: PullMonitorState) {
        when (state) {
            is PullMonitorState.OnSocketStateChanged -> {
            }
            is PullMonitorState.OnWebRTCStateChanged -> {
                // WebRTC状态变化
                handleStreamState(state.rtcState)
            }
            is PullMonitorState.OnIceStateChanged -> {
            }
            is PullMonitorState.OnConnectionChange -> {
            }
            is PullMonitorState.ConnectSuccess -> {
                // 连接成功
            }
            is PullMonitorState.Failure -> {
                // On failure, the loading overlay stays up showing the error message, and a toast
                // adds the error code.
                showLoading(state.errorMessage)
                // 连接失败
                val errorCode = state.code.code
                val errorMessage = state.errorMessage
                Toast.makeText(this, "错误: $errorCode $errorMessage", Toast.LENGTH_SHORT).show()
            }

            is PullMonitorState.CameraFail -> {
                Toast.makeText(this, "摄像头: ${state.message}", Toast.LENGTH_SHORT).show()
            }

            is PullMonitorState.CurrentClarity -> {
                if (state.level == 4) {
                    clarityCounter = 1
                } else {
                    clarityCounter++
                }
            }

            is PullMonitorState.Reconnect -> {
                // wasEverConnected is a nullable Boolean: true, false and null each select their
                // own message before a reconnect is requested.
                val reconnectMessage = when (state.wasEverConnected) {
                    true -> "连接已断开"
                    false -> "连接失败，请检查网络后重试"
                    null -> "连接异常"
                }
                showLoading(reconnectMessage)
                Toast.makeText(
                    this,
                    "$reconnectMessage ==== ${state.wasEverConnected}",
                    Toast.LENGTH_SHORT
                ).show()
                webrtcClient?.reconnect()
            }

            is PullMonitorState.CloudClipData -> {
                // Text copied on the cloud phone is written to the local clipboard on the UI
                // thread.
                runOnUiThread {
                    clipboardManager?.setPrimaryClip(ClipData.newPlainText("hb_cloud_phone", state.data))
                }
            }

            is PullMonitorState.ImeiStatus -> {
                Log.e("castlog","键盘"+state.imeiMode)
            }

            else -> {
                // 其他状态
            }
        }
    }

    /**
     * Reports are handled on the main dispatcher. Values are scaled by 1000. For example, an rtt
     * of 0.045 shows "45 ms", and a loss_rate of 0.0012 shows "1.20".
     */
    override fun onWebRTCReport(report: WebRTCReport) {
        coroutineScope.launch {
            when (report) {
                is WebRTCReport.OnCandidateTypeReport -> {
                  Log.e("castlog", "当前连接方式: ${report.candidateType.description}")
                }

                is WebRTCReport.OnNetTypeReport -> {
                    when (report.key) {
                        "loss_rate" -> {
                            showPacketLoss(String.format("%.2f", report.value.toString().toDouble() * 1000))
                        }

                        "rtt" -> {
                            showLatency("${(report.value.toString().toDouble() * 1000).toInt()} ms")
                        }

                        "jitter" -> {
                            showJitter(String.format("%.2f", report.value.toString().toDouble() * 1000))
                        }
                    }
                }
            }
        }
    }

    /**
     * Kept as one instance so that the same object can be removed in releaseClipboardListener.
     */
    private val clipChangedListener =
        android.content.ClipboardManager.OnPrimaryClipChangedListener { onClipboardChanged() }

    /**
     * Main-thread handler for the reconnect and expiry runnables, so onDestroy can cancel both.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    private val connectRunnable = Runnable {
        reconnectDevice()
    }

    private val expiryCheckRunnable = Runnable {
        refreshExpiry()
    }

    private fun releaseClipboardListener() {
        clipboardManager?.let { cm ->
            cm.removePrimaryClipChangedListener(clipChangedListener)
            clipboardManager = null
        }
    }

    /**
     * Passes the text to the client. Nothing is sent while no client exists.
     */
    private fun sendClipboardToCloud(text: String) {
        webrtcClient?.clipDataToCloud(text)
    }

    /**
     * For the current device, status 0 schedules a reconnect after 6 s, removing any pending one
     * first so repeated events do not stack. Status 1 releases the stream and shows the restarting
     * text. Items for other devices are ignored.
     */
    override fun postEvent(event: BaseEventBus) {
        super.postEvent(event)
        if (event.key == "restart_reset_list") {
            val list = event.value as MutableList<HomeListItem>
            for (item in list) {
                if (item.code == selectedItem?.code) {
                    if (item.deviceRunningStatus == 0) {
                        //重启云机，连接上一次使用的云机
                        handler.removeCallbacks(connectRunnable)
                        handler.postDelayed(connectRunnable, 6000L)
                        selectedItem?.deviceRunningStatus = item.deviceRunningStatus
                    } else if (item.deviceRunningStatus == 1) {
                        webrtcClient?.release()
                        webrtcClient = null
                        showLoading(getString(R.string.restarting_in_progress))
                    }
                }
            }
        }
    }

    /**
     * Id "-1" is the value applyGroupFilter recognizes as no filter.
     */
    private fun createAllDeviceGroup(): GroupItem {
        return GroupItem().apply {
            name = getString(R.string.all_device)
            id = "-1"
            select = true
        }
    }

    fun showJitter(text: String?) {
        runOnUiThread {
            mBinding.panel.tvJitter.setText(text)
        }
    }

    fun showPacketLoss(text: String?) {
        runOnUiThread {
            mBinding.panel.tvPacketLoss.setText(text)
        }
    }

    /**
     * The number is parsed back out of the text. For example, "150 ms" gives 150 and a yellow
     * icon. The bands are 100 or less green, 200 or less yellow, 300 or less orange, and red
     * above. Text that does not parse leaves latency null, so the !! throws and the catch falls
     * back to green.
     */
    private fun showLatency(text: String) {
        runOnUiThread {
            mBinding.panel.tvLatency.setText(text)
            mBinding.tvLatency.setText(text)
            val latency = text.replace(" ms", "").toIntOrNull()
            //根据延迟时间将对应延迟颜色
            try {
                when {
                    latency!! <= 100 -> mBinding.ivSignal.setColorFilter(resources.getColor(R.color.color_green))
                    latency <= 200 -> mBinding.ivSignal.setColorFilter(resources.getColor(R.color.color_yellow))
                    latency <= 300 -> mBinding.ivSignal.setColorFilter(resources.getColor(R.color.color_orange))
                    else -> mBinding.ivSignal.setColorFilter(resources.getColor(R.color.color_red))
                }
            } catch (e: Exception) {
                mBinding.ivSignal.setColorFilter(resources.getColor(R.color.color_green))
            }

        }

    }

    override fun getViewBinding(): ActivityCastScreenBinding {
        return ActivityCastScreenBinding.inflate(layoutInflater)
    }

    private fun toggleLeftLayout(v: View) {
        if (mBinding.flLeftLayout.visibility == View.VISIBLE) {
            mBinding.flLeftLayout.visibility = View.GONE
        } else {
            mBinding.flLeftLayout.visibility = View.VISIBLE
        }
    }

    private fun hideLeftLayout(v: View) {
        mBinding.flLeftLayout.visibility = View.GONE
    }

    /**
     * The click listener is set each time the dialog binds. A pick clears the device list at once,
     * checks only the chosen group, reloads through applyGroupFilter and closes the dialog.
     */
    private fun showChangeGroupDialog() {
        groupDialog = CustomDialog.build()
            .setCustomView(object : OnBindView<CustomDialog>(R.layout.dialog_cast_screen_select_group) {
                override fun onBind(dialog: CustomDialog, v: View) {
                    val controlRecyclerView: RecyclerView = v.findViewById(R.id.controlRecyclerView)
                    controlRecyclerView.layoutManager = LinearLayoutManager(this@CastScreenActivity)
                    controlRecyclerView.adapter = groupAdapter
                    groupAdapter.setOnItemClickListener { adapter, view, position ->
                        selectDeviceAdapter.data.clear()
                        selectDeviceAdapter.notifyDataSetChanged()
                        selectedGroup = groupAdapter.getItem(position)
                        for (i in groupAdapter.data.indices) {
                            groupAdapter.data[i].select = false
                        }
                        groupAdapter.data[position].select = true
                        groupAdapter.notifyDataSetChanged()
                        applyGroupFilter(selectedGroup)
                        dialog.dismiss()
                    }
                }

            })
        groupDialog?.setDialogLifecycleCallback(object : DialogLifecycleCallback<CustomDialog>() {})
        groupDialog?.setAlign(CustomDialog.ALIGN.TOP)
        groupDialog?.setMaskColor(Color.parseColor("#99000000"))
        groupDialog?.setAlignBaseViewGravity(mBinding.panel.llGroup, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        groupDialog?.show(this)
    }

    /**
     * Only FIRST_FRAME changes the UI: it hides the loading overlay left by connecting or
     * switching. The other states are only logged.
     */
    private fun handleStreamState(state: WebRTCStateType) {
        when (state) {
            WebRTCStateType.ENTER_ROOM -> {

            }

            WebRTCStateType.KICK_OUT -> {
                Log.e(logTag, "已被踢出房间")
            }

            WebRTCStateType.FIRST_FRAME -> {
                coroutineScope.launch {
                    hideLoading()
                }
            }

            WebRTCStateType.CLOUD_NOT_AVAILABLE -> {
                Log.e(logTag, "当前云机不可用")
            }

            WebRTCStateType.ROOM_UPPER_LIMIT -> {
                Log.e(logTag, "房间连接数已满")
            }
        }
    }

    private fun startClipboardSync() {
        ClipboardHelper.readText(this) { sendClipboardToCloud(it) }
    }

    /**
     * Only the text of the first clip item is sent. An empty clip or a missing client sends
     * nothing.
     */
    private fun onClipboardChanged() {
        val cm = clipboardManager ?: return
        val clip = cm.primaryClip
        clip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.text
            ?.let { text -> webrtcClient?.clipDataToCloud(text.toString()) }
    }

    /**
     * With no selected device, no request is made, so nothing re-arms the one-minute check.
     */
    private fun refreshExpiry() {
        selectedItem?.let {
            viewModel.getExpired(1, 20, it.code)
        }
    }

    /**
     * connectConfig is the config of the device last connected, set at launch and at each switch.
     */
    private fun reconnectDevice() {
        // The fields are read when the runnable fires, so a device switched during the 6 s delay
        // is the one reconnected.
        val item = selectedItem
        val config = connectConfig

        if (item != null && config != null) {
            applyFullScreen()
            connectWithHostTurn(item, config)
        }
    }

    /**
     * Positions 0, 1 and 2 map to clarity 1, 2 and 3, and both labels are updated. The success
     * toast is shown even when no client exists.
     */
    private fun showResolutionDialog() {
        resolutionDialog = CustomDialog.build()
            .setCustomView(object : OnBindView<CustomDialog>(R.layout.dialog_cast_screen_select_resolution) {
                override fun onBind(dialog: CustomDialog?, v: View) {
                    val castScreenResolutionRecyclerView: RecyclerView =
                        v.findViewById(R.id.controlRecyclerView)

                    val resolutionAdapter = CastScreenResolutionAdapter()
                    castScreenResolutionRecyclerView.layoutManager = LinearLayoutManager(this@CastScreenActivity)
                    castScreenResolutionRecyclerView.adapter = resolutionAdapter
                    resolutionAdapter.addData("流畅")
                    resolutionAdapter.addData("标清")
                    resolutionAdapter.addData("高清")
                    resolutionAdapter.notifyDataSetChanged()
                    resolutionAdapter.setOnItemClickListener { adapter, view, position ->
                        MobclickAgent.onEvent(this@CastScreenActivity, "yunjinei_qingxidu")
                        when (position) {
                            0 -> {
                                webrtcClient?.switchClarity(1)
                                mBinding.panel.tvClarity.text = "流畅"
                                mBinding.tvClarity.text = "流畅"
                            }

                            1 -> {
                                webrtcClient?.switchClarity(2)
                                mBinding.panel.tvClarity.text = "标清"
                                mBinding.tvClarity.text = "标清"
                            }

                            2 -> {
                                webrtcClient?.switchClarity(3)
                                mBinding.panel.tvClarity.text = "高清"
                                mBinding.tvClarity.text = "高清"
                            }
                        }
                        ToastUtils.show("清晰度切换成功")
                        dialog?.dismiss()
                    }
                }
            })
        resolutionDialog?.setDialogLifecycleCallback(object : DialogLifecycleCallback<CustomDialog>() {})
        resolutionDialog?.setAlign(CustomDialog.ALIGN.RIGHT_TOP)
        resolutionDialog?.setMaskColor(Color.parseColor("#99000000"))
        resolutionDialog?.setAlignBaseViewGravity(mBinding.tvClarity, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        resolutionDialog?.show(this)
    }


    /**
     * Posted to the UI thread because stream callbacks may arrive off it.
     */
    private fun hideLoading() {
        runOnUiThread {
            mBinding.llLoading.visibility = View.GONE
        }
    }

    /**
     * Sets the text before showing the overlay, so it never appears with stale text.
     */
    private fun showLoading(text: String) {
        runOnUiThread {
            mBinding.tvLoading.text = text
            mBinding.llLoading.visibility = View.VISIBLE
        }
    }


}
