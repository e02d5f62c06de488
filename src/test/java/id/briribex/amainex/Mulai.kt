package id.briribex.amainex

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Peluncur, bukan uji: membuka MainActivity seperti Android dari peluncur (Robolectric sebagai
 * host) lalu mencetak URL yang dimuat WebView dan jawaban AsetLokal untuknya.
 * Jalankan: mvn -q test -Dtest=Mulai
 */
@RunWith(RobolectricTestRunner::class)
class Mulai {
    @Test fun jalankan() {
        val a = luncurkan().get()
        val w = webDi(a)
        val url = shadowOf(w).lastLoadedUrl
        val r = shadowOf(w).webViewClient.shouldInterceptRequest(w, permintaan(url))!!
        println("WebView memuat $url")
        println("AsetLokal: status ${r.statusCode}, ${r.mimeType}, ${r.data.readBytes().size} byte")
    }
}
