/*
 * Robolectric tests drive MainActivity only from outside: through its WebView's shadow, its
 * dialogs and toasts, and the "KlarisKioskPrefs" preferences. Each test starts the activity with
 * launch or buildActivity, after optionally saving SERVER_URL, then acts on it and runs what it
 * posted with idle. The two discovery tests use a real UDP socket on port 5005 and real time, so
 * they poll with waitUntil. One starts stubs/KlarisServer.java as a second process, and the last
 * test waits until port 5005 is free again so that later tests can bind it.
 */
package com.example.zeiterfassungterminal

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val terminalPage = "http://127.0.0.1:5000/static/terminal.html"

    /**
     * The file name and the SERVER_URL key must match what the activity reads and writes, since
     * the tests check saved addresses here. Robolectric gives each test a fresh application, so
     * these preferences start empty.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("KlarisKioskPrefs", Context.MODE_PRIVATE)

    private fun launch(savedUrl: String? = null): MainActivity {
        // commit() writes synchronously, so the address is already stored when setup() runs the
        // activity's creation.
        if (savedUrl != null) prefs().edit().putString("SERVER_URL", savedUrl).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Assumes the WebView is the first child of the content view; any other view there makes the
     * cast throw.
     */
    private fun webViewOf(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Gives "" when loadDataWithBaseURL was never called, which lets tests check that no error or
     * search page was shown.
     */
    private fun shownHtml(webView: WebView) = shadowOf(webView).lastLoadDataWithBaseURL?.data ?: ""

    /**
     * Robolectric's main looper runs posted work only when idled, so dialogs, clicks and results
     * from background threads appear only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds; a search takes up to about 11 s. */
    private fun waitUntil(done: () -> Boolean) {
        // Allows 20 s, well above the roughly 11 s a search takes. The sleep gives the search's
        // own thread real time, and idle then runs what it posted to the main thread.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(100)
            idle()
        }
    }

    /**
     * Throws if no dialog has been shown yet or the latest one is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun messageOf(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The custom frame holds the view set on the dialog, so its first child is the input field.
     */
    private fun fieldOf(dialog: Dialog) =
        dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    /**
     * Each tap is a DOWN and UP with one timestamp, and taps follow each other with no idle
     * between, so a burst lasts only milliseconds.
     */
    private fun tap(webView: WebView, times: Int) = repeat(times) {
        val now = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    private fun openIpDialog(activity: MainActivity): AlertDialog {
        activity.showManualIpInput()
        idle()
        return latestDialog()
    }

    @Test
    fun startsInKioskMode() {
        val activity = launch(terminalPage)
        val settings = webViewOf(activity).settings
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
    }

    @Test
    fun savedAddressLoadsItsTerminalPage() {
        // A bare saved address gets "/static/terminal.html" appended, while a saved full page URL
        // is loaded unchanged.
        assertEquals(terminalPage, shadowOf(webViewOf(launch("http://127.0.0.1:5000"))).lastLoadedUrl)
        assertEquals(terminalPage, shadowOf(webViewOf(launch(terminalPage))).lastLoadedUrl)
    }

    @Test
    fun mainFrameLoadErrorShowsErrorPageWithSavedAddress() {
        val webView = webViewOf(launch("http://127.0.0.1:5000"))
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        fun request(mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(terminalPage)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        // An error on a sub-resource (isForMainFrame false) must leave the page alone, so nothing
        // is loaded as data.
        client.onReceivedError(webView, request(false), error)
        assertEquals("", shownHtml(webView))

        client.onReceivedError(webView, request(true), error)
        assertTrue(shownHtml(webView).contains("Verbindung fehlgeschlagen"))
        // The error page names the saved address, not the URL of the page that failed.
        assertTrue(shownHtml(webView).contains("<b>http://127.0.0.1:5000</b>"))
        // "Erneut versuchen" goes to the saved address, not to this page again
        assertTrue(shownHtml(webView).contains("onclick=\"location.href=this.dataset.url\" data-url=\"http://127.0.0.1:5000\""))
    }

    @Test
    fun fourQuickTapsOpenAdminPinDialog() {
        val activity = launch(terminalPage)
        val webView = webViewOf(activity)

        // Three taps are not enough; the fourth opens the PIN dialog.
        tap(webView, 3)
        assertNull(ShadowDialog.getLatestDialog())
        tap(webView, 1)
        var dialog = latestDialog()
        assertEquals("Bitte Admin-PIN eingeben:", messageOf(dialog))
        fieldOf(dialog).setText("1234")
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        // A rejected PIN only shows a toast. Four new taps then open the dialog again, and an
        // accepted PIN leads straight to the server IP dialog.
        assertEquals("Falscher Admin-PIN!", ShadowToast.getTextOfLatestToast())

        tap(webView, 4)
        dialog = latestDialog()
        fieldOf(dialog).setText("1299")
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Geben Sie die IP-Adresse des KLARIS-Servers ein:", messageOf(latestDialog()))
    }

    @Test
    fun backButtonGoesBackInWebViewAndNeverFinishes() {
        val activity = launch(terminalPage)
        val webView = webViewOf(activity)
        // the pages the terminal has visited
        shadowOf(webView).pushEntryToHistory(terminalPage)
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:5000/static/other.html")

        activity.onBackPressed()
        assertEquals(terminalPage, webView.url)
        // With no earlier entry left, the back press must still not finish the kiosk.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun searchFindsAnnouncingServer() {
        val webView = webViewOf(launch())
        // With no saved address, the search starts at launch and its page is shown through
        // loadDataWithBaseURL.
        assertTrue(shownHtml(webView).contains("KLARIS Server wird gesucht..."))
        // an announcement without an address is passed over
        val noAddress = "KLARIS_SERVER:".toByteArray()
        DatagramSocket().use { socket ->
            repeat(5) {
                socket.send(DatagramPacket(noAddress, noAddress.size, InetAddress.getLoopbackAddress(), 5005))
                Thread.sleep(100)
            }
        }
        // Runs the stub as a single source file with the test JVM's own launcher; inheritIO puts
        // its output in the test log.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/KlarisServer.java").inheritIO().start()
        try {
            waitUntil { shadowOf(webView).lastLoadedUrl != null }
            assertEquals(terminalPage, shadowOf(webView).lastLoadedUrl)
            assertEquals(terminalPage, prefs().getString("SERVER_URL", null))
            assertEquals("KLARIS Server gefunden: 127.0.0.1", ShadowToast.getTextOfLatestToast())
        } finally {
            // Stops the stub and waits for it, so no announcements reach port 5005 during later
            // tests.
            server.destroy()
            server.waitFor()
        }
    }

    @Test
    fun searchHearingNothingOpensServerIpDialog() {
        // Keeps the controller so the activity can be destroyed later in this test.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val webView = webViewOf(activity)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        var dialog = latestDialog()
        // With no server answering, the dialog opens with this prefilled address.
        assertEquals("192.168.0.6", fieldOf(dialog).text.toString())

        // A blank entry is refused: nothing is loaded and nothing is saved.
        fieldOf(dialog).setText(" ")
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertNull(prefs().getString("SERVER_URL", null))

        dialog = openIpDialog(activity)
        fieldOf(dialog).setText("127.0.0.1")
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals(terminalPage, shadowOf(webView).lastLoadedUrl)
        assertEquals(terminalPage, prefs().getString("SERVER_URL", null))

        dialog = openIpDialog(activity)
        // Once an address has been saved, its host replaces the default in the field.
        assertEquals("127.0.0.1", fieldOf(dialog).text.toString())
        // The neutral button starts a new search and shows the search page again.
        click(dialog, AlertDialog.BUTTON_NEUTRAL)
        assertTrue(shownHtml(webView).contains("KLARIS Server wird gesucht..."))
        // a search that ends after its activity is destroyed (as by turning the screen) opens no dialog;
        // waiting for it to end also frees port 5005 for the next test
        controller.pause().stop().destroy()
        // Binding 5005 succeeds only after the search has closed its socket. The sleep and idle
        // then let any dialog it posted appear, and an unchanged latest dialog shows that none was
        // opened.
        waitUntil { runCatching { DatagramSocket(5005).close() }.isSuccess }
        Thread.sleep(200)
        idle()
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }
}
