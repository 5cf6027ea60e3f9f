/*
 * Sets up a full-screen activity whose system bars stay hidden until a swipe shows them briefly.
 * It registers this activity with ProUi and reads the stored ad-consent answer. It then hands the
 * preferences, the consent value and a save callback to ShiftScreen inside a themed Compose tree.
 * ProUi.install in onCreate and ProUi.release in onDestroy bracket the activity's life.
 */
package store.tastyplay.shiftledger

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // This runs before setContent, so ProUi.show and guard calls made from the screen find a
        // controller for this activity.
        ProUi.install(this)
        val preferences = getSharedPreferences("shift_ledger", Context.MODE_PRIVATE)
        val adsAppId = ""
        // Blank id: consent is false; otherwise the stored answer, or null when nothing is stored yet.
        val consent: Boolean? = if (adsAppId.isBlank()) false
            else if (preferences.contains("ads_consent")) preferences.getBoolean("ads_consent", false) else null
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = Navy, secondary = Amber, background = Paper, surface = Color.White)) {
                // Keyed on preferences, so the same lambda survives recompositions; apply writes
                // the answer asynchronously.
                val consentSave = remember(preferences) {
                    { shown: Boolean -> preferences.edit().putBoolean("ads_consent", shown).apply() }
                }
                ShiftScreen(preferences, consent, consentSave)
            }
        }
    }

    override fun onDestroy() {
        // Drops the map entry so the shared ProUi object stops referencing this destroyed
        // activity.
        ProUi.release(this)
        super.onDestroy()
    }
}
