/*
 * Checks the plain rules of ShiftEntry, ShiftReportSnapshot and the CSV writer on fixed dates;
 * entry() defaults to a rate of 10 with no break and no payment.
 */
package store.tastyplay.shiftledger

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth

class RulesTest {
    private fun entry(date: String, start: Int, end: Int, pause: Int = 0, rate: String = "10", paid: String = "0") =
        ShiftEntry(LocalDate.parse(date), start, end, pause, BigDecimal(rate), BigDecimal(paid))

    @Test
    fun minutesAndEstimate() {
        // The shift crosses midnight: 1440 − 1320 + 360 = 480 minutes, less a 30-minute break,
        // gives 450.
        assertEquals(450, entry("2026-03-01", 1320, 360, 30).minutes)
        // A 10-minute shift with a 30-minute break is clamped to 0, not negative.
        assertEquals(0, entry("2026-03-01", 600, 610, 30).minutes)
        // 50 minutes at 10 per hour is 8.333…, shown with two decimals as 8.33.
        assertEquals(BigDecimal("8.33"), entry("2026-03-01", 600, 650).estimate)
    }

    @Test
    fun snapshotKeepsTheMonthInDateOrderAndSumsIt() {
        val snapshot = ShiftReportSnapshot(YearMonth.of(2026, 3), listOf(
            entry("2026-03-20", 600, 660, paid = "5"), entry("2026-04-01", 600, 700), entry("2026-03-02", 600, 630)))
        assertEquals(listOf(LocalDate.parse("2026-03-02"), LocalDate.parse("2026-03-20")), snapshot.rows.map { it.date })
        assertEquals(90L, snapshot.minutes)
        assertEquals(BigDecimal("15.00"), snapshot.estimate)
        assertEquals(BigDecimal("5"), snapshot.paid)
    }

    @Test
    fun csvQuotesCellsAndWritesDecimalCommas() {
        // An inner quote is doubled and the whole cell is quoted, so the semicolon stays inside
        // it.
        assertEquals("\"a\"\"b;c\"", ShiftReports.csvCell("a\"b;c"))
        val output = ByteArrayOutputStream()
        ShiftReports.writeCsv(ShiftReportSnapshot(YearMonth.of(2026, 3), listOf(entry("2026-03-02", 510, 610, 10, "12.5", "3"))), output)
        val lines = output.toString(Charsets.UTF_8).split("\r\n")
        // The header, the row and an empty tail after the final CRLF make three parts.
        assertEquals(3, lines.size)
        // 510 to 610 is 100 minutes, less 10, so 90 minutes or 1,5000 h. That earns 1.5 × 12.5 =
        // 18,75, and after 3,00 paid, 15,75 remains.
        assertEquals("\"2026-03\";\"2026-03-02\";\"08:30\";\"10:10\";\"10\";\"90\";\"1,5000\";\"12,50\";\"18,75\";\"3,00\";\"15,75\"", lines[1])
    }
}
