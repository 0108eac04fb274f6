/*
 * Click callback that passes its captured transaction to the card-click handler.
 */
package com.example.ui

import com.example.data.Transaction

internal class TransactionsFeedCardClick(
    private val onCardClick: (Transaction) -> Unit,
    private val tx: Transaction
) : () -> Unit {
    override fun invoke() {
        onCardClick(tx)
    }
}
