package lk.cambridgecouncil.marketer.ui

// Maps a list index to the key of the item at that index.
private class RoutesScreenKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws. The key function must never return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
