/*
 * Turns a list index into its item's key by passing the item to key.
 */
package ir.ellaro.car

internal class ItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
