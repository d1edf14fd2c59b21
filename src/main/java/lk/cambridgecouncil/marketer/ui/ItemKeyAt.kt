package lk.cambridgecouncil.marketer.ui

// Maps a list position to the key of the item at that position.
class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * The index must lie within items, and keys must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
