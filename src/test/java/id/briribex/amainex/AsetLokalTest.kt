/*
 * Checks AsetLokal.layani, which maps a request path and an optional Range header to a
 * WebResourceResponse built from bundled web assets. Each test compares status, type, encoding,
 * headers and body bytes, using the bunyi.mp3 fixture read from disk as the reference.
 */
package id.briribex.amainex

import android.webkit.WebResourceResponse
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AsetLokalTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Read relative to the working directory; the Range cases below expect this fixture to be 288
     * bytes long.
     */
    private val bunyi = File("src/test/assets/web/bunyi.mp3").readBytes()

    private fun layani(jalur: String, range: String? = null) = AsetLokal.layani(ctx, jalur, range)

    private fun WebResourceResponse.isi() = data.readBytes()

    @Test fun jenisCharsetDanCache() {
        // An extensionless path like /halaman/tentang must get the same bytes as the root
        // document.
        assertArrayEquals(layani("/").isi(), layani("/halaman/tentang").isi())
        val gambar = layani("/assets/gambar.png")
        assertEquals("image/png", gambar.mimeType)
        assertNull(gambar.encoding)
        assertEquals("public, max-age=31536000, immutable", gambar.responseHeaders["Cache-Control"])
        assertEquals("nosniff", gambar.responseHeaders["X-Content-Type-Options"])
        val ikon = layani("/ikon.svg")
        assertEquals("image/svg+xml", ikon.mimeType)
        assertEquals("utf-8", ikon.encoding)
        assertEquals("no-cache", ikon.responseHeaders["Cache-Control"])
    }

    @Test fun jalurTerlarangDanBerkasHilangMenjawab404() {
        // Parent-directory segments and missing files answer 404 instead of falling back to the
        // root document.
        for (jalur in listOf("/../halaman", "/tidak-ada.js", "/tidak-ada.mp3"))
            assertEquals(jalur, 404, layani(jalur).statusCode)
    }

    @Test fun bentukRange() {
        fun cek(range: String, awal: Int, akhir: Int) {
            val r = layani("/bunyi.mp3", range)
            assertEquals(range, 206, r.statusCode)
            assertEquals("bytes $awal-$akhir/288", r.responseHeaders["Content-Range"])
            assertEquals("${akhir - awal + 1}", r.responseHeaders["Content-Length"])
            assertArrayEquals(range, bunyi.copyOfRange(awal, akhir + 1), r.isi())
        }
        cek("bytes=100-199", 100, 199)
        cek("bytes=200-", 200, 287)
        // A suffix range counts from the end: the last 40 of 288 bytes are 248 to 287.
        cek("bytes=-40", 248, 287)
        // A suffix longer than the file, like an end past it on the next line, is clamped to the
        // whole file ending at byte 287.
        cek("bytes=-1000", 0, 287)
        cek("bytes=280-999", 280, 287)
        val penuh = layani("/bunyi.mp3")
        assertEquals(200, penuh.statusCode)
        assertEquals("audio/mpeg", penuh.mimeType)
        assertNull(penuh.responseHeaders["Content-Range"])
        assertArrayEquals(bunyi, penuh.isi())
        // A start equal to the length, 288, cannot be met, so the answer is 416 with a
        // Content-Range that gives only the size.
        val luar = layani("/bunyi.mp3", "bytes=288-")
        assertEquals(416, luar.statusCode)
        assertEquals("bytes */288", luar.responseHeaders["Content-Range"])
    }
}
