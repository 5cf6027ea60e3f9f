/*
 * Renders the month ledger as one Compose screen. Shifts are stored as text lines in
 * SharedPreferences and loaded once into state. They are then filtered and summed for the chosen
 * month through ShiftReportSnapshot, and extended from a six-field form whose strings parse()
 * turns into ShiftEntry values. Each added shift rewrites the whole stored list. CSV export is
 * open to all, while PDF export goes through ProUi.guard, and both use the system save dialog
 * through rememberExport. When consent is null, a one-time dialog asks about ads and hands the
 * answer to consentSave.
 */
package store.tastyplay.shiftledger

import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter

val Navy = Color(24, 58, 98)
val Amber = Color(255, 179, 0)
val Paper = Color(247, 244, 236)

/**
 * Shared by the form's prefilled date and by parse, so the prefilled date always parses.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", ShiftReports.locale)
/**
 * Order matches parse's indices and ShiftEntry's arguments; the labels also name the bad field in
 * the error and are how AppTest finds each input.
 */
private val fields = listOf("Дата", "Начало", "Конец", "Перерыв, мин", "Ставка, ₽/ч", "Получено, ₽")

/**
 * Entries are kept under "entries", a line each: date;start;end;break;rate;paid.
 */
private fun load(preferences: SharedPreferences) =
    preferences.getString("entries", "")!!.lines().filter(String::isNotEmpty).map { line ->
        val cells = line.split(';')
        // Each line must hold the six cells written by line(), with the date in ISO form as
        // LocalDate.toString gives it, e.g. 2026-03-02.
        ShiftEntry(LocalDate.parse(cells[0]), cells[1].toInt(), cells[2].toInt(), cells[3].toInt(),
            BigDecimal(cells[4]), BigDecimal(cells[5]))
    }

/**
 * Counterpart of load; toPlainString writes amounts such as 150.5 without exponent notation.
 */
private fun ShiftEntry.line() =
    "$date;$startMinute;$endMinute;$breakMinutes;${hourlyRate.toPlainString()};${paid.toPlainString()}"

private fun rubles(value: BigDecimal) = "${ShiftReports.amount(value)} ₽"

/**
 * Field [index] of the form as ShiftEntry takes it, or null when it does not parse. Amounts take
 * a comma or a point.
 */
private fun parse(index: Int, value: String): Any? = runCatching {
    // Any exception is turned into null by runCatching. Examples: "22:00" becomes 1320 minutes
    // since midnight, "25:00" fails and gives null, and the amount "150,5" becomes 150.5.
    when (index) {
        0 -> LocalDate.parse(value.trim(), dateFormatter)
        1, 2 -> LocalTime.parse(value.trim()).let { it.hour * 60 + it.minute }
        3 -> value.trim().toInt()
        else -> BigDecimal(value.trim().replace(',', '.'))
    }
}.getOrNull()

/**
 * Opens the save dialog for the report, writes it to the chosen file and says how that went.
 */
@Composable
private fun rememberExport(activity: ComponentActivity, format: String, mime: String, snapshot: ShiftReportSnapshot): () -> Unit {
    val scope = rememberCoroutineScope()
    // A cancelled save dialog gives a null uri, and then nothing is written and no toast appears.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) {
            // A failure while creating or writing the report becomes the toast text, using its
            // message or, when that is null, its toString.
            val message = runCatching { ReportWriter(activity, uri, format, snapshot).write() }
                .fold({ "Отчёт сохранён" }, { it.message ?: it.toString() })
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
    // The suggested file name uses the month, e.g. Табель-2026-03.csv for March 2026.
    return { launcher.launch("Табель-${snapshot.month}.$format") }
}

