package lk.cambridgecouncil.marketer.ui

// Default content type for list items: always null.
private object RoutesScreenNoContentType : (Any?) -> Any? {
    /**
     * A null type puts every item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
