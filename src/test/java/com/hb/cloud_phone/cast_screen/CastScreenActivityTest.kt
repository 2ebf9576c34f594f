/*
 * Robolectric tests that start CastScreenActivity the way it is started in use, against a local
 * backend, a SignalingServer and a coturn process, all on loopback. A CloudPhone peer joins the
 * room for each device code a test needs. Each test runs open() first, then drives the screen by
 * tapping shown text, posting EventBus events or calling activity methods. It then checks the JSON
 * each CloudPhone received, the signalling peers, backend device fields, toasts and view state.
 * until() alternates wall-clock sleeps with runs of the paused main looper, because replies arrive
 * on other threads while UI work waits on that looper. Every server, process and peer belongs to
 * one test instance and is shut down in tearDown.
 */
package com.hb.cloud_phone.cast_screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.render.StreamRenderer
import backend.Backend
import cloudphone.CloudPhone
import com.google.gson.JsonParser
import com.hb.cloud_phone.R
import com.hb.cloud_phone.cast_screen.ui.CastScreenActivity
import com.hb.common.bean.ConnectConfigBean
import com.hb.common.bean.HomeListData
import com.hb.common.bean.HomeListItem
import com.hb.common.event.BaseEventBus
import com.hb.common.net.Api
import com.ixtato.pullstream.webrtc.listener.WebRTCReport
import com.scwang.smart.refresh.layout.constant.RefreshState
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import signalserver.SignalingServer

/** The cast screen opened as the start opens it, against the stand-ins on loopback. */
@RunWith(RobolectricTestRunner::class)
class CastScreenActivityTest {
    /**
     * Asks the OS for a free UDP port on loopback and releases it at once, so the TURN server
     * below can be started on that number.
     */
    private val turnPort = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val coturn = ProcessBuilder("turnserver", "-n", "--no-cli", "--no-tls", "--no-dtls", "--no-tcp", "-L", "127.0.0.1",
        "-p", "$turnPort").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
    /**
     * The one signalling server, whose url goes both to the backend's connect config and to each
     * CloudPhone.
     */
    private val signal = SignalingServer().start()
    private val backend = Backend()
    /**
     * CloudPhone peers keyed by device code, created lazily by phone() and all closed in tearDown.
     */
    private val phones = mutableMapOf<String, CloudPhone>()
    /**
     * Set only by open(); tearDown checks isInitialized, so a test that fails before open() still
     * cleans up.
     */
    private lateinit var controller: ActivityController<CastScreenActivity>
    private val activity get() = controller.get()
    /**
     * Getters, so each read goes through the controller's current activity; valid only after
     * open().
     */
    private val b get() = activity.mBinding
    private val app = RuntimeEnvironment.getApplication()

    /**
     * JUnit makes a new instance per test, so this fixture is rebuilt for each one. The Api base
     * URL property is set before any Api call. D1 and D2 are placed in group g1, D3 and D4 in
     * none. D3 is never paid, so it is the expired device. D4 is paid but gets authType "1".
     */
    init {
        System.setProperty(Api.BASE_URL_PROPERTY, backend.start())
        backend.signalServerUrl = signal.url
        backend.turnHosts = listOf("turn:127.0.0.1:$turnPort")
        backend.addGroup("g1", "工作")
        // i < 3 puts D1 and D2 into g1.
        for (i in 1..4) backend.addDevice("D$i", "设备$i").groupId = if (i < 3) "g1" else null
        listOf("D1", "D2", "D4").forEach { backend.pay(it, 3600) }
        backend.device("D4")!!.authType = "1"
    }

    @After
    fun tearDown() {
        // The activity goes through pause, stop and destroy before the peers and servers it talks
        // to are closed.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        phones.values.forEach { it.close() }
        signal.close()
        backend.shutdown()
        coturn.destroy()
    }

