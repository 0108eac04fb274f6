/*
 * Binds one currency item to a delete callback as a no-argument function object.
 */
package com.example.ui

import com.example.data.CurrencyItem

internal class CurrencyDeleteAction(
    private val onDeleteCurrency: (CurrencyItem) -> Unit,
    private val currencyItem: CurrencyItem
) : () -> Unit {
    override fun invoke() {
        onDeleteCurrency(currencyItem)
    }
}
