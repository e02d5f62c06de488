/*
 * Serves files from the app's assets web folder as WebView responses. layani normalizes the path,
 * picks a MIME type from the extension, sends audio to media and opens every other file directly
 * with cache headers. media measures the asset, parses the Range header, skips the stream to the
 * start offset and wraps it in BatasMasukan so only the requested bytes are read. Failures on
 * these paths become an empty 404 from tidakAda.
 */
package id.briribex.amainex

import android.content.Context
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Menyajikan berkas dari folder assets/web:
 * - berkas biasa disajikan no-cache
 * - berkas di bawah `assets/` disajikan immutable + umur panjang
 * - audio disajikan dengan dukungan Range.
 */
object AsetLokal {

    /**
     * Keys are lowercase extensions; unknown ones fall back to application/octet-stream.
     */
    private val JENIS = mapOf(
        "html" to "text/html",
        "js" to "text/javascript",
        "css" to "text/css",
        "json" to "application/json",
        "svg" to "image/svg+xml",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "webp" to "image/webp",
        "woff" to "font/woff",
        "woff2" to "font/woff2",
        "ttf" to "font/ttf",
        "glb" to "model/gltf-binary",
        "gltf" to "model/gltf+json",
        "mp3" to "audio/mpeg",
        "ogg" to "audio/ogg",
        "txt" to "text/plain",
    )

    fun layani(ctx: Context, jalurMasuk: String, range: String? = null): WebResourceResponse {
        // Any path containing ".." gets a 404 before assets are opened.
        if (jalurMasuk.contains("..")) return tidakAda()
        // Jalur kosong atau tanpa ekstensi berkas pada segmen terakhirnya
        // disajikan sebagai index.html.
        var s = jalurMasuk.trimStart('/')
        // Example: "/docs/" trims to "docs/", whose last segment is empty, so the root index.html
        // is served, not docs/index.html.
        if (s.isEmpty() || !s.substringAfterLast('/').contains('.')) s = "index.html"
        val ext = s.substringAfterLast('.', "").lowercase()
        val jenis = JENIS[ext] ?: "application/octet-stream"
        if (jenis.startsWith("audio/")) return media(ctx, "web/$s", jenis, range)
        return try {
            val aliran = ctx.assets.open("web/$s")
            // Charset is set only for text-like types, e.g. image/svg+xml ends with xml and gets
            // utf-8.
            val teks = jenis.startsWith("text/") || jenis.endsWith("json") || jenis.endsWith("xml")
            WebResourceResponse(jenis, if (teks) "utf-8" else null, aliran).apply {
                // Files under assets/ may be cached for a year without revalidation; all others
                // are revalidated on each load.
                setResponseHeaders(mapOf(
                    "Cache-Control" to if (s.startsWith("assets/"))
                        "public, max-age=31536000, immutable" else "no-cache",
                    "X-Content-Type-Options" to "nosniff",
                ))
            }
        } catch (e: Exception) {
            tidakAda()
        }
    }

    /* Dukungan HTTP Range: menjawab 206 untuk header Range yang valid, 200 penuh
     * tanpanya, dan 416 bila jangkauan di luar berkas. */
    private fun media(ctx: Context, aset: String, jenis: String, range: String?): WebResourceResponse {
        // Total length comes from openFd; if it throws, the audio request gets 404.
        val panjang = try {
            ctx.assets.openFd(aset).use { it.length }
        } catch (e: Exception) {
            return tidakAda()
        }
        try {
            // No Range header leaves cocok null, so the whole file is sent with 200.
            val cocok = range?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
            var awal = cocok?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            var akhir = cocok?.groupValues?.get(2)?.toLongOrNull() ?: (panjang - 1)
            // Example: length 1000 and "bytes=-200" give awal 800, akhir 999.
            if (cocok != null && cocok.groupValues[1].isEmpty()) {  // bentuk "-N": N byte terakhir
                awal = maxOf(0, panjang - akhir)
                akhir = panjang - 1
            }
            // Example: "bytes=500-5000" on 1000 bytes is clamped to 500-999.
            if (akhir >= panjang) akhir = panjang - 1
            if (awal > akhir || awal >= panjang) {
                return WebResourceResponse(jenis, null, 416, "Range Not Satisfiable",
                    mapOf("Content-Range" to "bytes */$panjang"), ByteArrayInputStream(ByteArray(0)))
            }
            val aliran = ctx.assets.open(aset)
            var tunggakan = awal
            // skip may move fewer bytes than asked, so it loops; a non-positive result stops the
            // loop instead of spinning.
            while (tunggakan > 0) {
                val lompat = aliran.skip(tunggakan)
                if (lompat <= 0) break
                tunggakan -= lompat
            }
            // Inclusive range: 800-999 gives 200 bytes.
            val panjangIsi = akhir - awal + 1
            val header = mutableMapOf(
                "Accept-Ranges" to "bytes",
                "Content-Length" to panjangIsi.toString(),
                "Cache-Control" to "no-cache",
            )
            if (cocok != null) header["Content-Range"] = "bytes $awal-$akhir/$panjang"
            return WebResourceResponse(jenis, null, if (cocok != null) 206 else 200,
                if (cocok != null) "Partial Content" else "OK", header, BatasMasukan(aliran, panjangIsi))
        } catch (e: Exception) {
            return tidakAda()
        }
    }

    /* Membaca paling banyak `sisa` byte dari aliran asal. */
    private class BatasMasukan(private val asal: InputStream, private var sisa: Long) : InputStream() {
        /**
         * The budget drops only when a byte was actually read, so end of stream consumes nothing.
         */
        override fun read(): Int {
            if (sisa <= 0) return -1
            val b = asal.read(); if (b >= 0) sisa--
            return b
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (sisa <= 0) return -1
            // Each read is capped at the remaining budget, so reading never passes akhir.
            val n = asal.read(b, off, minOf(len.toLong(), sisa).toInt())
            if (n > 0) sisa -= n
            return n
        }
        override fun close() = asal.close()
    }

    /**
     * Shared empty 404 for missing files, bad paths and exceptions.
     */
    private fun tidakAda() = WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
        emptyMap(), ByteArrayInputStream(ByteArray(0)))
}
