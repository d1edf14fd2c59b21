package lk.cambridgecouncil.marketer.ui

// Default content type for list items: none for every item.
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
