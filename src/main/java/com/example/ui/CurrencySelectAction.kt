/*
 * Binds a currency item to select and dismiss callbacks; invoking passes the item's name, then
 * dismisses.
 */
package com.example.ui

import com.example.data.CurrencyItem

internal class CurrencySelectAction(
    private val onSelectCurrency: (String) -> Unit,
    private val currencyItem: CurrencyItem,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelectCurrency(currencyItem.name)
        onDismiss()
    }
}
