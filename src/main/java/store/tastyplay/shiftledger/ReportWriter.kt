/*
 * Writes a report snapshot to a user-chosen Uri on the IO dispatcher. The format "pdf" gives a
 * PDF; any other value gives CSV.
 */
package store.tastyplay.shiftledger

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReportWriter(private val context: Context, private val uri: Uri, private val format: String, private val snapshot: ShiftReportSnapshot) {
    suspend fun write() {
        withContext(Dispatchers.IO) {
            // use closes the stream even if the writer throws; a null stream raises
            // IllegalStateException through error.
            context.contentResolver.openOutputStream(uri, "w")?.use { output ->
                if (format == "pdf") ShiftReports.writePdf(snapshot, output) else ShiftReports.writeCsv(snapshot, output)
            } ?: error("Не удалось открыть выбранный файл")
        }
    }
}
