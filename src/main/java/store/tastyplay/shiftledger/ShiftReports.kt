/*
 * Exports one month's shift snapshot either as semicolon-separated CSV or as a paginated A4 PDF
 * drawn with Android's PdfDocument. Both formats use the shared helpers that turn minute counts
 * and BigDecimal money into text, and both compute the remaining sum as estimate minus paid, per
 * row and for the month. writeCsv assembles the whole text in memory and writes it once as UTF-8.
 * writePdf's local helpers share a mutable current page and y cursor, so startPage must open a
 * page before anything is drawn, and finishPage must close it before writeTo.
 */
package store.tastyplay.shiftledger

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.format.DateTimeFormatter
import java.util.Locale

object ShiftReports {
    val locale = Locale("ru", "RU")

    /**
     * Turns a minute of the day into zero-padded hours and minutes, e.g. 545 gives "09:05"; hours
     * are not wrapped at 24.
     */
    fun clock(minute: Int) = "%02d:%02d".format(Locale.ROOT, minute / 60, minute % 60)
    /**
     * Rounds half up to two places, e.g. 12.345 gives "12.35"; toPlainString keeps large or small
     * values out of exponent notation.
     */
    fun amount(value: BigDecimal) = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
    private fun csvAmount(value: BigDecimal) = amount(value).replace('.', ',')
    /**
     * Quotes every value and doubles inner quotes, so a value with a semicolon or a quote stays in
     * one cell: a"b becomes "a""b".
     */
    fun csvCell(value: String) = "\"${value.replace("\"", "\"\"")}\""
    /**
     * Hours are neither padded nor capped, e.g. 125 gives "2:05" and 1500 gives "25:00".
     */
    fun duration(minutes: Long) = "%d:%02d".format(Locale.ROOT, minutes / 60,
        minutes % 60)

    fun writeCsv(report: ShiftReportSnapshot, output: OutputStream) {
        val header = listOf("Период", "Дата", "Начало", "Конец", "Перерыв, мин",
            "Рабочее время, мин", "Рабочие часы", "Ставка, руб/ч", "Расчёт по ставке, руб",
            "Получено, руб", "Остаток, руб")
        // The text starts with U+FEFF, which encodes as the UTF-8 byte order mark, so spreadsheet
        // readers can detect the encoding of the Cyrillic text.
        val builder = StringBuilder("\uFEFF")
            .append(header.joinToString(";", transform = ::csvCell))
            .append("\r\n")
        report.rows.forEach { entry ->
            val hours = BigDecimal(entry.minutes).divide(BigDecimal(60), 4, RoundingMode.HALF_UP)
            // This is negative when more was paid than the rate estimate.
            val remaining = entry.estimate.subtract(entry.paid)
            builder.append(arrayOf(
                report.month.toString(), entry.date.toString(), clock(entry.startMinute),
                clock(entry.endMinute), entry.breakMinutes.toString(), entry.minutes.toString(),
                // Numeric cells use a decimal comma.
                hours.toPlainString().replace('.', ','), csvAmount(entry.hourlyRate), csvAmount(entry.estimate),
                csvAmount(entry.paid), csvAmount(remaining),
            ).joinToString(";", transform = ::csvCell)).append("\r\n")
        }
        // The stream is written in one call and is neither flushed nor closed here.
        output.write(builder.toString().toByteArray(Charsets.UTF_8))
    }

    fun writePdf(report: ShiftReportSnapshot, output: OutputStream) {
        val document = PdfDocument()
        val darkText = Color.rgb(32, 43, 56)
        val accent = Color.rgb(24, 58, 98)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = darkText; textSize = 10f
        }
        val bold = Paint(text).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val line = Paint().apply { color = Color.rgb(215, 223, 233); strokeWidth = .7f }
        val tableHeaderBackground = Paint().apply { color = Color.rgb(238, 243, 249) }
        val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", locale)
        // The standalone month name is capitalised with the same locale.
        val monthName = report.month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
            .replaceFirstChar { it.titlecase(locale) }
        // x-boundaries of columns in PDF points.
        val bounds = floatArrayOf(38f, 105f, 154f, 203f, 244f, 290f, 363f, 437f, 493f, 558f)
        // page is null whenever no page is open; y is the baseline where the next row or summary
        // line is drawn.
        var page: PdfDocument.Page? = null
        var pageNumber = 0
        var y = 0f

        // Shrinks the font in 0.25-point steps, never below 7 points, while the text is wider than
        // the cell; whatever still overflows is wrapped by lines.
        fun cellPaint(value: String, width: Float, base: Paint): Paint {
            val paint = Paint(base)
            while (paint.textSize > 7f && paint.measureText(value) > width) paint.textSize -= .25f
            return paint
        }

        // breakText returns how many characters fit; coerceAtLeast(1) ensures the loop still ends
        // when a single character is wider than the cell. An empty value yields one empty line, so
        // it still counts as one line of height.
        fun lines(value: String, width: Float, paint: Paint): List<String> {
            val result = mutableListOf<String>()
            var remaining = value
            while (remaining.isNotEmpty()) {
                val count = paint.breakText(remaining, true, width, null).coerceAtLeast(1)
                result += remaining.take(count)
                remaining = remaining.drop(count)
            }
            return result.ifEmpty { listOf("") }
        }

        fun drawCell(value: String, cell: Int, top: Float, header: Boolean): Int {
            // Leaves 4 points of padding on each side; cell must be below 9 because bounds holds
            // 10 edges. Wrapped lines are drawn 12 points apart.
            val width = bounds[cell + 1] - bounds[cell] - 8f
            val paint = cellPaint(value, width, if (header) bold else text)
            val wrapped = lines(value, width, paint)
            wrapped.forEachIndexed { index, part -> page!!.canvas.drawText(part, bounds[cell] + 4f,
                top + index * 12f, paint) }
            return wrapped.size
        }

        // Does nothing when no page is open, so startPage can call it on the first page.
        fun finishPage() {
            val activePage = page ?: return
            activePage.canvas.drawLine(38f, 790f, 558f, 790f, line)
            activePage.canvas.drawText("Табель смен • ${report.month} • Страница $pageNumber",
                38f, 808f, text)
            document.finishPage(activePage)
            page = null
        }

        // The header block ends at 130 (50+26+20+17+17); the table header band spans 130 to 157,
        // its labels sit on 147, and the first row starts at y = 179.
        fun startPage() {
            finishPage()
            pageNumber += 1
            page = document.startPage(PdfDocument.PageInfo.Builder(595, 842,
                pageNumber).create())
            val canvas = page!!.canvas
            var headerY = 50f
            Paint(bold).apply { color = accent; textSize = 22f }.also {
                canvas.drawText("Табель смен", 38f, headerY, it)
            }
            headerY += 26f
            Paint(bold).apply { textSize = 13f }.also { canvas.drawText(monthName, 38f, headerY, it) }
            headerY += 20f
            canvas.drawText("Записи: ${report.rows.size} • Рабочее время: ${duration(report.minutes)}",
                38f, headerY, text)
            headerY += 17f
            canvas.drawText("Начисление рассчитано по введённой ставке, без налогов и надбавок.",
                38f, headerY, text)
            headerY += 17f
            canvas.drawRect(38f, headerY, 558f, headerY + 27f, tableHeaderBackground)
            val columns = listOf("Дата", "Начало", "Конец", "Перерыв", "Время", "Ставка ₽/ч",
                "Расчёт ₽", "Получено ₽", "Остаток ₽")
            columns.forEachIndexed { index, value -> drawCell(value, index, headerY + 17f, true) }
            y = headerY + 49f
        }

        // Wraps at 520 points, the table width, and checks each wrapped line on its own, so a
        // summary can continue on a new page.
        fun drawSummaryLine(value: String, paint: Paint = text) {
            val wrapped = lines(value, 520f, paint)
            wrapped.forEach { part ->
                if (y + 20f > 775f) startPage()
                page!!.canvas.drawText(part, 38f, y + 12f, paint)
                y += 20f
            }
        }

        try {
            startPage()
            if (report.rows.isEmpty()) {
                // An empty month prints this notice and still gets the summary block below.
                page!!.canvas.drawText("В выбранном месяце нет записанных смен.", 42f, y, text)
                y += 30f
            }
            report.rows.forEach { row ->
                val remaining = row.estimate.subtract(row.paid)
                val values = listOf(row.date.format(dateFormatter), clock(row.startMinute),
                    clock(row.endMinute), "${row.breakMinutes} мин", duration(row.minutes.toLong()),
                    amount(row.hourlyRate), amount(row.estimate), amount(row.paid),
                    amount(remaining))
                // Measures each cell with the same shrink and wrap as drawCell, and takes the
                // tallest: lines × 12 + 14, at least 26, so two lines give 38.
                val height = (values.mapIndexed { index, value ->
                    val width = bounds[index + 1] - bounds[index] - 8f
                    lines(value, width, cellPaint(value, width, text)).size
                }.maxOrNull() ?: 1).let { maxOf(26f, it * 12f + 14f) }
                // Breaking at 758 keeps rows clear of the footer rule at 790.
                if (y + height > 758f) startPage()
                values.forEachIndexed { index, value -> drawCell(value, index, y, false) }
                // The separator is drawn 14 points above the next row's baseline, at y + 12 for a
                // one-line row.
                page!!.canvas.drawLine(38f, y + height - 14f, 558f, y + height - 14f, line)
                y += height
            }
            // 145 points covers all six summary lines at 20 each plus a margin, so the block
            // starts on one page unless long lines wrap.
            if (y + 145f > 775f) startPage()
            drawSummaryLine("Итоги месяца", bold)
            drawSummaryLine("Смен: ${report.rows.size}   Рабочее время: " +
                duration(report.minutes))
            drawSummaryLine("По ставке: ${amount(report.estimate)} ₽")
            drawSummaryLine("Получено: ${amount(report.paid)} ₽")
            val remaining = report.estimate.subtract(report.paid)
            drawSummaryLine("Остаток по записям: ${amount(remaining)} ₽", bold)
            drawSummaryLine("Отчёт составлен из локальных записей пользователя.")
            // PdfDocument fails in writeTo while a page is still open, so the last page is closed
            // first.
            finishPage()
            document.writeTo(output)
        } finally {
            // Releases the document even when drawing or writing throws.
            document.close()
        }
    }
}
