/*
 * Robolectric tests of DeviceRenewSelectActivity, a device list whose confirm action depends on
 * the authType extra. Per these tests, 0 is renew, 1 authorize, 4 restart, 5 reset and 9 one-key
 * new phone, and uploads reuse the intent from UploadFileActivity. setUp starts a backend with
 * package p1 holding systems c1 and c2, registers an Events collector on the default EventBus and
 * clears the shared DeviceSelectionCache. Each test seeds devices, opens the screen, taps rows and
 * confirms. It then checks toasts, MMKV keys, posted events and backend device fields. waitFor
 * idles the main looper in 50 ms steps for up to 5 s.
 */
package com.hb.cloud_phone.recharge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.hb.cloud_phone.R
import com.hb.cloud_phone.cast_screen.ui.UploadFileActivity
import com.hb.cloud_phone.recharge.adapter.DeviceRenewAdapter
import com.hb.cloud_phone.recharge.adapter.RenewSystemAdapter
import com.hb.cloud_phone.recharge.adapter.RenewVipAdapter
import com.hb.cloud_phone.recharge.ui.DeviceRenewSelectActivity
import com.hb.cloud_phone.recharge.viewmodel.RechargeViewModel
import com.hb.cloud_phone.utils.DeviceSelectionCache
import com.hb.common.bean.HomeListItem
import com.hb.common.event.BaseEventBus
import com.hb.common.net.Api
import com.hb.common.util.MMKVUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Records every BaseEventBus posted on the bus while registered, in posting order.
 */
class Events {
    val got = mutableListOf<BaseEventBus>()

    @Subscribe
    fun on(event: BaseEventBus) {
        got.add(event)
    }
}

@RunWith(RobolectricTestRunner::class)
class DeviceRenewSelectActivityTest {
    private val backend = Backend()
    private val events = Events()
    private lateinit var activity: DeviceRenewSelectActivity
    /**
     * One day in seconds; devices() pays two days by default.
     */
    private val day = 86400L

    @Before
    fun setUp() {
        System.setProperty(Api.BASE_URL_PROPERTY, backend.start())
        backend.addPackage("p1", "VIP", "c1" to "安卓10", "c2" to "安卓12")
        EventBus.getDefault().register(events)
        // The cache is a singleton that outlives a test, so earlier selections are cleared first.
        DeviceSelectionCache.getInstance().setSelectedDevices(emptyList())
    }

    @After
    fun tearDown() {
        // Unregisters so this instance's collector stops receiving events posted in later tests.
        EventBus.getDefault().unregister(events)
        backend.shutdown()
    }

    /**
     * Idles before checking, so a condition made true by queued main-thread work passes without a
     * sleep; check() throws IllegalStateException on timeout.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(10)
        }
    }

    /**
     * Creates CP001..CPn under p1. Odd numbers get system c1 and even numbers c2, so devices(4)
     * gives c1, c2, c1, c2. Each device is paid paidSeconds unless that is 0 or less.
     */
    private fun devices(n: Int, paidSeconds: Long = 2 * day) = (1..n).map { i ->
        backend.addDevice("CP%03d".format(i), "手机%03d".format(i), "p1", if (i % 2 == 1) "c1" else "c2")
            .also { if (paidSeconds > 0) backend.pay(it.code, paidSeconds) }
    }

    /**
     * setClass lets an intent built by another activity be reused as it is. The wait ends once the
     * confirm label is set and at least one row exists.
     */
    private fun open(authType: Int, intent: Intent = Intent()): DeviceRenewSelectActivity {
        intent.setClass(RuntimeEnvironment.getApplication(), DeviceRenewSelectActivity::class.java)
        activity = Robolectric.buildActivity(DeviceRenewSelectActivity::class.java, intent.putExtra("authType", authType))
            .setup().get()
        waitFor("first page") { activity.mBinding.tvConfirm.text.isNotEmpty() && rows().adapter!!.itemCount > 0 }
        return activity
    }

