package ir.ellaro.car

/**
 * Key for itemsIndexed: calls [key] with the index and the matching element of [items].
 */
class IndexedItemKey<T>(val key: (Int, T) -> Any, val items: List<T>) :
    (Int) -> Any {
    /**
     * Throws if index is outside items; the key receives both index and element.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
