package com.example.viewmodel

import android.util.Log

import com.example.data.SalaryRepository
import com.example.data.SalarySettings

/**
 * Errors are logged and swallowed, so login continues even if seeding or the settings write fails.
 */
internal suspend fun ensureDefaultSettings(newRepo: SalaryRepository, trimmedName: String) {
    try {
        // Seed default currencies if they don't exist
        newRepo.seedDefaultCurrenciesIfEmpty()
        
        // A missing row is created with id 1; an existing one keeps every field and only its name
        // changes.
        val current = newRepo.getSalarySettingsDirect()
        if (current == null) {
            // Create a default entry if it doesn't exist
            val defaultSettings = SalarySettings(
                id = 1,
                employeeName = trimmedName
            )
            newRepo.insertOrUpdateSalarySettings(defaultSettings)
        } else if (current.employeeName != trimmedName) {
            // Update the logged in user name if different
            val updated = current.copy(employeeName = trimmedName)
            newRepo.insertOrUpdateSalarySettings(updated)
        }
    } catch (e: Exception) {
        Log.e("SalaryViewModel", "Error initializing repo for user $trimmedName", e)
    }
}
