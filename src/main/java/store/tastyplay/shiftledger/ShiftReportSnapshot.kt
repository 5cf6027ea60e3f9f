/*
 * Keeps only entries from the given month, sorted by date, and computes the totals once when the
 * snapshot is built.
 */
package store.tastyplay.shiftledger

import java.math.BigDecimal
import java.time.YearMonth

data class ShiftReportSnapshot(val month: YearMonth, val entries: List<ShiftEntry>) {
    /**
     * sortedBy is stable, so same-day entries keep their input order.
     */
    val rows = entries.filter { YearMonth.from(it.date) == month }.sortedBy(ShiftEntry::date)
    /**
     * Summed as Long; an empty month gives zero for every total.
     */
    val minutes = rows.sumOf { it.minutes.toLong() }
    val estimate = rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.estimate }
    val paid = rows.fold(BigDecimal.ZERO) { sum, row -> sum + row.paid }
}
