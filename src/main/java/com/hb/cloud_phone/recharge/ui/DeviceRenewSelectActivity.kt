/*
 * Lets the user pick cloud phones from a paged, filterable list, either to renew one device or to
 * run a batch action chosen by the "authType" intent extra, and then hands the choice to the next
 * step. The membership-type and system pop-ups, the search box and the sort pop-up all lead to
 * reloadList, which resets paging and asks RechargeViewModel for a page. Load-more sends the same
 * filters with the helper's current page. Results come back through observeViewModel, which
 * re-checks devices remembered in DeviceSelectionCache and refreshes the selection counter.
 * Confirm either fetches packages for a renewal, or stores the checked devices in
 * SelectedDeviceStore and DeviceSelectionCache and then dispatches by authType.
 */
package com.hb.cloud_phone.recharge.ui

import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SizeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.hb.cloud_phone.R
import com.hb.cloud_phone.app.BaseMVVMActivity
import com.hb.cloud_phone.databinding.ActivityDevcieRenewSelectBinding
import com.hb.cloud_phone.dialog.popup.DeviceSortPopup
import com.hb.cloud_phone.recharge.adapter.DeviceRenewAdapter
import com.hb.cloud_phone.recharge.adapter.RenewSystemAdapter
import com.hb.cloud_phone.recharge.adapter.RenewVipAdapter
import com.hb.cloud_phone.recharge.viewmodel.RechargeViewModel
import com.hb.cloud_phone.utils.DeviceSelectionCache
import com.hb.cloud_phone.utils.KeyboardUtil
import com.hb.cloud_phone.utils.RechargeSpuStore
import com.hb.cloud_phone.utils.SelectedDeviceStore
import com.hb.common.bean.BatchRestartResetResult
import com.hb.common.bean.HomeListItem
import com.hb.common.bean.RechargeBean
import com.hb.common.bean.RechargeItem
import com.hb.common.event.BaseEventBus
import com.hb.common.util.ListAdapterHelper
import com.hb.common.util.MMKVUtil
import com.hb.common.util.RecyclerViewEmptyViewUtil
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.kongzue.dialogx.dialogs.CustomDialog
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.kongzue.dialogx.interfaces.OnBindView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupPosition
import com.umeng.analytics.MobclickAgent
import com.chad.library.adapter.base.listener.OnItemClickListener
import dialog.DialogHelper
import org.greenrobot.eventbus.EventBus
import toast.ToastUtils

/**
 *续费选择设备的列表界面
 */
@Route(path = "/home/ui/SelectedDeviceRenewActivity")
class DeviceRenewSelectActivity : BaseMVVMActivity<ActivityDevcieRenewSelectBinding, RechargeViewModel>() {

    /**
     * Holds whichever pop-up was built last, because showVipTypeDialog and showDeviceSysDialog
     * both overwrite it.
     */
    private var dialog : CustomDialog? = null

    /**
     * Lists the membership types, including the synthetic "all" row that initView inserts at index
     * 0.
     */
    private var vipAdapter : RenewVipAdapter? = null
    /**
     * Lists the system categories of the membership type picked last; it stays empty until a type
     * is picked.
     */
    private var systemAdapter : RenewSystemAdapter? = null
    /**
     * Stored package data plus the synthetic "all" row; it becomes vipAdapter's data.
     */
    private var rechargeBeans : MutableList<RechargeBean>? = null


    /**
     * Current membership-type filter. A bean whose id is "-1" means no filter, and it is sent to
     * pageList as null.
     */
    private var selectedRechargeBean : RechargeBean? = null
    /**
     * Rebuilt each time a membership type is picked; index 0 is always the synthetic "-1" row.
     */
    private var categoryList : MutableList<RechargeItem>? = null
    /**
     * Current system filter. It is null until a membership type is picked, and then it starts as
     * the "-1" row.
     */
    var selectedCategory : RechargeItem? = null

    /**
     * Rows requested per call, used by both reloadList and requestDeviceList.
     */
    private val pageSize = 50
    private var deviceAdapter : DeviceRenewAdapter? = null
    /**
     * Owns the paging counter and the refresh layout; page() supplies the request page and lets
     * the observer detect the first page.
     */
    private var listHelper : ListAdapterHelper<HomeListItem>? = null


