/*
 * Key function that returns null for every item.
 */
package com.example.ui

object TransactionsFeedNullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
