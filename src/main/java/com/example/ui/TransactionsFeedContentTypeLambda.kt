/*
 * Maps a list index to the item's content type through the given function.
 */
package com.example.ui

class TransactionsFeedContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
