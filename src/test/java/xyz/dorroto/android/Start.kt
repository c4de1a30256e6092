package xyz.dorroto.android

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: Robolectric is the phone. With -Djoin=CODE it joins as the app's screens
 * would; with -Dsend=a,b and -Dto=TARGET it shares those files and presses the target, a typed
 * machine/service or a service the relay lists. It prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Phone.engine()
        System.getProperty("join")?.let { code ->
            val result = Phone.join(code)
            val enrolment = Phone.paths().enrolment
            println(result)
            println("enrolment: $enrolment")
            println("hint: " + (JoinHint.of(result ?: "") ?: JoinHint.PARTIAL.takeIf { enrolment == Enrolment.RELAY }))
        }
        System.getProperty("send")?.let { names ->
            val screen = Phone.share(names.split(',').map { File(it) })
            Phone.press(screen, System.getProperty("to") ?: "")
            println(Phone.text(screen))
        }
    }
}

/// The host's part, which Android does on a phone.
object Phone {
    val app get() = RuntimeEnvironment.getApplication()

    /// The folder that the engine stand-in takes for the relay and its machines.
    val relay = File(System.getenv("DORROTO_STUB_RELAY"))

    /// The app's native library folder holds the engine stand-in, and the network has a DNS server.
    fun engine(dns: Boolean = true) {
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val link = LinkProperties()
        if (dns) link.setDnsServers(listOf(InetAddress.getByName("127.0.0.1")))
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
    }

    fun paths() = DorrotoPaths(app.filesDir, app.cacheDir, app.applicationInfo.nativeLibraryDir) { Dns.servers(app) }

    /// Runs the main looper until [done], or fails after 30 s.
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /// Joins as the app's screens do, starts the service Android was asked to start, and returns
    /// the result file once onDone has run.
    fun join(code: String): String? {
        var done = false
        JoinService.onDone = { done = true }
        JoinService.start(app, code)
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(JoinService::class.java, intent).create().startCommand(0, 1)
        until { done }
        return JoinService.result(app)
    }

    /// Shares [uris] as another app would, and opens the activity Android picks for it.
    fun share(vararg uris: Uri): SendActivity {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*uris))
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.component = ComponentName(info.packageName, info.name)
        return Robolectric.buildActivity(SendActivity::class.java, intent).setup().get()
    }

    /// Shares [files] as content:// items of another app.
    fun share(files: List<File>): SendActivity = share(*files.map { f ->
        Uri.parse("content://host.files/" + Uri.encode(f.name)).also {
            shadowOf(app.contentResolver).registerInputStreamSupplier(it) { f.inputStream() }
        }
    }.toTypedArray())

    /// Presses the button for [target], or types it and presses "Send to it"; returns once the
    /// send has ended.
    fun press(screen: SendActivity, target: String) {
        until { views(screen).none { it is TextView && it.text == "asking the relay..." } }
        val buttons = views(screen).filterIsInstance<Button>()
        val listed = buttons.firstOrNull { it.text == target }
        if (listed != null) listed.performClick() else {
            views(screen).filterIsInstance<EditText>().single().setText(target)
            buttons.single { it.text == "Send to it" }.performClick()
        }
        until { buttons.all { it.isEnabled } }
    }

    /// The texts on the screen, a line each; buttons in brackets.
    fun text(screen: SendActivity): String = views(screen).filterIsInstance<TextView>()
        .filter { it.text.isNotEmpty() }
        .joinToString("\n") { if (it is Button) "[${it.text}]" else it.text.toString() }

    private fun views(screen: SendActivity): List<View> {
        fun all(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        return all(screen.window.decorView)
    }
}
