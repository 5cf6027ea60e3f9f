// Stand-in for the app store's billing service, which can't be had here. It owns no product, so
// every purchase ends unpaid; only test code marks a product as owned, through `owned`.
package store.tastyplay.shiftledger

object AppStoreBilling {
    val owned = mutableSetOf<String>()

    fun owns(product: String) = product in owned

    fun purchase(product: String, done: (paid: Boolean) -> Unit) = done(owns(product))
}