    /**
     * Lays the list out 60000 px tall so every row has a bound view holder;
     * findViewHolderForAdapterPosition returns null for rows that are not bound.
     */
    private fun rows(): RecyclerView = activity.mBinding.recyclerView.also {
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60000, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 60000)
    }

    private fun items(): List<HomeListItem> = (rows().adapter as DeviceRenewAdapter).data

    private fun tap(vararg positions: Int) = positions.forEach { rows().findViewHolderForAdapterPosition(it)!!.itemView.performClick() }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun confirm() {
        activity.mBinding.tvConfirm.performClick()
        // idle() runs only the tasks already due and does not move the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirmDialog() {
        // Waits until a DialogX dialog with a positive button is attached, then presses that
        // button.
        waitFor("dialog") { activity.window.decorView.findViewById<View>(com.kongzue.dialogx.R.id.btn_selectPositive) != null }
        activity.window.decorView.findViewById<View>(com.kongzue.dialogx.R.id.btn_selectPositive).performClick()
    }

    /** The list inside a DialogX dialog whose adapter is of the given class. */
    private fun dialogList(type: Class<*>, root: View = activity.window.decorView): RecyclerView? = when {
        // Depth-first search that returns the first RecyclerView whose adapter is an instance of
        // type.
        root is RecyclerView && type.isInstance(root.adapter) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { dialogList(type, root.getChildAt(it)) }
        else -> null
    }

    private fun pickInDialog(type: Class<*>, position: Int) {
        // measure(0, 0) passes UNSPECIFIED for both sides. The list is then laid out at 400x2000
        // so that enough rows exist for the position.
        waitFor("dialog list") { dialogList(type)?.let { it.measure(0, 0); it.layout(0, 0, 400, 2000); it.childCount > position } == true }
        dialogList(type)!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun renewOpensTheDevicePackageOrSaysNotFound() {
        // CP001 is on p1, CP002 points at a package the backend lacks, and CP003 at p2, which has
        // no systems.
        devices(3)
        backend.device("CP002")!!.spuId = "gone"
        backend.device("CP003")!!.spuId = "p2"
        backend.packages.add(Backend.Package("p2", "无系统", null))
        open(0)
        tap(0)
        confirm()
        waitFor("renew data") { MMKVUtil.getString("renew_data", null)?.contains("CP001") == true }
        tap(1)
        // Tapping a second row unchecks the first, so only one device can be picked for renewal.
        assertEquals(listOf(false, true, false), items().map { it.isChecked })
        confirm()
        waitFor("toast") { toast() == "未找到设备对应的套餐" }
        // Clears the toast so the same text from the next case is not matched early.
        ShadowToast.reset()
        tap(2)
        confirm()
        waitFor("toast for a package without systems") { toast() == "未找到设备对应的套餐" }
    }

    @Test
    fun emptyListOffersPurchaseAndSelectAllStaysOff() {
        // No devices exist, so the confirm button offers purchase and select-all keeps its label.
        // Confirming loads packages into spu_data.
        activity = Robolectric.buildActivity(DeviceRenewSelectActivity::class.java, Intent().putExtra("authType", 4)).setup().get()
        waitFor("empty page") { activity.mBinding.tvConfirm.text == "购买云手机" }
        assertEquals("全选", activity.mBinding.tvSelectAll.text)
        confirm()
        waitFor("packages") { MMKVUtil.getString("spu_data", null)?.contains("p1") == true }
    }

    @Test
    fun authorizeRefusesShortAuthorizedAndFrozenDevicesThenHandsOnTheChoice() {
        devices(5)
        // CP900 is paid only an hour and lands in row 5, after CP001..CP005.
        backend.pay(backend.addDevice("CP900", "短", "p1").code, 3600)
        backend.device("CP002")!!.authType = "1"
        backend.device("CP003")!!.authType = "2"
        backend.device("CP004")!!.freezeStatus = "1"
        backend.device("CP005")!!.authType = null
        open(1)
        // Rows 5, 1, 2 and 3 are CP900, CP002, CP003 and CP004, and each is refused with its own
        // toast.
        val refusals = listOf(5 to "剩余时长不足一天的设备不能授权", 1 to "已授权的设备不能再次授权", 2 to "被授权的设备不能授权", 3 to "设备已冻结，无法操作")
        for ((row, text) in refusals) {
            tap(row)
            assertEquals(text, toast())
        }
        activity.mBinding.tvSelectAll.performClick()
        // Select-all checks only CP001, so CP005 with a null authType is left out as well.
        assertEquals(listOf("CP001"), items().filter { it.isChecked }.map { it.code })
        activity.mBinding.tvSelectAll.performClick()
        tap(4, 0)
        assertEquals(listOf("CP001"), items().filter { it.isChecked }.map { it.code })
        confirm()
        // Confirming posts exactly one event, author_select_device, and finishes the screen.
        assertEquals("author_select_device", events.got.single().key)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restartConfirmsThenRestartsEachDevice() {
        devices(2)
        // CP003 is never paid, so it counts as the one failure in the result toast.
        backend.addDevice("CP003", "过期", "p1")
        open(4)
        activity.mBinding.tvSelectAll.performClick()
        confirm()
        confirmDialog()
        waitFor("result") { toast() == "成功2台，失败1台" }
        // Only the restarted devices get busyStatus 1, and the restart_reset_list event lists just
        // CP001 and CP002.
        assertEquals(listOf(1, 1, 0), listOf("CP001", "CP002", "CP003").map { backend.device(it)!!.busyStatus })
        val event = events.got.single { it.key == "restart_reset_list" }
        assertEquals(listOf("CP001", "CP002"), (event.value as List<HomeListItem>).map { it.code })
    }

    @Test
    fun resetOfOneDeviceReportsSuccess() {
        devices(2)
        open(5)
        tap(1)
        confirm()
        confirmDialog()
        waitFor("result") { toast() == "操作成功" }
        // Reset sets busyStatus 2, and the restart_reset_finish event carries the item with
        // running status 2.
        assertEquals(2, backend.device("CP002")!!.busyStatus)
        assertEquals(2, (events.got.single { it.key == "restart_reset_finish" }.value as HomeListItem).deviceRunningStatus)
    }

    @Test
    fun uploadSendsThePickedFileToTheChosenDevices() {
        devices(2)
        val upload = Robolectric.buildActivity(UploadFileActivity::class.java).setup().get()
        upload.findViewById<View>(R.id.tvPickFile).performClick()
        // Captures the picker intent, then delivers a temp file as its result. The screen then
        // starts the selection activity with isApk and authType extras.
        val pick = shadowOf(upload).nextStartedActivityForResult
        shadowOf(upload).clearNextStartedActivities()
        val file = File.createTempFile("game", ".apk").apply { writeText("apk bytes") }
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("selection opened") { shadowOf(upload).peekNextStartedActivity() != null }
        val next = shadowOf(upload).nextStartedActivity
        assertTrue(next.getBooleanExtra("isApk", false))
        // Opens the selection screen with that exact intent, so its extras reach the activity.
        open(next.getIntExtra("authType", 0), next)
        tap(1)
        confirm()
        waitFor("uploaded") { activity.isFinishing }
        assertEquals("操作成功", toast())
        assertEquals(listOf(file.name), backend.device("CP002")!!.apps)
        assertTrue(backend.device("CP001")!!.apps.isEmpty())
    }

    @Test
    fun searchSortAndFiltersNarrowAndOrderTheList() {
        devices(4)
        backend.device("CP004")!!.name = "Alpha"
        // Fills spu_data through the view model before the screen opens.
        RechargeViewModel().goodsSpuList(2)
        waitFor("packages") { MMKVUtil.getString("spu_data", null) != null }
        open(0)
        // The search term matches the names of CP001 to CP003 but not CP004, which was renamed
        // Alpha.
        activity.mBinding.etSearch.setText("手机")
        activity.mBinding.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("search") { items().size == 3 }
        activity.mBinding.etSearch.setText("")
        activity.mBinding.systemSelector.performClick()
        // The system selector refuses until a model is chosen.
        assertEquals("请先选择机型", toast())
        activity.mBinding.vipTypeSelector.performClick()
        pickInDialog(RenewVipAdapter::class.java, 1)
        activity.mBinding.systemSelector.performClick()
        pickInDialog(RenewSystemAdapter::class.java, 2)
        // The chosen system leaves only the even-numbered, c2 devices.
        waitFor("system filter") { items().map { it.code } == listOf("CP002", "CP004") }
        activity.mBinding.titleBar.rightView.performClick()
        activity.findViewById<TextView>(R.id.tvSortName).performClick()
        // Sorting by name is saved under device_sort and puts Alpha ahead of CP002.
        assertEquals("name", MMKVUtil.getString("device_sort", null))
        waitFor("sorted") { items().map { it.code } == listOf("CP004", "CP002") }
    }

    @Test
    fun oneKeyNewPhoneTakesAtMostThreeAndEarlierChoiceIsRecheckedOnLaterPages() {
        devices(55)
        // Preselects the device with id "53", which sits on page 2 since page 1 holds 50 rows.
        DeviceSelectionCache.getInstance().setSelectedDevices(listOf(HomeListItem().apply { id = "53" }))
        open(9)
        tap(0, 1, 2, 3)
        confirm()
        // Four taps plus the cached device exceed the limit of three, so confirm only shows a
        // toast.
        assertEquals("批量一键新机最多支持3台设备", toast())
        assertFalse(activity.isFinishing)
        activity.mBinding.refreshLayout.autoLoadMore()
        waitFor("page 2") { items().size == 55 }
        // After page 2 loads, CP053 is checked again from the cache, and the count shows all 5
        // selections.
        assertEquals(listOf("CP053"), items().drop(50).filter { it.isChecked }.map { it.code })
        assertEquals("已选5台", activity.mBinding.tvSelectedCount.text)
    }
}
