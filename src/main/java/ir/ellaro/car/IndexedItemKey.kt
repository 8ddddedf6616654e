package ir.ellaro.car

/**
 * Khóa cho itemsIndexed: gọi [key] với chỉ số và phần tử tương ứng trong [items].
 */
class IndexedItemKey<T>(val key: (Int, T) -> Any, val items: List<T>) :
    (Int) -> Any {
    /**
     * Throws if index is outside items; the key receives both index and element.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
