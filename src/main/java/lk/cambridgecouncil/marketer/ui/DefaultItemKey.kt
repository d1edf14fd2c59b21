/*
 * Maps every item to a null key, whatever the item is.
 */
package lk.cambridgecouncil.marketer.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