    /**
     * Advances the paused main looper's clock by ms (20 by default) and runs everything due by
     * then, including delayed posts.
     */
    private fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls cond for at most 15 s of wall-clock time. Each round sleeps 10 ms so network threads
     * can work, then idles the looper so their posted results are handled.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
            idle()
        }
    }

    /**
     * Starts at most one CloudPhone per code, sized 720x1600. Later calls return the same peer, so
     * got() keeps reading the same received list.
     */
    private fun phone(code: String) = phones.getOrPut(code) { CloudPhone(signal.url, code, 720, 1600).start() }

    /**
     * D1's phone joins first. The connect config and D1's list item are fetched over HTTP and
     * passed as JSON extras. setup() drives create, start and resume, and the hidden loading view
     * serves as the sign of the first frame.
     */
    private fun open() {
        phone("D1")
        val config = runBlocking { Api.post<ConnectConfigBean>("device/connectConfig", mapOf("code" to "D1")) }
        // Takes the first item of the page filtered by code D1.
        val item = runBlocking { Api.post<HomeListData>("device/page", mapOf("code" to "D1")) }!!.data[0]
        val intent = Intent(app, CastScreenActivity::class.java)
            .putExtra("connectConfig", Api.gson.toJson(config)).putExtra("data", Api.gson.toJson(item))
        controller = Robolectric.buildActivity(CastScreenActivity::class.java, intent).setup()
        until("first frame") { b.llLoading.visibility == View.GONE }
    }

    /** Data of each message of this type that the cloud phone got. */
    private fun got(type: String, code: String = "D1") = phone(code).received.map { JsonParser.parseString(it).asJsonObject }
        .filter { it["type"].asString == type }.map { it["data"].asString }

    /**
     * Walks the view tree depth-first and lazily, each parent before its children.
     */
    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /** Clicks what shows this text, as a finger would: its nearest clickable self or parent. */
    private fun tap(text: String) {
        // The sequence is lazy, so each check inside until() walks the tree as it is at that
        // moment. Text must match exactly, and a label with no clickable ancestor is dropped.
        val target = views(activity.window.decorView).filter { it.isShown && (it as? TextView)?.text?.toString() == text }
            .mapNotNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
        until("'$text' to tap") { target.any() }
        // When several shown views carry the text, the first in tree order gets the click.
        target.first().performClick()
        idle()
    }

    /**
     * Posts the "restart_reset_list" event with one item that holds only a device code and a
     * running status.
     */
    private fun event(status: Int, device: String = "D1") = EventBus.getDefault()
        .post(BaseEventBus("restart_reset_list", mutableListOf(HomeListItem().apply { code = device; deviceRunningStatus = status })))

    @Test
    fun opensWithTheDeviceAndConnectsAtClarity1() {
        open()
        // D1's name shows in both the header and the panel.
        assertEquals(listOf("设备1", "设备1", "1", "工作"), listOf(b.tvDeviceName, b.panel.tvDeviceName, b.panel.tvDeviceId, b.panel.tvDeviceGroup).map { it.text.toString() })
        // Level 1 is sent on connect without any tap; data holds the payload as a JSON string.
        until("clarity 1") { got("ActionClarity").contains("""{"level":1}""") }
    }

    @Test
    fun keysReachTheCloudPhone() {
        open()
        // The fourth label opens the side panel instead of sending a key. Five taps and the
        // hardware key below therefore give six ActionInput messages.
        listOf("任务", "主页", "返回", "菜单", "音量+", "音量-").forEach { tap(it) }
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        until("six keys") { got("ActionInput").size == 6 }
        // Android KeyEvent codes in order: APP_SWITCH 187, HOME 3, BACK 4, VOLUME_UP 24, then
        // VOLUME_DOWN 25 from the tap and again from onKeyDown.
        assertEquals(listOf(187, 3, 4, 24, 25, 25), got("ActionInput").map { JsonParser.parseString(it).asJsonObject["keyCode"].asInt })
    }

    @Test
    fun aTapOnThePictureReachesTheCloudPhone() {
        open()
        val r = StreamRenderer.renderer!!
        // Waits for layout, since touch points are sent as fractions of the view's size.
        until("picture laid out") { r.isShown && r.width > 0 }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEach { r.dispatchTouchEvent(MotionEvent.obtain(0, 50, it, r.width / 2f, r.height / 4f, 0)) }
        until("touches") { got("ClickData").size == 2 }
        val down = JsonParser.parseString(got("ClickData")[0]).asJsonObject
        assertEquals(0.5, down["x"].asDouble, 0.01)
        assertEquals(0.25, down["y"].asDouble, 0.01)
    }

    @Test
    fun clipboardGoesBothWays() {
        open()
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The CloudPhone's clipboard text lands in the local ClipboardManager after connect.
        until("cloud clipboard here") { cm.primaryClip?.getItemAt(0)?.text == "text on the cloud phone" }
        cm.setPrimaryClip(ClipData.newPlainText("", "copied here"))
        until("local clipboard there") { "copied here" in got("ClipboardData") }
        listOf("菜单", "剪贴板").forEach { tap(it) }
        // Takes the first shown EditText, which is the clipboard panel's input after the two taps.
        views(activity.window.decorView).filterIsInstance<EditText>().first { it.isShown }.setText("typed")
        tap("发送")
        until("typed text there") { "typed" in got("ClipboardData") }
    }

    @Test
    fun clarityDialogAndImeSwitch() {
        open()
        // Tapping the current clarity label opens the clarity dialog. Picking the second option
        // sends level 2 and relabels tvClarity.
        tap("流畅")
        tap("标清")
        until("clarity 2") { got("ActionClarity").last() == """{"level":2}""" }
        assertEquals("标清", b.panel.tvClarity.text.toString())
        // DISABLE arrives on its own after a delay. Unchecking the switch then sends ENABLE, so
        // exactly two messages are expected in that order.
        until("IME disabled after 1.5 s") { got("ActionImeInput").isNotEmpty() }
        b.panel.switchIme.isChecked = false
        until("IME enabled") { got("ActionImeInput").size == 2 }
        assertEquals(listOf("""{"action":"DISABLE"}""", """{"action":"ENABLE"}"""), got("ActionImeInput"))
    }

    @Test
    fun panelRestartHideKeysShakeUploadExit() {
        open()
        tap("菜单")
        assertEquals(View.VISIBLE, b.flLeftLayout.visibility)
        tap("重启")
        tap("确定")
        // A confirmed restart shows the loading text and marks D1 busyStatus 1 at the backend.
        until("restarting") { b.tvLoading.text == "云机重启中…" && b.llLoading.isShown }
        assertEquals(1, backend.device("D1")!!.busyStatus)
        // The peer count before the status event lets the later check prove that the viewer joined
        // again.
        val joins = signal.peers("D1").size
        event(0)
        // Six seconds of looper time lets the delayed reconnect after status 0 run.
        idle(6000)
        until("picture again") { b.llLoading.visibility == View.GONE }
        assertTrue(joins < signal.peers("D1").size)
        listOf("菜单", "隐藏虚拟键").forEach { tap(it) }
        assertEquals(View.GONE, b.llVirtualKeys.visibility)
        tap("显示虚拟键")
        assertEquals(View.VISIBLE, b.llVirtualKeys.visibility)
        tap("摇一摇")
        until("shake at the backend") { backend.device("D1")!!.shakes == 1 }
        // With the media and storage permissions granted, the upload item starts
        // UploadFileActivity directly.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.WRITE_EXTERNAL_STORAGE")
        tap("上传文件")
        assertEquals("com.hb.cloud_phone.cast_screen.ui.UploadFileActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        tap("退出")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceListGroupsAndSwitching() {
        open()
        // D2's phone must be in its room before the switch, or there is nothing to connect to.
        phone("D2")
        tap("菜单")
        until("all devices") { activity.selectDeviceAdapter.data.size == 4 }
        assertEquals("全部设备", b.panel.tvGroup.text.toString())
        tap("设备2")
        // D2's phone receiving a clarity message shows the viewer connected to D2.
        until("switched to D2") { got("ActionClarity", "D2").isNotEmpty() }
        assertEquals("设备2", b.tvDeviceName.text.toString())
        // Status 1 for D2 makes the viewer leave D2's room, leaving only the phone. Status 0 and a
        // 6 s wait bring the viewer back, while D1 keeps only its phone.
        event(1, "D2")
        until("viewer left D2") { signal.peers("D2").size == 1 }
        event(0, "D2")
        idle(6000)
        until("D2 after its restart") { signal.peers("D2").size == 2 }
        assertEquals(1, signal.peers("D1").size)
        // Going back to the previous device moves the viewer to D1 and moves the check marks to
        // D1's row.
        tap("上一台")
        until("back on D1") { signal.peers("D1").size == 2 && signal.peers("D2").size == 1 }
        assertEquals(listOf(true, false), activity.selectDeviceAdapter.data.take(2).map { it.isChecked })
        listOf("菜单", "分组：", "工作").forEach { tap(it) }
        until("group g1") { activity.selectDeviceAdapter.data.map { it.code } == listOf("D1", "D2") }
        assertEquals("工作", b.panel.tvGroup.text.toString())
    }

    @Test
    fun anExpiredDeviceEndsTheScreenAtTheNextCheck() {
        open()
        // Expires D1 at the backend; a minute of looper time lets the periodic check run and raise
        // a dialog.
        backend.device("D1")!!.paidUntil = 0
        idle(60_000)
        tap("确定")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun networkReportAndReconnectAfterASignallingError() {
        open()
        // Waits until the panel shows latency, loss and jitter and the header latency matches the
        // panel's.
        until("latency") { b.panel.tvLatency.text.endsWith(" ms") && b.tvLatency.text == b.panel.tvLatency.text && b.panel.tvPacketLoss.text.isNotEmpty() && b.panel.tvJitter.text.isNotEmpty() }
        // loopback answers within 100 ms unless the machine is very busy; the thresholds are checked below
        if (b.panel.tvLatency.text.removeSuffix(" ms").toString().toInt() <= 100) {
            assertEquals(activity.getColor(R.color.color_green), (b.ivSignal.colorFilter as PorterDuffColorFilter).color)
        }
        // Sends error code 2 to the viewer's own peer, found by its Android identity type. The
        // toast shows it as code 10001 with the message, then the viewer reconnects.
        signal.error(signal.peers("D1").first { it.identityType == "Android" }.id, 2, "boom")
        until("failure shown") { ShadowToast.showedToast("错误: 10001 boom") && b.llLoading.isShown }
        until("picture again") { b.llLoading.visibility == View.GONE && signal.peers("D1").size == 2 }
    }

    @Test
    fun backTwiceWithin2sExits() {
        open()
        // The first press only shows the toast. After 2.1 s of wall-clock sleep the window has
        // passed, so the second press starts it again and only the third press finishes.
        activity.onBackPressed()
        assertEquals("再按一次退出云机", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100)
        activity.onBackPressed()
        assertTrue(!activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun authorizedAndExpiredDevicesAreRefused() {
        open()
        tap("菜单")
        // Scrolls so row 4 is bound and tap() can find it.
        b.panel.rvDevices.scrollToPosition(3)
        // D4 (authType "1") and D3 (unpaid, labelled with the expired suffix) are both refused
        // with toasts, and D1 stays selected.
        tap("设备4")
        assertEquals("当前账号不能操作授权设备", ShadowToast.getTextOfLatestToast())
        tap("设备3 (云机已过期)")
        assertEquals("云机已过期", ShadowToast.getTextOfLatestToast())
        assertEquals("设备1", b.tvDeviceName.text.toString())
        assertEquals(listOf("D1"), activity.selectDeviceAdapter.data.filter { it.isChecked }.map { it.code })
    }

    @Test
    fun page1ReplacesLaterPagesAppendAndGroupsFilter() {
        // Adds D5 to D150, 150 devices in all. Page 1 holds 100 rows, and loading more appends the
        // other 50.
        for (i in 5..150) backend.addDevice("D$i", "设备$i")
        open()
        tap("菜单")
        val rows = activity.selectDeviceAdapter.data
        val list = b.panel.refreshLayout
        until("page 1") { rows.size == 100 }
        list.autoLoadMore()
        until("page 2 appended") { rows.size == 150 && list.state == RefreshState.None }
        list.autoRefresh()
        // Refresh replaces the list with page 1 instead of appending to it.
        until("page 1 again") { rows.size == 100 && list.state == RefreshState.None }
        listOf("分组：", "工作").forEach { tap(it) }
        until("group g1") { rows.map { it.code } == listOf("D1", "D2") }
        until("list idle") { list.state == RefreshState.None }
        // A device added to g1 after the list was filtered shows up on the next refresh, since
        // refresh keeps the group filter.
        backend.addDevice("D151", "设备151").groupId = "g1"
        list.autoRefresh()
        until("group g1 refreshed") { rows.map { it.code } == listOf("D1", "D2", "D151") }
    }

    @Test
    fun restartResultsAndEventsByStatusAndLatencyColours() {
        open()
        // With D1 expired, restart is refused with a toast. A status 1 event still shows the
        // restart loading text and makes the viewer leave.
        backend.device("D1")!!.paidUntil = 0
        listOf("菜单", "重启", "确定").forEach { tap(it) }
        until("refused") { ShadowToast.getTextOfLatestToast() == "操作失败" }
        event(1)
        assertEquals("云机重启中…", b.tvLoading.text.toString())
        until("viewer gone") { signal.peers("D1").size == 1 }
        // RTT in seconds maps to colours, and each upper bound is inclusive. For example 0.3 is
        // still orange and 0.31 is red, and 0.1 matches the 100 ms green check above.
        mapOf(0.1 to R.color.color_green, 0.2 to R.color.color_yellow, 0.3 to R.color.color_orange, 0.31 to R.color.color_red)
            .forEach { (rtt, colour) ->
                activity.onWebRTCReport(WebRTCReport.OnNetTypeReport("rtt", rtt))
                idle()
                assertEquals(activity.getColor(colour), (b.ivSignal.colorFilter as PorterDuffColorFilter).color)
            }
    }
}
