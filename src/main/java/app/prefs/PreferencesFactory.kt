/*
 * Creates switchable preference wrappers and holds the one global on/off flag that those wrappers
 * check on every call.
 */
package app.prefs

import android.content.Context

object PreferencesFactory {

    private var enabled = true

    fun create(context: Context, prefName: String, mode: Int): SwitchableSharedPreferences
            = SwitchableSharedPreferences(context, prefName, mode)

    var isEnabled: Boolean
        get() = enabled
        set(value) { enabled = value }
}
