package lk.cambridgecouncil.marketer.ui

// Maps a list index to the content type of the item at that index.
private class RoutesScreenContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items. A null result means no specific type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
