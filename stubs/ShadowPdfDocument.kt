/*
 * STAND-IN, test host only: a Robolectric shadow of android.graphics.pdf.PdfDocument. The host has
 * no native PDF backend (the real startPage throws "document is closed!"), so here each page's
 * canvas draws on a Bitmap (twice the page's size in points, the canvas scaled by 2 so callers
 * draw in points), and writeTo writes a plain PDF 1.4 file whose every page shows its bitmap as a
 * Flate-compressed RGB image. Text only reaches the bitmap under @GraphicsMode(NATIVE).
 * Install with @Config(shadows = [ShadowPdfDocument::class]).
 */
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Rasterizes instead of recording vector drawing: startPage builds a Page by reflection on a
 * scaled canvas over a fresh white bitmap, finishPage files that page's info and bitmap at the
 * same index, and writeTo assembles the whole file in memory before a single write to the stream.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pageInfos = mutableListOf<PdfDocument.PageInfo>()
    private val bitmaps = mutableListOf<Bitmap>()
    private var currentPage: PdfDocument.Page? = null
    private var currentBitmap: Bitmap? = null
    private var closed = false

    /** Opens no native document (and so no close guard). */
    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(currentPage == null) { "Previous page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        canvas.scale(SCALE.toFloat(), SCALE.toFloat())
        val constructor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        val page = constructor.newInstance(canvas, pageInfo)
        currentPage = page
        currentBitmap = bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        require(page === currentPage) { "invalid page" }
        // The page is never marked finished, so its canvas stays drawable after finishPage. In the
        // real class, finishing releases the page's canvas and getCanvas then returns null.
        pageInfos.add(page.info)
        bitmaps.add(currentBitmap!!)
        currentPage = null
        currentBitmap = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pageInfos.toList()

    @Implementation
    protected fun close() {
        closed = true
        currentPage = null
        currentBitmap = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(currentPage == null) { "Current page not finished!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets.add(pdf.size())
            val head = if (stream == null) "${offsets.size} 0 obj\n$body\nendobj\n"
            else "${offsets.size} 0 obj\n$body\nstream\n"
            pdf.write(head.toByteArray(Charsets.ISO_8859_1))
            if (stream != null) {
                pdf.write(stream)
                pdf.write("\nendstream\nendobj\n".toByteArray(Charsets.ISO_8859_1))
            }
        }
        pdf.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1))
        // Objects: 1 catalog, 2 page tree, then per page: page, content stream, image.
        val kids = pageInfos.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pageInfos.size} >>")
        pageInfos.forEachIndexed { i, info ->
            val first = 3 + i * 3
            val w = info.pageWidth
            val h = info.pageHeight
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Contents ${first + 1} 0 R " +
                "/Resources << /XObject << /Im0 ${first + 2} 0 R >> >> >>")
            val content = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray(Charsets.ISO_8859_1)
            obj("<< /Length ${content.size} >>", content)
            val image = rgbDeflated(bitmaps[i])
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmaps[i].width} /Height ${bitmaps[i].height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${image.size} >>", image)
        }
        val xref = pdf.size()
        val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append(String.format(java.util.Locale.ROOT, "%010d 00000 n \n", it)) }
        table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.write(table.toString().toByteArray(Charsets.ISO_8859_1))
        out.write(pdf.toByteArray())
    }

    private fun rgbDeflated(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val row = IntArray(w)
        val rgb = ByteArray(w * 3)
        val bytes = ByteArrayOutputStream()
        DeflaterOutputStream(bytes).use { z ->
            for (y in 0 until bitmap.height) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1)
                for (x in 0 until w) {
                    val p = row[x]
                    rgb[x * 3] = (p shr 16).toByte()
                    rgb[x * 3 + 1] = (p shr 8).toByte()
                    rgb[x * 3 + 2] = p.toByte()
                }
                z.write(rgb)
            }
        }
        return bytes.toByteArray()
    }

    private companion object {
        const val SCALE = 2
    }
}
