/*
 * Answers whether PRO is owned by asking billing for PRODUCT on every call, keeping no state.
 */
package store.tastyplay.shiftledger

import androidx.activity.ComponentActivity

class ProPurchase(activity: ComponentActivity) {
    /**
     * True only while the app store holds the PRO product as bought.
     */
    fun active() = AppStoreBilling.owns(PRODUCT)

    companion object {
        const val PRODUCT = "shiftledger_pro"
    }
}
