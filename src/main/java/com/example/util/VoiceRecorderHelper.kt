package com.example.util

import android.content.Context
import android.media.MediaPlayer

/**
 * Plays a saved voice note. onDone runs once when playback completes or fails; stopping drops it,
 * so a new playback started right after is not cleared by the old callback.
 */
class VoiceRecorderHelper(private val context: Context) {

    private var player: MediaPlayer? = null
    private var onPlaybackDone: (() -> Unit)? = null

    fun playAudio(path: String, onDone: () -> Unit) {
        stopPlayback()
        onPlaybackDone = onDone
        try {
            // Kept before preparing, so a failure below still releases it.
            player = MediaPlayer()
            player?.apply {
                setDataSource(path)
                setOnCompletionListener { finishPlayback() }
                setOnErrorListener { _, _, _ ->
                    finishPlayback()
                    true
                }
                prepare()
                start()
            }
        } catch (e: Exception) {
            finishPlayback()
        }
    }

    fun stopPlayback() {
        onPlaybackDone = null
        player?.release()
        player = null
    }

    private fun finishPlayback() {
        val done = onPlaybackDone
        stopPlayback()
        done?.invoke()
    }
}
