package ru.velvolor.youtubeblack

import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSessionService
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTrace

/**
 * Drives the app as a person would: starts MainActivity as Android does (the host hands the music
 * session service's binder to the app on bind), reads what the Compose windows show and taps,
 * long-presses and types through their semantics.
 */
class AppDriver(intent: Intent? = null, private val runsServices: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity>
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    init {
        // The host keeps every trace section it is told of; a long run of frames would fill the heap.
        ShadowTrace.setEnabled(false)
        // A phone's default network (here Wi-Fi) reaches the internet and has link properties; the host's has neither until given.
        network(metered = false)
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties())
        // The phone's storage has room (4 GB free); the host reports none.
        ShadowStatFs.registerStats(app.dataDir, 2_000_000, 1_000_000, 1_000_000)
        // The phone's native binaries (python, ffmpeg, aria2c) are the stand-ins in stubs/native.
        app.applicationInfo.nativeLibraryDir = java.io.File("stubs/native").absolutePath
        bindable(Intent(MediaSessionService.SERVICE_INTERFACE), MusicService::class.java)
        bindable(Intent("ru.velvolor.youtubeblack.VIDEO_PLAYER"), VideoPlaybackService::class.java)
        controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        // The system's part: its splash screen goes. The host's splash screen keeps no exit
        // listener, so what the app's listener records is set as it would be.
        @Suppress("UNCHECKED_CAST")
        (MainActivity::class.java.getDeclaredField("splashDismissed\$delegate").apply { isAccessible = true }.get(controller.get()) as MutableState<Boolean>)
            .value = true
        idle()
    }

    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!

    /** The default network (Wi-Fi, else mobile) becomes [metered] or not, and the apps watching it hear so. */
    fun network(metered: Boolean, wifi: Boolean = true) {
        val wifi = ShadowNetworkCapabilities.newInstance().also { caps ->
            listOfNotNull(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_METERED.takeIf { !metered })
                .forEach(shadowOf(caps)::addCapability)
            shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, wifi) }
        // The host posts its own callbacks, which may report the network as new; its link properties follow, as Android sends them.
        Handler(Looper.getMainLooper()).post {
            shadowOf(connectivity).networkCallbacks.forEach { it.onLinkPropertiesChanged(connectivity.activeNetwork!!, LinkProperties()) }
        }
    }

    /** The phone loses its network, or finds it again, and the apps watching it hear so. */
    fun online(online: Boolean) {
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
        if (online) network(metered = false)
    }

    /** Android hands a bound service's binder to whoever binds it with [intent]. */
    private fun bindable(intent: Intent, type: Class<out Service>) {
        intent.setClassName(app, type.name)
        val service = Robolectric.buildService(type, intent).create().also { services[type.name] = it }.get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), service.onBind(intent))
    }

    /** The one player the video playback service has open for the app, if any. */
    fun videoPlayer(): ExoPlayer? = VideoPlaybackService::class.java.getDeclaredField("players").apply { isAccessible = true }
        .get(services.getValue(VideoPlaybackService::class.java.name).get()).let { (it as Set<*>).singleOrNull() as? ExoPlayer }

    /** Delivers [intent] to the running app, as Android does for a single-top activity. */
    fun deliver(intent: Intent) {
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(controller.get(), intent)
    }

    /** The intent that the posted notification carrying [extra] opens the app with, as a tap on it does. */
    fun notificationIntent(extra: String): Intent {
        var found: Intent? = null
        waitFor("a notification with $extra") {
            found = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .mapNotNull { it.contentIntent?.let { pending -> shadowOf(pending).savedIntent } }
                .firstOrNull { it.getBooleanExtra(extra, false) }
            found != null
        }
        return found!!
    }

    /** Closes the first-start introduction and its tour, as a person taps through them. */
    fun skipIntro(): AppDriver {
        waitFor("the introduction") { shows("Пропустить") }
        while (shows("Пропустить")) tap("Пропустить")
        return this
    }

    /**
     * Lets frames, main-thread work and background work run for a while. The clock moves a frame
     * at a time and each frame runs a bounded number of tasks: an open popup asks for a frame
     * every frame.
     */
    fun idle(millis: Long = 300) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + millis
        do {
            var tasks = 0
            while (!looper.isIdle && tasks++ < 200) looper.runOneTask()
            // As Compose's own test rule does: a root with pending layout is measured and laid out.
            roots().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16))
            if (runsServices) runStartedServices()
            Thread.sleep(2)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs the services the app started, as Android does: created once, each start delivered, stopped ones destroyed. */
    @Suppress("UNCHECKED_CAST")
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            // Called straight, not through the controller, which idles the looper until no frame is due: never while an animation runs.
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).also { it.get().onCreate() } }
                .get().onStartCommand(intent, 0, ++startId)
        }
        services.values.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.get().onDestroy() } }
        while (true) services.remove(shadowOf(app).nextStoppedService?.component?.className ?: break)?.get()?.onDestroy()
    }

    /** Waits until [condition] holds, letting the app run meanwhile. */
    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; the screen shows ${texts()}")
            idle(100)
        }
    }

    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        fun find(view: View): List<ViewRootForTest> = when {
            view is ViewRootForTest -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return views.filterIsInstance<View>().flatMap(::find)
    }

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)

    private fun nodes(): List<SemanticsNode> = roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text, node.config.getOrNull(SemanticsActions.OnClick)?.label)

    /** Every text, description and click label on screen. */
    fun texts(): List<String> = nodes().flatMap(::labels)

    fun shows(label: String) = texts().any { it.contains(label) }

    private fun node(label: String, exact: Boolean): SemanticsNode =
        nodes().lastOrNull { node -> labels(node).any { if (exact) it == label else it.contains(label) } }
            ?: throw AssertionError("No \"$label\" on screen; it shows ${texts()}")

    /** The action of the node that shows [label], or of the nearest node around it that has one. */
    private fun <T> action(label: String, key: SemanticsPropertyKey<T>, exact: Boolean = false): T {
        var node: SemanticsNode? = node(label, exact)
        while (node != null) {
            node.config.getOrNull(key)?.let { return it }
            node = node.parent
        }
        throw AssertionError("\"$label\" has no ${key.name}")
    }

    /** Whether the control that shows [label] is selected. */
    fun selected(label: String): Boolean = action(label, SemanticsProperties.Selected, exact = true)

    /** Whether the control that shows [label] has the input focus. */
    fun focused(label: String): Boolean = action(label, SemanticsProperties.Focused)

    /** Scrolls the list on screen down until it shows [label]. */
    fun scrollTo(label: String) {
        repeat(30) {
            if (shows(label)) return
            nodes().last { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 500f)
            idle()
        }
        fail("No \"$label\" after scrolling; the screen shows ${texts()}")
    }

    fun tap(label: String, exact: Boolean = false) {
        action(label, SemanticsActions.OnClick, exact).action!!()
        idle()
    }

    fun longPress(label: String) {
        action(label, SemanticsActions.OnLongClick).action!!()
        idle()
    }

    /** Puts a finger on the control that shows [label], lets [meanwhile] run and lifts the finger. */
    fun hold(label: String, meanwhile: () -> Unit) {
        val (root, target) = roots().firstNotNullOf { root ->
            walk(root.semanticsOwner.unmergedRootSemanticsNode).lastOrNull { node -> labels(node).any { it.contains(label) } }?.let { root to it }
        }
        val center = target.boundsInRoot.center
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int) = root.view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, center.x, center.y, 0))
        touch(MotionEvent.ACTION_DOWN)
        idle()
        meanwhile()
        touch(MotionEvent.ACTION_UP)
        idle()
    }

    fun type(label: String, text: String) {
        action(label, SemanticsActions.SetText).action!!(AnnotatedString(text))
        idle()
    }
}
