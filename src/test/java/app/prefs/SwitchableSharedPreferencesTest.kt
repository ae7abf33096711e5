/*
 * Checks the SharedPreferences wrapper that PreferencesFactory creates. While enabled, it reads,
 * writes and notifies listeners through the app's own "test" preferences. While switched off, it
 * returns defaults, shows nothing stored, fails commits and does not attach listeners.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SwitchableSharedPreferencesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesFactory.create(app, "test", Context.MODE_PRIVATE)
    /**
     * Collects the keys that change listeners report.
     */
    private val heard = mutableListOf<String?>()
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> heard.add(key) }

    // The flag is shared by every wrapper.
    @After
    fun switchOn() {
        PreferencesFactory.isEnabled = true
    }

    @Test
    fun enabledWrapperReachesTheAppsPreferences() {
        prefs.registerOnSharedPreferenceChangeListener(listener)
        assertTrue(prefs.edit().putString("name", "value").putInt("count", 2).commit())

        assertEquals("value", prefs.getString("name", null))
        // Reads through the plain app preferences to show that the wrapper writes to the same
        // store.
        assertEquals(2, app.getSharedPreferences("test", Context.MODE_PRIVATE).getInt("count", 0))
        assertEquals(setOf("name", "count"), heard.toSet())
    }

    @Test
    fun switchedOffWrapperReadsDefaultsAndSkipsWrites() {
        prefs.edit().putString("name", "value").commit()
        PreferencesFactory.isEnabled = false
        prefs.registerOnSharedPreferenceChangeListener(listener)

        assertEquals("default", prefs.getString("name", "default"))
        assertTrue(prefs.all.isEmpty())
        assertFalse(prefs.contains("name"))
        // The commit fails while the switch is off, and the check at the end shows "other" was
        // never stored.
        assertFalse(prefs.edit().putString("other", "skipped").commit())

        PreferencesFactory.isEnabled = true
        prefs.edit().putInt("count", 1).commit()
        // The listener was registered while the switch was off and never attached, so the later
        // commit reaches no one.
        assertEquals(listOf<String?>(), heard)
        assertEquals("value", prefs.getString("name", null))
        assertFalse(prefs.contains("other"))
    }
}
