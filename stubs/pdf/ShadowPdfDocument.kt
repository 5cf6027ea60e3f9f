// Stand-in for Android's PDF renderer, the native side of android.graphics.pdf.PdfDocument, which
// Robolectric lacks. A Robolectric shadow, registered for every run in robolectric.properties: it
// gives the document and its pages working handles, and writes, in place of a PDF, a plain-text
// rendition of what was drawn: each page's text in drawing order, pages apart by a form feed.
package store.tastyplay.shiftledger

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject
    private lateinit var document: PdfDocument
    private val pages = mutableListOf<Canvas>()

    @Implementation
    fun nativeCreateDocument() = 1L

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        Shadow.directlyOn<PdfDocument.Page, PdfDocument>(document, PdfDocument::class.java, "startPage",
            ClassParameter.from(PdfDocument.PageInfo::class.java, info)).also { pages += it.canvas }

    @Implementation
    fun nativeWriteTo(handle: Long, output: OutputStream, chunk: ByteArray) {
        val text = pages.joinToString("\u000C") { canvas ->
            val shadow = shadowOf(canvas)
            (0 until shadow.textHistoryCount).joinToString("") { shadow.getDrawnTextEvent(it).text + "\n" }
        }
        output.write(text.toByteArray())
    }

    companion object {
        // The page's canvas is released when the page is finished, so its handle must be one that
        // Robolectric's canvas registry holds.
        @JvmStatic
        @Implementation
        fun nativeStartPage(handle: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster",
                ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }
}
