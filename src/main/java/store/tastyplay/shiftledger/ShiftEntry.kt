/*
 * Holds one shift whose times are minutes of the day; minutes handles overnight spans and breaks,
 * and estimate converts them to pay.
 */
package store.tastyplay.shiftledger

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

data class ShiftEntry(
    val date: LocalDate,
    val startMinute: Int,
    val endMinute: Int,
    val breakMinutes: Int,
    val hourlyRate: BigDecimal,
    val paid: BigDecimal,
) {
    val minutes: Int get() {
        // For a shift from 22:00 (1320) to 06:00 (360), the result is 360+1440-1320=480. Equal
        // start and end counts as 1440.
        val raw = if (endMinute > startMinute) endMinute - startMinute else endMinute + 1_440 - startMinute
        // A break longer than the span gives 0, not a negative value.
        return (raw - breakMinutes).coerceAtLeast(0)
    }
    /**
     * For example, a rate of 300 over 450 minutes gives 135000/60=2250.00, rounded half-up to 2
     * places.
     */
    val estimate: BigDecimal get() = hourlyRate.multiply(BigDecimal(minutes)).divide(BigDecimal(60), 2, RoundingMode.HALF_UP)
}
