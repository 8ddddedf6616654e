/*
 * Turns a per-record contentType function into a lookup by list index.
 */
package ir.ellaro.car

internal class ItemContentTypeLookup(
    private val contentType: (Record) -> Any?,
    private val items: List<Record>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
