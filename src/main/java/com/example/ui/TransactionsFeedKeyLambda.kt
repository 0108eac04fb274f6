/*
 * Maps a list index to the item's key through the given function.
 */
package com.example.ui

class TransactionsFeedKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
