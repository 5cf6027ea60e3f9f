/*
 * Offers PRO in a platform AlertDialog whose buy button runs the billing purchase of
 * ProPurchase.PRODUCT and reports the result: a bump of ProUi.revision when paid, a toast
 * otherwise.
 */
package store.tastyplay.shiftledger

import android.app.AlertDialog
import android.widget.Toast
import androidx.activity.ComponentActivity

class ProController(private val activity: ComponentActivity) {
    /**
     * The PRO screen: what PRO gives, and the purchase through the app store.
     */
    fun show() {
        // Either button closes the dialog; Закрыть, with a null listener, does nothing else.
        AlertDialog.Builder(activity)
            .setTitle("PRO")
            .setMessage("PRO открывает отчёт PDF за месяц: таблица смен и итоги, готовые к печати.")
            .setPositiveButton("Купить") { _, _ ->
                AppStoreBilling.purchase(ProPurchase.PRODUCT) { paid ->
                    // A new revision recomposes the screens that read it.
                    if (paid) ProUi.revision += 1
                    else Toast.makeText(activity, "Покупка не прошла", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }
}
