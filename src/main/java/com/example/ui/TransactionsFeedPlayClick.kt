/*
 * Click callback that passes its captured transaction to the voice-playback handler.
 */
package com.example.ui

import com.example.data.Transaction

internal class TransactionsFeedPlayClick(
    private val onPlayVoice: (Transaction) -> Unit,
    private val tx: Transaction
) : () -> Unit {
    override fun invoke() {
        onPlayVoice(tx)
    }
}