@Composable
fun ShiftScreen(preferences: SharedPreferences, consent: Boolean?, consentSave: (Boolean) -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    // Because of remember, load runs only on first composition; after that the add button keeps
    // state and preferences in step.
    var entries by remember { mutableStateOf(load(preferences)) }
    var month by remember { mutableStateOf(YearMonth.now()) }
    // Defaults are today's date, empty times and rate, and 0 for break and paid. Being remember
    // rather than rememberSaveable, the typed values are lost when the activity is recreated,
    // while entries come back from preferences.
    val form = remember { mutableStateListOf(LocalDate.now().format(dateFormatter), "", "", "0", "", "0") }
    var error by remember { mutableStateOf("") }
    // consent is read only on first composition; afterwards the dialog is driven by asking alone.
    var asking by remember { mutableStateOf(consent == null) }
    // Rebuilt on every recomposition, so a month change or a new entry updates the rows, the
    // totals and what both exports write.
    val snapshot = ShiftReportSnapshot(month, entries)
    val csv = rememberExport(activity, "csv", "text/csv", snapshot)
    val pdf = rememberExport(activity, "pdf", "application/pdf", snapshot)
    // Reading the revision recomposes the screen when the purchase changes.
    val pro = ProUi.revision.let { ProPurchase(activity).active() }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
        .verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { month = month.minusMonths(1) }) { Text("‹") }
            // LLLL gives the standalone month name, and its first letter is title-cased.
            Text(month.format(DateTimeFormatter.ofPattern("LLLL yyyy", ShiftReports.locale)).replaceFirstChar { it.titlecase(ShiftReports.locale) },
                color = Navy, style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { month = month.plusMonths(1) }) { Text("›") }
        }
        Text("Смен: ${snapshot.rows.size}   Рабочее время: ${ShiftReports.duration(snapshot.minutes)}")
        // The remainder is estimate minus paid and goes negative when more was paid, e.g. 2102.00
        // − 1000.00 = 1102.00.
        Text("По ставке: ${rubles(snapshot.estimate)}   Получено: ${rubles(snapshot.paid)}   " +
            "Остаток: ${rubles(snapshot.estimate - snapshot.paid)}")
        snapshot.rows.forEach { row ->
            Text("${row.date.format(dateFormatter)}  ${ShiftReports.clock(row.startMinute)}–${ShiftReports.clock(row.endMinute)}  " +
                "перерыв ${row.breakMinutes} мин  ${ShiftReports.duration(row.minutes.toLong())}  ${rubles(row.estimate)}  " +
                "получено ${rubles(row.paid)}")
        }
        fields.forEachIndexed { index, label ->
            OutlinedTextField(form[index], { form[index] = it }, label = { Text(label) }, singleLine = true)
        }
        // The first unparsable field wins, e.g. a bad Начало (index 1) is named even if later
        // fields are also wrong, and nothing is added.
        Button(onClick = {
            val values = form.mapIndexed(::parse)
            val wrong = values.indexOf(null)
            if (wrong >= 0) error = "Неверное поле «${fields[wrong]}»" else {
                // The casts follow parse's per-index result types, so they hold once no value is
                // null.
                entries = entries + ShiftEntry(values[0] as LocalDate, values[1] as Int, values[2] as Int,
                    values[3] as Int, values[4] as BigDecimal, values[5] as BigDecimal)
                // The whole list is rewritten, and apply saves it asynchronously. The form keeps
                // its values, so another tap adds the same shift again.
                preferences.edit().putString("entries", entries.joinToString("\n") { it.line() }).apply()
                error = ""
            }
        }) { Text("Добавить") }
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = csv) { Text("CSV") }
            // PDF export only runs through ProUi.guard, which receives the launcher as its action.
            Button(onClick = { ProUi.guard(activity, "Отчёт PDF", pdf) }) { Text("PDF") }
        }
        Text(if (pro) "PRO активен" else "PRO не активен")
        if (!pro) Button(onClick = { ProUi.show(activity) },
            colors = ButtonDefaults.buttonColors(containerColor = Amber, contentColor = Navy)) { Text("PRO") }
    }
    // onDismissRequest does nothing, so only Да or Нет close the dialog, and each one saves its
    // answer.
    if (asking) AlertDialog(
        onDismissRequest = {},
        title = { Text("Реклама") },
        text = { Text("Можно показывать рекламу в приложении?") },
        confirmButton = { TextButton(onClick = { asking = false; consentSave(true) }) { Text("Да") } },
        dismissButton = { TextButton(onClick = { asking = false; consentSave(false) }) { Text("Нет") } },
    )
}
