/*
 * Runs a full-screen kiosk that shows one web page from a server on the local network inside a
 * single WebView. On start it loads the server URL stored in shared preferences. If none is
 * stored, it listens for a UDP broadcast that names the server's IP, then saves and loads the URL
 * built from it. A failed main-page load swaps in an inline error page, and a failed search opens
 * a dialog for typing the IP by hand. A fast four-tap gesture leads through a PIN dialog to that
 * same IP dialog, so the stored URL can be changed later.
 */
package com.example.zeiterfassungterminal

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.MotionEvent
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.net.DatagramPacket
import java.net.DatagramSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other method runs; the terminal page, the search placeholder
     * and the error page are all drawn into this one view.
     */
    private lateinit var webView: WebView

    private val prefsName = "KlarisKioskPrefs"
    private val keyServerUrl = "SERVER_URL"
    /**
     * Makes a second discovery call return at once while one is running; the coroutine's finally
     * block clears it whatever the search outcome.
     */
    private var isSearchingServer = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Screen wach halten
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // Kiosk-Modus (Vollbild-Immersive) aktivieren
        enableKioskMode()

        webView = WebView(this).apply {
            // Same background colour as the inline placeholder and error pages, so switching
            // between them and the terminal page shows no white flash.
            setBackgroundColor(Color.parseColor("#020617"))
            
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                // Lets the page start media without a tap from the user.
                mediaPlaybackRequiresUserGesture = false
                cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Fehler der Hauptseite festfangen und eine schöne Offline-Seite anzeigen
                    if (request?.isForMainFrame == true) {
                        showConnectionErrorPage()
                    }
                }
            }
        }

        setContentView(webView)

        // Gespeicherte URL aufrufen oder Auto-Suche starten
        val savedUrl = getSavedServerUrl()
        // Both null and an empty string count as no saved URL and start discovery.
        if (!savedUrl.isNullOrEmpty()) {
            loadTerminalUrl(savedUrl)
        } else {
            startServerDiscovery()
        }

        // --- GEHEIME ADMIN-TAP-ERKENNUNG ---
        // Ein 4-maliges schnelles Antippen des Bildschirms oeffnet die IP-Konfiguration
        var tapCount = 0
        // Captured by the listener lambda, so the tap state lives as long as the listener and is
        // not stored elsewhere.
        var lastTapTime = 0L
        webView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val now = System.currentTimeMillis()
                // Example: taps at 0, 300, 600 and 900 ms give counts 1, 2, 3 and 4, which opens
                // the dialog and resets the count; a tap at 1400 ms after one at 900 ms is 500 ms
                // apart and restarts the count at 1.
                if (now - lastTapTime < 400) { // Weniger als 400ms Abstand zwischen den Klicks
                    tapCount++
                    if (tapCount >= 4) {
                        tapCount = 0
                        showAdminIpDialog()
                    }
                } else {
                    tapCount = 1
                }
                lastTapTime = now
            }
            // The event is never consumed, so normal touches and scrolling still reach the page
            // while taps are being counted.
            false // Weiterreichen an die WebView
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again when focus returns, because dialogs or a swipe can bring the system
        // bars back.
        if (hasFocus) {
            enableKioskMode()
        }
    }

    private fun enableKioskMode() {
        // Content is drawn behind the system bars; once hidden, a swipe shows them only briefly
        // before they hide again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun getSavedServerUrl(): String? {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        return prefs.getString(keyServerUrl, null)
    }

    fun saveServerUrl(url: String) {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        // apply() updates the in-memory preferences at once, so a read by getSavedServerUrl right
        // afterwards already sees the new value.
        prefs.edit().putString(keyServerUrl, url).apply()
    }

    fun loadTerminalUrl(url: String) {
        val terminalFullUrl = if (url.endsWith("/static/terminal.html")) {
            url
        } else {
            url.trimEnd('/') + "/static/terminal.html"
        }
        // Posted to the UI thread because WebView calls must run there, and callers may be on
        // another thread.
        runOnUiThread {
            webView.loadUrl(terminalFullUrl)
        }
    }

    private fun startServerDiscovery() {
        if (isSearchingServer) return
        isSearchingServer = true

        // Suchscreen anzeigen
        showSearchingPlaceholder()

        // Runs on the IO dispatcher because receive() blocks; this scope is not tied to the
        // activity, so the result can arrive after the activity is gone, which the isDestroyed
        // check below accounts for.
        CoroutineScope(Dispatchers.IO).launch {
            var discoveredServerIp: String? = null
            var socket: DatagramSocket? = null
            val startTime = System.currentTimeMillis()
            try {
                // Bind an UDP Port 5005
                socket = DatagramSocket(5005)
                // Bounds each receive to 3 s so the 8 s limit is rechecked; a timeout lands in the
                // inner catch, which waits 500 ms before trying again.
                socket.soTimeout = 3000 // 3 Sekunden Timeout
                val buffer = ByteArray(1024)
                val packet = DatagramPacket(buffer, buffer.size)

                // Suchen fuer max. 8 Sekunden
                while (isActive && System.currentTimeMillis() - startTime < 8000) {
                    try {
                        socket.receive(packet)
                        // Only the first packet.length bytes are valid, because the same buffer
                        // and packet are reused for every receive.
                        val message = String(packet.data, 0, packet.length).trim()
                        if (message.startsWith("KLARIS_SERVER:")) {
                            // For a message of the form prefix, colon, IP, the second piece is
                            // taken as the IP; any text after a further colon is ignored, and a
                            // second piece that fails the IP pattern keeps the loop waiting.
                            val parts = message.split(":")
                            if (parts.size >= 2 && Patterns.IP_ADDRESS.matcher(parts[1]).matches()) {
                                discoveredServerIp = parts[1]
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // Timeout eines einzelnen Empfangsversuchs, erneut versuchen
                        delay(500)
                    }
                }
            } catch (e: Exception) {
                // Netzwerk- / Port-Fehler
            } finally {
                // The socket is closed and the flag cleared before switching to the main thread,
                // so a search restarted from the manual dialog can bind the port again.
                socket?.close()
                isSearchingServer = false
            }

            withContext(Dispatchers.Main) {
                if (!discoveredServerIp.isNullOrEmpty()) {
                    // The found IP is turned into the full URL with port 5000 and saved, so later
                    // starts load it directly and skip discovery.
                    val targetUrl = "http://$discoveredServerIp:5000/static/terminal.html"
                    saveServerUrl(targetUrl)
                    loadTerminalUrl(targetUrl)
                    Toast.makeText(this@MainActivity, "KLARIS Server gefunden: $discoveredServerIp", Toast.LENGTH_SHORT).show()
                } else if (!isDestroyed) {
                    // Server nicht gefunden -> Manueller Dialog (nicht mehr, wenn die Activity z.B. beim Drehen zerstoert wurde)
                    showManualIpInput()
                }
            }
        }
    }

    private fun showSearchingPlaceholder() {
        val html = """
            <html>
            <head><meta name="viewport" content="width=device-width, initial-scale=1.0"></head>
            <body style="background:#020617;color:#f8fafc;font-family:sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;margin:0;">
                <div style="font-size:42px;margin-bottom:16px;">🔍</div>
                <h2 style="margin:0 0 8px 0;color:#38bdf8;font-size:20px;">KLARIS Server wird gesucht...</h2>
                <p style="color:#94a3b8;font-size:14px;text-align:center;padding:0 20px;">WLAN-Netzwerk wird nach dem Server durchsucht.</p>
            </body>
            </html>
        """.trimIndent()
        // Loaded as inline data with no base URL, so this page makes no network request.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private fun showConnectionErrorPage() {
        // The stored URL is HTML-encoded both in the text and in the button's data attribute, so
        // quotes or angle brackets in it cannot break the markup; the button then navigates to
        // that URL as stored.
        val currentUrl = getSavedServerUrl() ?: "http://192.168.0.6:5000"
        val html = """
            <html>
            <head><meta name="viewport" content="width=device-width, initial-scale=1.0"></head>
            <body style="background:#020617;color:#f8fafc;font-family:sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;margin:0;">
                <div style="font-size:44px;margin-bottom:12px;">⚠️</div>
                <h2 style="color:#ef4444;margin:0 0 8px 0;font-size:20px;">Verbindung fehlgeschlagen</h2>
                <p style="color:#94a3b8;font-size:13px;text-align:center;padding:0 24px;line-height:1.4;">
                    Der KLARIS-Server konnte unter <b>${TextUtils.htmlEncode(currentUrl)}</b> nicht erreicht werden.<br>
                    Bitte prüfen Sie das WLAN oder tippen Sie 4-mal schnell auf den Bildschirm, um die Server-IP zu ändern.
                </p>
                <button onclick="location.href=this.dataset.url" data-url="${TextUtils.htmlEncode(currentUrl)}" style="background:#3b82f6;color:#fff;border:none;padding:12px 24px;border-radius:12px;font-size:14px;font-weight:bold;margin-top:16px;cursor:pointer;">
                    Erneut versuchen
                </button>
            </body>
            </html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun showManualIpInput() {
        val inputField = EditText(this).apply {
            hint = "192.168.0.6"
            // Nutze gespeicherte IP falls vorhanden, sonst Standard 192.168.0.6
            val savedIp = getSavedServerUrl()?.replace("http://", "")
                ?.replace(":5000", "")
                ?.replace("/static/terminal.html", "")
                ?: "192.168.0.6"
            setText(savedIp)
        }

        AlertDialog.Builder(this)
            .setTitle("KLARIS Server-IP")
            .setMessage("Geben Sie die IP-Adresse des KLARIS-Servers ein:")
            .setView(inputField)
            .setCancelable(false)
            .setPositiveButton("Verbinden") { _, _ ->
                val ip = inputField.text.toString().trim()
                if (ip.isNotEmpty()) {
                    val targetUrl = "http://$ip:5000/static/terminal.html"
                    saveServerUrl(targetUrl)
                    loadTerminalUrl(targetUrl)
                }
            }
            .setNeutralButton("Automatisch suchen") { _, _ ->
                startServerDiscovery()
            }
            .show()
    }

    private fun showAdminIpDialog() {
        // PIN-Eingabe fuer den Admin-Bereich
        val pinField = EditText(this).apply {
            // Gives a numeric keypad with masked digits.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Admin-PIN"
        }

        AlertDialog.Builder(this)
            .setTitle("Admin-Berechtigung")
            .setMessage("Bitte Admin-PIN eingeben:")
            .setView(pinField)
            .setPositiveButton("Weiter") { _, _ ->
                if (pinField.text.toString() == "1299") {
                    showManualIpInput()
                } else {
                    Toast.makeText(this, "Falscher Admin-PIN!", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    /**
     * super is not called, so Back never leaves the activity; it only steps back in the WebView
     * history when there is one.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        }
        // Hardware-Back-Button deaktivieren (in Kiosk-Mod, Zurueck-Geste ignorieren)
    }
}
