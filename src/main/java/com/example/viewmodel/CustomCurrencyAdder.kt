/*
 * Builds a user-defined currency from trimmed text input, stores it through the view model's
 * repository and then posts a notice to the user.
 */
package com.example.viewmodel

import com.example.data.CurrencyItem

class CustomCurrencyAdder(
    private val name: String,
    private val symbol: String,
    private val viewModel: SalaryViewModel,
    private val flag: String
) {

    suspend fun run() {
        val trimmedNameStr = this.name.trim()
        val trimmedSymbol = this.symbol.trim()
        // A blank symbol falls back to the trimmed name, e.g. name " Dinar " with symbol " " gives
        // symbol "Dinar".
        val symbolStr = trimmedSymbol.ifEmpty { trimmedNameStr }
        
        // An empty trimmed name stops here, so nothing is stored or announced.
        if (trimmedNameStr.isEmpty()) return
        
        val customId = "CUSTOM_${System.currentTimeMillis()}"
        val trimmedFlag = this.flag.trim()
        val item = CurrencyItem(
            id = customId,
            name = trimmedNameStr,
            symbol = symbolStr,
            flag = trimmedFlag.ifEmpty { "💱" },
            isCustom = true
        )

        viewModel.repository.insertCurrency(item)
        viewModel._userNotice.tryEmit("✅ تم إضافة العملة الجديدة: $trimmedNameStr")
    }
}
