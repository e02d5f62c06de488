/*
 * Hosts one full-screen WebView that loads pages of a single https origin, serves that origin's
 * non-API requests through AsetLokal, and hands other https links to outside apps. onCreate builds
 * the container, the WebView and its client, restores saved state or loads the root page, installs
 * a Back handler and starts connectivity monitoring. Pages reach native code through a message
 * listener limited to the origin, fed by the JS shim in SKRIP_ASLI. The flags siap and skripAwal
 * are shared between setup and the client: siap releases the splash screen, and skripAwal decides
 * whether the shim is injected after each load.
 */
package id.briribex.amainex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

/**
 * Papar WebView untuk Amainex.
 *
 * - Butang Kembali diserahkan ke halaman dulu; kalau tidak ditangani, aplikasi keluar.
 * - Pautan luar (https) dibuka dalam pelayar berasingan.
 * - Halaman diberi tahu serta-merta bila sambungan berubah.
 * - Getar, salin dan buka pautan dibentangkan sebagai `window.AmainexAsli`.
 */
class MainActivity : ComponentActivity() {

    /**
     * Compared for exact equality against request hosts in Klien, so subdomains and any other host
     * count as external.
     */
    private val host = "contoh.example"
    /**
     * Used as the allowed origin for the listener and the document-start script, and as the string
     * the sender origin must equal after trailing slashes are trimmed.
     */
    private val asal = "https://$host"

