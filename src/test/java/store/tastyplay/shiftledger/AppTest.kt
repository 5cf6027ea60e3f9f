/*
 * Drives MainActivity under Robolectric through the Compose rule, end to end. A shift is entered
 * by typing into the labelled fields and tapping Добавить, and the results are checked as visible
 * text. Exports are completed by answering the captured create-document request with a temp file
 * and reading the file back. Billing state lives in a global object, so it is cleared after each
 * test to keep one test's purchase out of the next.
 */
package store.tastyplay.shiftledger

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Same dd.MM.yyyy pattern the form parses, so add(today, …) always yields a valid date.
     */
    private val today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    /**
     * Built the way ShiftScreen builds its header, with a Russian locale and a title-cased first
     * letter.
     */
    private val monthName = YearMonth.now().format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale("ru", "RU")))
        .replaceFirstChar { it.titlecase() }

    @After
    fun unpaid() = AppStoreBilling.owned.clear()

    private fun add(vararg values: String) {
        // zip stops at the shorter list, so fields without a value keep what they held;
        // performTextReplacement replaces the whole field text.
        listOf("Дата", "Начало", "Конец", "Перерыв, мин", "Ставка, ₽/ч", "Получено, ₽").zip(values)
            .forEach { (label, value) -> rule.onNodeWithText(label).performTextReplacement(value) }
        rule.onNodeWithText("Добавить").performClick()
    }

    /**
     * substring lets a fragment such as a row or summary match inside a longer Text; assertExists
     * fails when no node matches.
     */
    private fun shown(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    /** Answers the save dialog with a file and gives what the report wrote there. */
    private fun export(button: String): String {
        rule.onNodeWithText(button).performClick()
        // This takes the intent that the CreateDocument launcher started, which must be
        // ACTION_CREATE_DOCUMENT.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val file = File.createTempFile("report", button)
        // Delivering RESULT_OK with a file URI reaches rememberExport's callback, which writes the
        // report into that file.
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The write runs in a coroutine on the main looper, so the looper is idled until a toast
        // appears; waitUntil fails on timeout.
        rule.waitUntil { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Отчёт сохранён", ShadowToast.getTextOfLatestToast())
        return file.readText()
    }

    @Test
    fun startsOnTheCurrentMonth() {
        shown(monthName)
        shown("Смен: 0   Рабочее время: 0:00")
    }

    @Test
    fun addedShiftsShowWithTotalsAndStayAfterRestart() {
        // The shift crosses midnight, running from 1320 to 360, which is 480 minutes less a
        // 30-minute break, or 450 = 7:30, worth 7.5 × 200 = 1500.00. The next row gives 4 h ×
        // 150.5 = 602.00 and shows that a decimal comma is accepted.
        add(today, "22:00", "06:00", "30", "200", "1000")
        add(today, "08:00", "12:00", "0", "150,5", "0")
        // After the first pass the activity is recreated and the same text is checked again, which
        // proves entries are reloaded from preferences.
        repeat(2) {
            shown("22:00–06:00  перерыв 30 мин  7:30  1500.00 ₽  получено 1000.00 ₽")
            shown("08:00–12:00  перерыв 0 мин  4:00  602.00 ₽  получено 0.00 ₽")
            shown("Смен: 2   Рабочее время: 11:30")
            shown("По ставке: 2102.00 ₽   Получено: 1000.00 ₽   Остаток: 1102.00 ₽")
            rule.activityRule.scenario.recreate()
        }
    }

    @Test
    fun aWrongFieldAddsNothingAndIsNamed() {
        // 25:00 fails to parse, so index 1 (Начало) is named and no shift is counted.
        add(today, "25:00", "06:00", "0", "200", "0")
        shown("Неверное поле «Начало»")
        shown("Смен: 0")
    }

    @Test
    fun anotherMonthShowsOnlyItsRows() {
        // Day 3 of last month versus today; after ‹ only the one-hour shift is counted and today's
        // row is gone.
        add(YearMonth.now().minusMonths(1).atDay(3).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), "09:00", "10:00", "0", "100", "0")
        add(today, "08:00", "12:00", "0", "100", "0")
        rule.onNodeWithText("‹").performClick()
        shown("Смен: 1   Рабочее время: 1:00")
        rule.onNodeWithText("08:00–12:00", substring = true).assertDoesNotExist()
    }

    @Test
    fun csvExportWritesTheHeaderAndRows() {
        add(today, "08:00", "09:30", "0", "100", "50")
        val csv = export("CSV")
        // A byte order mark is followed by quoted cells separated by semicolons.
        assertTrue(csv.startsWith("\uFEFF\"Период\";\"Дата\""))
        // 08:00 to 09:30 is 90 minutes, or 1,5000 h. At a rate of 100,00 this earns 150,00, and
        // after 50,00 paid, 100,00 remains.
        assertTrue(csv.contains("\"08:00\";\"09:30\";\"0\";\"90\";\"1,5000\";\"100,00\";\"150,00\";\"50,00\";\"100,00\"\r\n"))
    }

    @Test
    fun pdfWhileUnpaidShowsTheProScreenAndBuyingEndsUnpaid() {
        // While unpaid, PDF shows the PRO toast and dialog and starts no save dialog.
        rule.onNodeWithText("PDF").performClick()
        assertEquals("Отчёт PDF — функция PRO", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // AppStoreBilling owns nothing here, so buying reports unpaid, a toast follows and the
        // label stays.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
        assertEquals("Покупка не прошла", ShadowToast.getTextOfLatestToast())
        shown("PRO не активен")
    }

    @Test
    fun paidProExportsThePdf() {
        // The screen first composed with PRO inactive. Owning the product alone does not
        // recompose; the purchase callback's revision bump does, so the screen then shows PRO
        // активен.
        AppStoreBilling.owned += ProPurchase.PRODUCT
        rule.onNodeWithText("PRO").performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shown("PRO активен")
        add(today, "22:00", "06:00", "30", "200", "1000")
        val pdf = export("PDF")
        // The same overnight shift as before leaves 1500.00 − 1000.00 = 500.00; the text comes
        // from the PDF shadow's plain-text output.
        listOf("Табель смен", monthName, today, "22:00", "06:00", "30 мин", "7:30", "200.00", "1500.00", "1000.00", "500.00",
            "Смен: 1   Рабочее время: 7:30", "Остаток по записям: 500.00 ₽", "Страница 1").forEach {
            assertTrue(it, pdf.contains(it))
        }
    }

    @Test
    fun pdfPagesAndEmptyMonth() {
        // There are 40 eight-hour rows (480 to 960 minutes) on days it % 28 + 1, enough for at
        // least two pages.
        val month = YearMonth.of(2026, 3)
        val rows = (1..40).map { ShiftEntry(month.atDay(it % 28 + 1), 480, 960, 0, BigDecimal.TEN, BigDecimal.ZERO) }
        val pages = ByteArrayOutputStream().also { ShiftReports.writePdf(ShiftReportSnapshot(month, rows), it) }.toString()
        assertTrue(pages.contains("Табель смен • 2026-03 • Страница 2"))
        // The shadow separates pages with form feeds, so this asserts that "Страница" appears
        // exactly once per page.
        assertEquals(pages.split("\u000C").size, Regex("Страница").findAll(pages).count())
        val empty = ByteArrayOutputStream().also { ShiftReports.writePdf(ShiftReportSnapshot(month, emptyList()), it) }.toString()
        // An empty month still produces a document carrying the no-shifts message.
        assertTrue(empty.contains("В выбранном месяце нет записанных смен."))
    }
}
