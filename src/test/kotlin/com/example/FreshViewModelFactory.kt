package com.example

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric gives each test a new Application, but AndroidViewModelFactory.getInstance keeps the
 * first one in a static, so `by viewModels()` would build the view model on an earlier test's
 * Application (and its preferences). Run as a rule before the activity rule to drop it, and
 * again after the test so no later test class gets this one's.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    override fun after() = before()
}