    /**
     * Root container in which the WebView and the error view are stacked, each filling it.
     */
    private lateinit var wadah: FrameLayout
    /**
     * Null after the renderer dies or after onDestroy, so every use goes through a safe call.
     */
    private var web: WebView? = null
    /**
     * Keeps the splash screen up until the first page finishes or an error view is shown.
     */
    private var siap = false
    /**
     * True only when the shim runs at document start; otherwise onPageFinished injects it after
     * every load.
     */
    private var skripAwal = false
    /**
     * Non-null while the error view is attached; it blocks a second error view and makes Back exit
     * directly.
     */
    private var layarGalat: View? = null
    /**
     * Kept so that onDestroy unregisters only a callback whose registration succeeded.
     */
    private var pantauJaringan: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(simpanan: Bundle?) {
        // The splash screen must be installed before super.onCreate; its keep condition is polled,
        // so it is dismissed once siap becomes true.
        val splash = installSplashScreen()
        super.onCreate(simpanan)
        splash.setKeepOnScreenCondition { !siap }
        layarPenuh()

        wadah = FrameLayout(this)
        wadah.setBackgroundColor(Color.parseColor("#151B2B"))
        setContentView(wadah)

        // Must run after setContentView so that wadah exists, and before the restore so that web
        // is set.
        buatWebView()
        // Pulihkan keadaan WebView; kalau tidak ada, muat halaman utama.
        val dipulih = simpanan != null && web?.restoreState(simpanan) != null
        if (!dipulih) web?.loadUrl("$asal/")

        // Kembali ditanyakan ke halaman dulu; kalau tidak ditangani, baru keluar.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val w = web
                if (w != null && layarGalat == null) {
                    // The page can claim Back by defining window.amainexKembali; the result
                    // arrives as a JSON string, so only a literal true keeps the activity open,
                    // and a missing function or a false result finishes it.
                    w.evaluateJavascript("window.amainexKembali ? window.amainexKembali() : false") {
                        if (it != "true") finish()
                    }
                } else finish()
            }
        })

        pantauSambungan()
    }

    /**
     * Builds and attaches a new WebView; called from onCreate and from the retry button after the
     * old one was destroyed.
     */
    private fun buatWebView() {
        WebView.setWebContentsDebuggingEnabled(false)
        val w = WebView(this)
        w.setBackgroundColor(Color.parseColor("#151B2B"))
        w.overScrollMode = View.OVER_SCROLL_NEVER

        // File and content access are off, mixed content is refused and popups are disabled;
        // textZoom 100 ignores the system font scale.
        with(w.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            textZoom = 100
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
                safeBrowsingEnabled = true
            }
        }
        // The cookie manager is process-wide, while third-party cookies are refused for this
        // WebView only.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(w, false)
        }

        // Set before the first load so that interception and link routing apply from the start.
        w.webViewClient = Klien()
        pasangJembatan(w)
        wadah.addView(w, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        web = w
    }

    /**
     * Jambatan hanya menerima mesej dari asal sendiri.
     */
    private fun pasangJembatan(w: WebView) {
        // Without the listener API there is no bridge: skripAwal stays false, so onPageFinished
        // still injects the shim, but its calls do nothing because window.amainexAsli is missing.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Runs the shim before page scripts in every frame whose origin is asal.
            WebViewCompat.addDocumentStartJavaScript(w, SKRIP_ASLI, setOf(asal))
            // Diset tepat setelah kontrak skrip siap ditambah.
            skripAwal = true
        }
        WebViewCompat.addWebMessageListener(
            w, "amainexAsli", setOf(asal)
        ) { _, pesan, sumber, _, _ ->
            if (sumber.toString().trimEnd('/') != asal) return@addWebMessageListener
            // Malformed data is dropped silently; a null payload parses as an empty object with no
            // t field, so it matches no branch.
            val msg = runCatching { JSONObject(pesan.data ?: "{}") }.getOrNull() ?: return@addWebMessageListener
            when (msg.optString("t")) {
                "salin" -> {
                    val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // The text is capped at 200 characters, and a missing isi copies an empty
                    // string.
                    cb.setPrimaryClip(ClipData.newPlainText("Amainex", msg.optString("isi").take(200)))
                }
                "getar" -> getar(msg.optLong("ms", 30).coerceIn(5, 400))
                "buka" -> msg.optString("url").takeIf { it.startsWith("https://") }?.let(::bukaLuar)
            }
        }
    }

    /** Layar galat: mesej + tombol coba lagi. */
    private fun tampilGalat(pesan: String) {
        // Setting siap first dismisses the splash screen even when the failure happens before any
        // page finished.
        siap = true
        // Repeated main-frame errors keep the first error view and its message.
        if (layarGalat != null) return
        val v = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#151B2B"))
            setPadding(48, 48, 48, 48)
        }
        v.addView(TextView(this).apply {
            text = "Amainex"
            textSize = 26f
            setTextColor(Color.parseColor("#A995FF"))
            gravity = Gravity.CENTER
        })
        v.addView(TextView(this).apply {
            text = pesan
            textSize = 16f
            setTextColor(Color.parseColor("#F7F5FF"))
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 32)
        })
        v.addView(Button(this).apply {
            text = "Coba lagi"
            minHeight = 144
            setOnClickListener {
                wadah.removeView(v)
                layarGalat = null
                // web is null only after onRenderProcessGone, so a fresh WebView is built in that
                // case; otherwise the existing one just reloads the root page.
                if (web == null) buatWebView()
                web?.loadUrl("$asal/")
            }
        })
        layarGalat = v
        wadah.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** Beri tahu halaman bila sambungan berubah, lewat event online/offline. */
    private fun pantauSambungan() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = kabari(true)
            // The page is told it is online only if an active network still reports internet
            // capability after the default one is lost.
            override fun onLost(network: Network) = kabari(
                cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            )
        }
        // Registration failures are swallowed, which leaves pantauJaringan null so onDestroy has
        // nothing to unregister.
        try {
            cm.registerDefaultNetworkCallback(cb)
            pantauJaringan = cb
        } catch (_: Throwable) {}
    }

    /**
     * Network callbacks arrive off the main thread, and WebView calls must run on the UI thread.
     */
    private fun kabari(online: Boolean) = runOnUiThread {
        web?.evaluateJavascript(
            "window.dispatchEvent(new Event('${if (online) "online" else "offline"}'))", null
        )
    }

    @Suppress("DEPRECATION")
    private fun getar(ms: Long) {
        // Any failure of the vibrator service is ignored; the return inside runCatching leaves the
        // whole function.
        runCatching {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            else getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (!v.hasVibrator()) return
            // One-shot effects need API 26, so older devices use the deprecated millisecond
            // overload, hence the suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            else v.vibrate(ms)
        }
    }

    private fun bukaLuar(url: String) {
        try {
            // Throws when no app handles the URL; that case shows a toast instead of crashing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "Tidak ada aplikasi untuk membuka tautan ini", Toast.LENGTH_SHORT).show()
        }
    }

    /** Sembunyikan bar status/navigasi; muncul sementara bila diusap. */
    private fun layarPenuh() {
        // Lets content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).run {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    override fun onWindowFocusChanged(fokus: Boolean) {
        super.onWindowFocusChanged(fokus)
        // The bars can reappear while focus is elsewhere, so they are hidden again each time focus
        // returns.
        if (fokus) layarPenuh()
    }

    override fun onSaveInstanceState(keluar: Bundle) {
        super.onSaveInstanceState(keluar)
        // Pairs with restoreState in onCreate; skipped once the renderer crash has cleared web.
        web?.saveState(keluar)
    }

    override fun onPause() {
        super.onPause()
        web?.onPause()
        // Simpan kuki ke penyimpanan sebelum proses bisa dibunuh OS.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    override fun onDestroy() {
        pantauJaringan?.let {
            runCatching {
                (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
            }
        }
        // Detached before being destroyed; replacing the client means later callbacks no longer
        // reach Klien during teardown.
        web?.let {
            wadah.removeView(it)
            it.stopLoading()
            it.webViewClient = WebViewClient()
            it.destroy()
        }
        web = null
        super.onDestroy()
    }

    private inner class Klien : WebViewClient() {

        /**
         * Pautan https ke host sendiri kekal dalam WebView;
         * pautan https lain dibuka pelayar sebenar.
         */
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            val uri = req.url
            // Returning false lets the WebView load same-host https itself; every other URL is
            // consumed.
            if (uri.scheme == "https" && uri.host == host) return false
            if (uri.scheme == "https") bukaLuar(uri.toString())
            // intent:// dan skema lain — jangan endah
            return true
        }

        /**
         * Permintaan https ke host sendiri dilayani dari aset lokal;
         * panggilan `/api/` sentiasa ke rangkaian.
         */
        override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
            val uri = req.url
            // Returning null makes the WebView fetch the request from the network.
            if (uri.host != host || uri.scheme != "https") return null
            val path = uri.path ?: "/"
            if (path.startsWith("/api/")) return null
            // Header keys may keep their original case, so both spellings are checked; the value,
            // or null, is passed to AsetLokal along with the path.
            val julat = req.requestHeaders["Range"] ?: req.requestHeaders["range"]
            // Whatever AsetLokal returns goes straight back to the WebView, which treats null as a
            // network load.
            return AsetLokal.layani(this@MainActivity, path, julat)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Tanpa skrip awal dokumen, jambatan disuntik setelah halaman selesai.
            siap = true
            // Runs on every finished load, so each new document gets the shim when document-start
            // injection is unavailable.
            if (!skripAwal) view.evaluateJavascript(SKRIP_ASLI, null)
        }

        override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
            // Subresource failures are ignored; only main-frame errors show the error view, with
            // the WebView error code in the message.
            if (req.isForMainFrame) tampilGalat("Halaman tidak bisa dimuat (${err.errorCode}).")
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Proses render mati: buang WebView ini dan tampilkan layar galat.
            wadah.removeView(view)
            view.destroy()
            // The dead view may be an older WebView, so the field is cleared only when it matches.
            if (web == view) web = null
            tampilGalat("Tampilan berhenti karena perangkat kehabisan memori.")
            // Returning true tells the system the app handled the crash, so the app process is not
            // killed.
            return true
        }
    }

    /**
     * The shim wraps each call as a JSON object whose t field matches the branches in
     * pasangJembatan; getar sends 30 when Number gives 0 or NaN, and the native side still clamps
     * the value.
     */
    private companion object {
        /**
         * Jambatan JS yang membentangkan `window.AmainexAsli` ke halaman.
         */
        val SKRIP_ASLI = "(function () { " +
            "function k(o) { if (window.amainexAsli) amainexAsli.postMessage(JSON.stringify(o)); } " +
            "window.AmainexAsli = { " +
            "versi: function () { return '0.2.12'; }, " +
            "salin: function (t) { k({ t: 'salin', isi: String(t) }); }, " +
            "buka: function (u) { k({ t: 'buka', url: String(u) }); }, " +
            "getar: function (ms) { k({ t: 'getar', ms: Number(ms) || 30 }); } " +
            "}; })();"
    }
}
