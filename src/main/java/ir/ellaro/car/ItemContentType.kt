/*
 * Turns a list index into its item's content type by calling contentType.
 */
package ir.ellaro.car

internal class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
