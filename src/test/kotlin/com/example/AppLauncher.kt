package com.example

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, against the servers that the settings name (run the stub server
 * first), and writes a screenshot of Home once the splash has gone. Left out of the normal test run:
 * `mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        goOnline(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val state = { viewModelOf(activity).uiState.value }
                runUntil(60_000) { !state().isSplashActive && !state().isSplashFading && !state().isLoading }
                val imagesLoadedBy = System.currentTimeMillis() + 3_000
                runUntil { System.currentTimeMillis() > imagesLoadedBy }
                println("screenshot: " + saveScreenshot(activity, "home").absolutePath)
            }
        }
    }
}
