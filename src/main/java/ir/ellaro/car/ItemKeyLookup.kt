package ir.ellaro.car

/**
 * Lookup throws for an index outside items' bounds; key must return non-null values.
 */
internal class ItemKeyLookup(
    private val key: (Record) -> Any,
    private val items: List<Record>,
) : (Int) -> Any {
    // Maps a list index to the key of the item at that position.
    override fun invoke(index: Int): Any = key(items[index])
}