    /**
     * Read from the intent in initView. 0 allows one device only; 1 and 2 add per-device
     * authorization checks; 4 to 10 are multi-select batch actions dispatched by the confirm
     * button.
     */
    private var authType = 0// 0 是续费，其他值对应不同的设备操作
    /**
     * Devices picked on an earlier visit, loaded only when authType is not 0; incoming rows with a
     * matching id start out checked.
     */
    private var selectedDevices : List<HomeListItem>? = null
    var emptyView: View? = null //列表的空白布局

    /**
     * Read from storage under "device_sort" at start, and replaced when the sort pop-up reports a
     * different choice.
     */
    private var sortKey : String? = null

    /**
     * Wires every control, reads authType before anything depends on it, seeds the type list with
     * an "all" row, and ends by loading the first page.
     */
    override fun initView() {
        sortKey = MMKVUtil.getString("device_sort", null);

        emptyView = RecyclerViewEmptyViewUtil.getEmptyView(this, resources.getString(R.string.no_cloud_mobile_tip))
        mBinding.tvSelectAll.setOnClickListener {
            // The button's own label holds the toggle state. While it reads select-all, tapping
            // checks rows; otherwise tapping unchecks every loaded row, including rows the filter
            // above skips.
            if (mBinding.tvSelectAll.text == getString(R.string.select_all)){
                // Marks every loaded row that a tap would take: never a frozen one, and for
                // authorization only the rows that pass its checks.
                deviceAdapter?.data?.filter { it.freezeStatus != "1" && (authType != 1 && authType != 2 ||
                        it.remainingDuration >= 86400L && !TextUtils.isEmpty(it.authType) && it.authType != "1" && it.authType != "2") }
                    ?.map { it.isChecked = true }
                mBinding.tvSelectAll.text = getString(R.string.cancel_select_all)
            }else{
                deviceAdapter?.data?.map{it.isChecked = false}
                mBinding.tvSelectAll.text = getString(R.string.select_all)
            }
            deviceAdapter?.notifyDataSetChanged()
            // Counts checked rows among loaded pages only. For example, with 50 rows loaded and 3
            // frozen, select-all gives 47.
            mBinding.tvSelectedCount.text = getString(R.string.have_selected_mobile, deviceAdapter?.data?.count { it.isChecked }.toString())
        }

        // Asks the view model for the package list with argument 1, the same call confirm makes
        // when no devices are loaded.
        emptyView!!.setOnClickListener {
            viewModel.goodsSpuList(1)
        }

        authType = intent.getIntExtra("authType", 0)

        // Renewal picks exactly one device, so the select-all button and the counter are hidden.
        if (authType == 0){
            mBinding.tvSelectAll.visibility = View.GONE
            mBinding.tvSelectedCount.visibility = View.GONE
        }else{
            mBinding.tvSelectedCount.visibility = View.VISIBLE
            mBinding.tvSelectAll.visibility = View.VISIBLE
        }

        if (authType == 0){// 续费进来的 ，标题显示请选择续费设备对象
            mBinding.titleBar.setTitle(getString(R.string.selected_renew_device))
        }else{
            // Picks from an earlier visit, read back so the page observer can re-check them.
            selectedDevices = DeviceSelectionCache.getInstance().getSelectedDevices()
            mBinding.titleBar.setTitle(getString(R.string.select_device))
        }

        rechargeBeans = mutableListOf()
        categoryList = mutableListOf()
        // Copies the stored package list into a fresh list. When getSpuData returns null, only the
        // "all" row added below ends up in it.
        if (RechargeSpuStore.getInstance().getSpuData(this) != null){
            rechargeBeans!!.addAll(RechargeSpuStore.getInstance().getSpuData(this)!!)
        }

        vipAdapter = RenewVipAdapter()
        systemAdapter = RenewSystemAdapter()

        //手机列表绑定数据
        deviceAdapter = DeviceRenewAdapter()
        mBinding.recyclerView.layoutManager = LinearLayoutManager(this)
        mBinding.recyclerView.adapter = deviceAdapter

        // Load-more calls requestDeviceList, which keeps the helper's page, while pull-to-refresh
        // calls refresh.
        listHelper = ListAdapterHelper(this, deviceAdapter, mBinding.refreshLayout)
        listHelper!!.setOnLoadMoreListener { requestDeviceList() }
        listHelper?.setOnRefreshListener { refresh() }

        deviceAdapter!!.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // Frozen rows ("1") cannot be picked in any mode; the tap only shows a toast.
                if (deviceAdapter!!.data[position].freezeStatus == "1"){
                    ToastUtils.show(getString(R.string.str_freezeStatus_tips))
                    return
                }
                // 控制是否单选
                if (authType == 0){
                    // Renewal is single-choice: every row is cleared and then the tapped row is
                    // checked, so tapping the same row again keeps it checked.
                    deviceAdapter!!.data.indices.map {
                        deviceAdapter!!.data[it].isChecked = false
                    }
                    deviceAdapter!!.data[position].isChecked = true
                    deviceAdapter!!.notifyDataSetChanged()
                }else{
                    when (authType) {
                        // Batch modes toggle the tapped row with no per-device checks.
                        4, 5, 6, 7, 8, 9, 10 -> {
                            deviceAdapter!!.data[position].isChecked =
                                !deviceAdapter!!.data[position].isChecked
                            deviceAdapter!!.notifyItemChanged(position)
                        }
                        else -> {
                            val item = deviceAdapter!!.getItem(position)
                            // Authorization requires at least 86400 seconds remaining; for
                            // example, a device with 3600 seconds left is refused with a toast. A
                            // row with an empty authType is ignored without a toast. Other
                            // authType values, such as 3, toggle without these checks.
                            if (authType == 1 || authType == 2){
                                if (item.remainingDuration < 86400L) {//小于一天的时长，提示不能进行授权操作
                                    ToastUtils.show(getString(R.string.less_than_one_day_not_authorize))
                                    return
                                }

                                if (TextUtils.isEmpty(item.authType)) {
                                    return
                                }

                                if (item.authType == "1") { //授权后不可再进行授权
                                    ToastUtils.show(getString(R.string.have_authorized_device_not_authorize))
                                    return
                                }

                                if (item.authType == "2") { //已被授权设备 不可再进行授权
                                    ToastUtils.show(getString(R.string.authorized_device_not_authorize))
                                    return
                                }
                            }
                            deviceAdapter!!.data[position].isChecked = !deviceAdapter!!.data[position].isChecked
                            deviceAdapter!!.notifyItemChanged(position)
                        }
                    }
                }

                // Early returns above skip this, which is harmless because nothing changed.
                updateSelectAllState()
            }
        })

        //显示全部机型
        if (rechargeBeans != null){
            // Synthetic "all types" row with id "-1". It starts selected, so the first load has no
            // type filter.
            val bean = RechargeBean()
            bean.id = "-1"
            bean.name = getString(R.string.all_type)
            bean.isSelect = true
            selectedRechargeBean = bean
            rechargeBeans!!.add(0, bean)
            vipAdapter!!.setList(rechargeBeans!!)
        }

        mBinding.vipTypeSelector.setOnClickListener {
            showVipTypeDialog()
        }

        mBinding.systemSelector.setOnClickListener {
            //展示出全部系统
            val bean = getSelectedVipType(vipAdapter!!.data)
            // Categories come from the chosen membership type, so the system pop-up opens only
            // after a real type (id not "-1") is picked.
            if (bean != null && bean.id != "-1"){
                showDeviceSysDialog()
            }else{
                ToastUtils.show(getString(R.string.first_select_vip_type_please))
            }
        }

        mBinding.etSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when(actionId){
                    // Any of these IME actions reloads from page one with the trimmed search text
                    // and hides the keyboard. Other actions return false so the default handling
                    // runs.
                    EditorInfo.IME_ACTION_UNSPECIFIED,
                    EditorInfo.IME_ACTION_GO,
                    EditorInfo.IME_ACTION_SEARCH,
                    EditorInfo.IME_ACTION_SEND,
                    EditorInfo.IME_ACTION_NEXT,
                    EditorInfo.IME_ACTION_DONE,
                    EditorInfo.IME_ACTION_PREVIOUS->{
                        reloadList()
                        KeyboardUtil.hideKeyboard(this@DeviceRenewSelectActivity)
                        return true
                    }
                    else-> return false
                }
            }
        })

        mBinding.tvConfirm.setOnClickListener {
            // With no rows loaded, confirm asks for packages instead, matching the purchase label
            // the observer sets when the first page is empty.
            if (deviceAdapter!!.data.size < 1){
                viewModel.goodsSpuList(1)
                return@setOnClickListener
            }
            if (authType == 0){

                // Only the first checked device matters for renewal. The
                // recordGoodsSpuListLiveData observer looks that device up again to match its
                // package.
                val item = getFirstCheckedDevice(deviceAdapter!!.data)
                if (item != null){
                    viewModel.goodsSpuList(2)
                }else{
                    ToastUtils.show(getString(R.string.select_device_please))
                    return@setOnClickListener
                }
            }else{

                val item = getCheckedItems(deviceAdapter!!.data)
                if (item.size < 1){
                    ToastUtils.show(getString(R.string.select_device_please))
                    return@setOnClickListener
                }else{
                    // The checked devices are saved to SelectedDeviceStore and then cached in
                    // DeviceSelectionCache before the screen acts on them.
                    SelectedDeviceStore.getInstance().saveSelectedDevices(this, getCheckedItems(deviceAdapter!!.data))
                }

                // 4 重启 5 恢复出厂设置
                DeviceSelectionCache.getInstance().setSelectedDevices(item)

                // 1 and 2 post an event and close; 4 and 5 ask for confirmation first; 6 uploads
                // at once; 7, 8 and 9 open their screens; 10 returns a result code.
                when(authType){
                    1, 2 -> {
                        EventBus.getDefault().post(BaseEventBus("author_select_device"))
                        finish()
                    }
                    4 -> {
                        DialogHelper.get().showConfirm(this, getString(R.string.warm_hint), getString(R.string.restart_hint)) {
                            // The restart request sends device codes, not row ids.
                            val ids = arrayListOf<String>()
                            item.map {
                                ids.add(it.code)
                            }
                            viewModel.restartCloudMobile(ids)
                        }
                    }
                    5 -> {
                        DialogHelper.get().showConfirm(this, getString(R.string.warm_hint), getString(R.string.reset_hint)) {
                            val ids = arrayListOf<String>()
                            item.map {
                                ids.add(it.code)
                            }
                            viewModel.resetCloudMobile(ids)
                        }
                    }

                    6 -> {//文件上传
                        val md5= intent.getStringExtra("md5")

                        val ids = arrayListOf<String>()
                        item.map {
                            ids.add(it.code)
                        }
                        // The file name, md5 and isApk flag come from the launching intent;
                        // getStringExtra gives null for a missing extra. onUploadResult handles
                        // the reply.
                        viewModel.uploadContainerFile(ids, intent.getStringExtra("fileName"), md5, intent.getBooleanExtra("isApk", false), null)
                    }

                    7 -> {//定时启动和重启
                        ARouter.getInstance().build("/home/ui/ScheduledRestartSettingActivity").navigation()
                    }
                    8 -> {//更改机型
                        ARouter.getInstance().build("/home/ui/ReplaceModelActivity").navigation()
                    }
                    9 ->{//一键新机
                        // At most three devices are allowed; with four checked, a toast is shown
                        // and the screen stays open.
                        if (getCheckedItems(deviceAdapter!!.data).size > 3){
                            ToastUtils.show("批量一键新机最多支持3台设备")
                            return@setOnClickListener
                        }
                        ARouter.getInstance().build("/home/ui/OneKeyNewPhoneActivity").navigation()
                    }
                    10 -> {//云机设置
                        // Hands result code 10000 back to the caller, which then reads the cached
                        // selection.
                        setResult(10000)
                        finish()
                    }
                }
            }
        }

        mBinding.titleBar.setOnTitleBarListener(object : OnTitleBarListener{
            override fun onLeftClick(titleBar: TitleBar?) {
                finish()
            }

            override fun onRightClick(titleBar: TitleBar) {
                onSortPrepared()

                // Places the sort pop-up under the title bar's right view, shifted 10dp left and
                // 32dp up, converted to pixels.
                XPopup.Builder(this@DeviceRenewSelectActivity)
                    .isDestroyOnDismiss(true)
                    .atView(titleBar.rightView)
                    .offsetX(- SizeUtils.dp2px(10f))
                    .offsetY(- SizeUtils.dp2px(32f))
                    .popupPosition(PopupPosition.Bottom)
                    .asCustom(DeviceSortPopup(this@DeviceRenewSelectActivity, object : DeviceSortPopup.SortSelectListener{
                        override fun onSortSelected(sort: String) {
                            // Picking the current key again does nothing. A new key empties the
                            // adapter and reloads from page one.
                            if (!TextUtils.isEmpty(sortKey) && sortKey.equals(sort)){
                                return
                            }
                            sortKey = sort
                            deviceAdapter!!.data.clear()
                            deviceAdapter!!.notifyDataSetChanged()
                            reloadList()
                        }
                    }).setPopupBackgroundColor(ContextCompat.getColor(this@DeviceRenewSelectActivity, R.color.white)))
                    .show()
            }
        })
        // The first load runs only after every listener and adapter is in place.
        reloadList()
    }

    /**
     * 总共选中多少台设备
     */
    fun updateSelectAllState() {
        // Counts are taken over loaded rows only, so rows on pages not yet fetched never affect
        // the label.
        mBinding.tvSelectedCount.text = getString(R.string.have_selected_mobile, deviceAdapter?.data?.count { it.isChecked }.toString())
        // The cancel label appears only when every loaded row is checked and at least one row
        // exists. An empty list gives 0 == 0, so the size check keeps select-all showing; for
        // example, 5 of 5 checked shows cancel, and 4 of 5 shows select-all.
        if (deviceAdapter?.data?.count { it.isChecked } == deviceAdapter?.data?.size){
            if (deviceAdapter?.data?.size == 0){
                mBinding.tvSelectAll.text = getString(R.string.select_all)
            }else{
                mBinding.tvSelectAll.text = getString(R.string.cancel_select_all)
            }
        }else{
            mBinding.tvSelectAll.text = getString(R.string.select_all)
        }
    }

    /**
     * 显示出系统类型的选择框
     */
    private fun showDeviceSysDialog() {
        // Reuses the membership-type dialog layout, bound to systemAdapter. Picking a row makes it
        // the system filter, updates the label, closes the dialog and reloads page one.
        dialog = CustomDialog.build()
            .setCustomView(object : OnBindView<CustomDialog>(R.layout.dialog_select_vip_type) {
                override fun onBind(customDialog: CustomDialog, v: View) {
                    val content = v.findViewById<RecyclerView>(R.id.recyclerView)
                    content.layoutManager = LinearLayoutManager(this@DeviceRenewSelectActivity)
                    content.adapter = systemAdapter

                    // Set again each time the dialog binds, replacing the listener from the
                    // previous opening.
                    systemAdapter!!.setOnItemClickListener{ adapter, view, position ->

                        systemAdapter!!.data.indices.map {
                            systemAdapter!!.data[it].isChecked = false
                        }
                        systemAdapter!!.data[position].isChecked = true
                        selectedCategory = systemAdapter!!.data[position]
                        systemAdapter!!.notifyDataSetChanged()
                        mBinding.tvSystem.text = selectedCategory!!.name
                        customDialog.dismiss()

                        reloadList()
                    }

                }

            })

        dialog!!.setDialogLifecycleCallback(object : DialogLifecycleCallback<CustomDialog>(){
            override fun onShow(dialog: CustomDialog) {
                super.onShow(dialog)
            }

            override fun onDismiss(dialog: CustomDialog) {
                super.onDismiss(dialog)
            }
        })

        // Anchored under the system label, aligned right-top, with a translucent black mask.
        dialog!!.setAlign(CustomDialog.ALIGN.RIGHT_TOP)
        dialog!!.setMaskColor(Color.parseColor("#99000000"))
        dialog!!.setAlignBaseViewGravity(mBinding.tvSystem, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        dialog!!.show(this)

    }


    /**
     * 显示出全部机型的类型选择框
     */
    private fun showVipTypeDialog() {
        // Lists the membership types. Picking one also resets the system filter to "all system"
        // and reloads page one.
        dialog = CustomDialog.build()
            .setCustomView(object : OnBindView<CustomDialog>(R.layout.dialog_select_vip_type) {
                override fun onBind(customDialog: CustomDialog, v: View) {
                    val content = v.findViewById<RecyclerView>(R.id.recyclerView)
                    content.layoutManager = LinearLayoutManager(this@DeviceRenewSelectActivity)
                    content.adapter = vipAdapter

                    vipAdapter!!.setOnItemClickListener(object : OnItemClickListener{
                        override fun onItemClick(
                            adapter: BaseQuickAdapter<*, *>,
                            view: View,
                            position: Int
                        ) {
                            vipAdapter!!.data.indices.map {
                                vipAdapter!!.data[it].isSelect = false
                            }
                            vipAdapter!!.data[position].isSelect = true
                            selectedRechargeBean = vipAdapter!!.getItem(position)

                            // Rebuilds the category list from the picked type. The type's own
                            // categories are unchecked in place, since addAll shares the objects,
                            // and then a "-1" row is put first and selected. For example, a type
                            // with 3 categories yields 4 rows with "all system" on top.
                            if (selectedRechargeBean != null){
                                categoryList!!.clear()
                                if (selectedRechargeBean!!.goodsCategoryList != null){
                                    categoryList!!.addAll(selectedRechargeBean!!.goodsCategoryList)
                                }

                                categoryList!!.indices.map {
                                    categoryList!![it].isChecked = false
                                }
                                val item = RechargeItem()
                                item.name = getString(R.string.all_system)
                                item.id = "-1"
                                item.isChecked = true
                                categoryList!!.add(0, item)
                                selectedCategory = categoryList!![0]
                                //系统列表
                                systemAdapter!!.data.clear()
                                systemAdapter!!.setList(categoryList!!)
                                mBinding.tvSystem.text = systemAdapter!!.data[0].name
                                systemAdapter!!.notifyDataSetChanged()
                            }
                            vipAdapter!!.notifyDataSetChanged()
                            // The title label follows the picked bean; picking the "all" row shows
                            // its name and removes the type filter on reload.
                            mBinding.tvVipType.text = selectedRechargeBean!!.name
                            customDialog.dismiss()

                            reloadList()
                        }

                    })

                }

            })

        dialog!!.setDialogLifecycleCallback(object : DialogLifecycleCallback<CustomDialog>(){
            override fun onShow(dialog: CustomDialog) {
                super.onShow(dialog)
            }

            override fun onDismiss(dialog: CustomDialog) {
                super.onDismiss(dialog)
            }
        })

        dialog!!.setAlign(CustomDialog.ALIGN.RIGHT_TOP)
        dialog!!.setMaskColor(Color.parseColor("#99000000"))
        // Anchored under the membership-type label, with the same alignment and mask as the system
        // pop-up.
        dialog!!.setAlignBaseViewGravity(mBinding.tvVipType, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        dialog!!.show(this)

    }



    override fun initData() {
    }

    override fun observeViewModel() {
        // Handles each page of devices for both a reload and load-more.
        viewModel.pageListLiveData.observe(this, Observer { homeListData ->



            if (listHelper!!.page() == 1 && homeListData.data.size < 1){
                mBinding.tvConfirm.text = getString(R.string.purchase_cloud_phone)
            }else{
                mBinding.tvConfirm.text = getString(R.string.sure)
            }

            // Renewal appends the rows as they arrive. Other modes first re-check rows whose id
            // matches a remembered device, comparing every pair; for example, 3 remembered devices
            // against 50 rows make 150 comparisons.
            if (authType == 0){
                listHelper!!.addListData(homeListData.data)
                deviceAdapter!!.setEmptyView(emptyView!!)
            }else{
                //过滤出原来已经选择的设备,选中状态
                if (selectedDevices != null && selectedDevices!!.isNotEmpty() && homeListData.data != null && homeListData.data.isNotEmpty()){
                    selectedDevices!!.map { item ->
                        (0 until homeListData.data.size).map {
                            if (item.id == homeListData.data[it].id){
                                homeListData.data[it].isChecked = true
                            }
                        }
                    }
                }

                listHelper!!.addListData(homeListData.data)
                deviceAdapter!!.setEmptyView(emptyView!!)
            }
            // Refreshes the counter so pre-checked rows are counted at once.
            updateSelectAllState()
        })

        // Matches the chosen device to its package: the bean whose id equals the device's spuId,
        // then the category whose id equals its categoryId. The last match wins. Both are saved to
        // RechargeSpuStore with a one-device list before the renew screen opens; if either is
        // missing, a toast is shown instead.
        viewModel.recordGoodsSpuListLiveData.observe(this, Observer { value ->
            // 找到选中设备对应的套餐和系统，携带到对应的续费页面
            val item = getFirstCheckedDevice(deviceAdapter!!.data)
            var target : RechargeBean? = null
            var targetCategory : RechargeItem? = null
            if (value != null){
                for (i in value.indices){
                    // Confirm requests this data only after finding a checked device, so the first
                    // checked device is expected here.
                    Log.e("recordGoodsSpuListLiveData", "--spu---"+item!!.spuId + "--" + value[i].id)
                    if (item.spuId == value[i].id){
                        target = value[i]
                        for (j in target.goodsCategoryList.orEmpty().indices){
                            Log.e("recordGoodsSpuListLiveData", "--sys---"+item.categoryId + "--" + target.goodsCategoryList!![j].id)
                            if (item.categoryId == target.goodsCategoryList!![j].id){
                                targetCategory = target.goodsCategoryList!![j]
                            }
                        }
                    }
                }
            }
            if (target != null && targetCategory != null){
                val itemsDataList = ArrayList<HomeListItem>()
                itemsDataList.add(item!!)
                RechargeSpuStore.getInstance().saveRenewData(this, target, targetCategory, itemsDataList)
                ARouter.getInstance().build("/recharge/ui/PhoneRenewActivity").navigation()
            }else{
                ToastUtils.show(getText(R.string.package_not_found))
            }
        })

        //跳转到续费界面
        viewModel.goodsSpuListLiveData.observe(this, Observer { value ->
            navigateToRecharge(value)
        })

        //批量重置
        viewModel.batchResetLiveData.observe(this, Observer { value ->
            onBatchResetResult(value)
        })
        //批量重启
        viewModel.batchRestartLiveData.observe(this, Observer { devices ->
            onBatchRestartResult(devices)
        })

        viewModel.uploadContainerFileLiveData.observe(this, Observer { response ->
            onUploadResult(response)
        })

    }

    /**
     * Opens the recharge screen by route.
     */
    private fun navigateToRecharge(value: List<RechargeBean>?) {
        ARouter.getInstance().build("/recharge/ui/RechargeActivity").navigation()
    }

    /**
     * Resets paging before asking for the helper's page, so filter, search and sort changes always
     * start from the top. A "-1" id becomes null; for example, with "all types" selected, spuId is
     * sent as null.
     */
    private fun reloadList() {
        listHelper!!.reset()
        // Trims every character at or below a space, which includes control characters as well as
        // spaces.
        val s = mBinding.etSearch.text.toString().trim { it <= ' ' }
        val spuId: String? = if (selectedRechargeBean?.id == "-1") null else selectedRechargeBean?.id
        val categoryId: String? = if (selectedCategory?.id == "-1") null else selectedCategory?.id
        viewModel.pageList(listHelper!!.page(), pageSize, s, spuId, categoryId, authType)
    }

    /**
     * Sends the same filters as reloadList but without resetting, so the page comes from whatever
     * listHelper currently reports.
     */
    private fun requestDeviceList() {
        val s = mBinding.etSearch.text.toString().trim { it <= ' ' }
        val spuId: String? = if (selectedRechargeBean?.id == "-1") null else selectedRechargeBean?.id
        val categoryId: String? = if (selectedCategory?.id == "-1") null else selectedCategory?.id

        viewModel.pageList(listHelper!!.page(), pageSize, s, spuId, categoryId, authType)
    }

    override fun provideViewModel(viewModelProvider: ViewModelProvider): RechargeViewModel {
        return viewModelProvider.get(RechargeViewModel::class.java)
    }

    override fun getViewBinding(): ActivityDevcieRenewSelectBinding {
        return ActivityDevcieRenewSelectBinding.inflate(layoutInflater)
    }

    /**
     * 获取当前选中的是哪一个，并且返回item的对象，方便进一步取值
     */
    private fun getSelectedVipType(rechargeBeans: MutableList<RechargeBean>): RechargeBean? {
        // The return inside the inline map lambda leaves the function at the first selected bean;
        // null means nothing is selected.
        rechargeBeans.map {
            if (it.isSelect){
                return it
            }
        }
        return null
    }

    /**
     * 返回第一台选中的设备
     */
    fun getFirstCheckedDevice(devices: MutableList<HomeListItem>): HomeListItem? {
        // Returns the first checked device in list order, or null when none is checked.
        devices.map {
            if (it.isChecked){
                return it
            }
        }
        return null
    }

    /**
     * Keeps the adapter's order, so action requests list devices in the order they appear on
     * screen.
     */
    private fun getCheckedItems(devices : MutableList<HomeListItem>): MutableList<HomeListItem> {
        val items = mutableListOf<HomeListItem>()
        devices.map {
            if (it.isChecked){
                items.add(it)
            }
        }
        return items
    }

    /**
     * 批量重启结果
     */
    private fun onBatchRestartResult(response: MutableList<BatchRestartResetResult.DeviceBean>) {
        // Sends an analytics event, then counts successes and failures from the response flags.
        MobclickAgent.onEvent(this@DeviceRenewSelectActivity, "piliang_chongqiyunji")
        val successCount = response.count { it.success }
        val failedCount = response.filter { !it.success }.size
        // With more than one result, only successful devices become items with running status 1.
        // For example, 3 results with 2 successes toast 2 and 1 and post a two-item list. An empty
        // response goes to the other branch and shows the failure toast, because its success count
        // is 0.
        if (response.size > 1){
            val itemsList = ArrayList<HomeListItem>()
            val responseDevice = ArrayList<BatchRestartResetResult.DeviceBean>()
            response.map {
                if (it.success){
                    responseDevice.add(it)
                }
            }
            responseDevice.map {
                val bean = HomeListItem()
                bean.deviceRunningStatus = 1
                bean.code = it.deviceId
                itemsList.add(bean)
            }
            ToastUtils.show(getString(R.string.str_operation_tips1, successCount, failedCount))
            EventBus.getDefault().post(BaseEventBus("restart_reset_list", itemsList))
            ARouter.getInstance().build("/app/ui/MainActivity").navigation()
        } else{//只有一台设备的情况
            if (successCount > 0) {
                val bean = HomeListItem()
                bean.deviceRunningStatus = 1
                // Reached only when there is a success, so index 0 exists.
                bean.code = response[0].deviceId
                ToastUtils.show(getString(R.string.operation_successful))
                EventBus.getDefault().post(BaseEventBus("restart_reset_finish", bean))
                ARouter.getInstance().build("/app/ui/MainActivity").navigation()
            } else {
                ToastUtils.show(getString(R.string.str_operate_fail))
            }
        }
    }

    /**
     * 批量重置结果
     */
    private fun onBatchResetResult(response: MutableList<BatchRestartResetResult.DeviceBean>) {
        // Same flow as the restart result, except devices get running status 2 and the batch event
        // key differs.
        MobclickAgent.onEvent(this@DeviceRenewSelectActivity, "piliang_huifuchuchan")
        val successCount = response.count { it.success }
        val failedCount = response.filter { !it.success }.size
        if (response.size > 1){
            val itemsList = ArrayList<HomeListItem>()
            val responseDevice = ArrayList<BatchRestartResetResult.DeviceBean>()
            response.map {
                if (it.success){
                    responseDevice.add(it)
                }
            }
            responseDevice.map {
                val bean = HomeListItem()
                bean.deviceRunningStatus = 2
                bean.code = it.deviceId
                itemsList.add(bean)
            }
            ToastUtils.show(getString(R.string.str_operation_tips1, successCount, failedCount))
            EventBus.getDefault().post(BaseEventBus("refresh_home_list", itemsList))
            ARouter.getInstance().build("/app/ui/MainActivity").navigation()
        } else{
            // For a single device, the finish event is posted after navigation starts; in the
            // restart handler it is posted before.
            if (successCount > 0) {
                val bean = HomeListItem()
                bean.deviceRunningStatus = 2
                bean.code = response[0].deviceId
                ToastUtils.show(getString(R.string.operation_successful))
                ARouter.getInstance().build("/app/ui/MainActivity").navigation()
                EventBus.getDefault().post(BaseEventBus("restart_reset_finish", bean))
            } else {
                ToastUtils.show(getString(R.string.str_operate_fail))
            }
        }
    }

    /**
     * 批量上传文件结果
     */
    private fun onUploadResult(response: String?){
        // Shows the success toast and closes whenever the view model emits, whatever string
        // arrives.
        ToastUtils.show(getText(R.string.operation_successful))
        finish()
    }

    // 排序弹框弹出前调用，当前没有额外操作
    fun onSortPrepared() {

    }
}
