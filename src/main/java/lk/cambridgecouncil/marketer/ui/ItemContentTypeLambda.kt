/*
 * Adapts a per-item content-type function to look items up by list index.
 */
package lk.cambridgecouncil.marketer.ui

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
