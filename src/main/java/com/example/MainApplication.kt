/*
 * Sets up AdMob through AdMobManager when the process starts, before any activity is created, and
 * logs whether this worked.
 */
package com.example

import android.app.Application
import com.example.util.AdMobManager

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        android.util.Log.d("MainApplication", "========================================")
        android.util.Log.d("MainApplication", "🚀 Initializing Application & AdMob SDK...")
        android.util.Log.d("MainApplication", "========================================")
        
        // Any exception from init is caught and logged, so a failed ad setup does not stop the app
        // from starting.
        try {
            // Initialize the AdMob SDK through AdMobManager
            AdMobManager.init(this)
            android.util.Log.d("MainApplication", "✅ AdMob SDK initialized successfully from MainApplication.")
        } catch (e: Exception) {
            android.util.Log.e("MainApplication", "❌ Error initializing AdMob SDK: ${e.message}", e)
        }
    }
}
