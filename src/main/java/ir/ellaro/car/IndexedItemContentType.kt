package ir.ellaro.car

/** Default contentType for itemsIndexed: always null. */
class IndexedItemContentType<T>(val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the element still throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
