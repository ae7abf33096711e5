/*
 * Wraps a SharedPreferences file so that each operation reads the global flag at the moment of the
 * call, not when the wrapper was created. While the flag is off, the get methods return the
 * caller's defaults, contains returns false and getAll returns an empty map. Editor calls while
 * the flag is off stage nothing, still return the editor for chaining, and commit returns false.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

// Every read and write is skipped while PreferencesFactory.isEnabled is false
class SwitchableSharedPreferences(context: Context, prefName: String, mode: Int) : SharedPreferences {
    private val prefs: SharedPreferences = context.getSharedPreferences(prefName, mode)
    /**
     * One editor is created on first use and shared by every edit() call. Changes staged by
     * different callers therefore build up in the same underlying editor until an apply or commit.
     */
    private val editorLazy: SwitchableEditor by lazy { SwitchableEditor(prefs.edit()) }

    override fun edit(): SwitchableEditor {
        return editorLazy
    }

    override fun contains(key: String?): Boolean {
        return PreferencesFactory.isEnabled && prefs.contains(key)
    }

    /**
     * While the flag is off, a new empty map is returned, so changing it has no effect on what is
     * stored.
     */
    override fun getAll(): MutableMap<String?, *> = if (PreferencesFactory.isEnabled) prefs.all else mutableMapOf<String?, Any>()

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = if (PreferencesFactory.isEnabled) prefs.getBoolean(key, defValue) else defValue
    override fun getFloat(key: String?, defValue: Float): Float = if (PreferencesFactory.isEnabled) prefs.getFloat(key, defValue) else defValue
    override fun getInt(key: String?, defValue: Int): Int = if (PreferencesFactory.isEnabled) prefs.getInt(key, defValue) else defValue
    override fun getLong(key: String?, defValue: Long): Long = if (PreferencesFactory.isEnabled) prefs.getLong(key, defValue) else defValue
    override fun getString(key: String?, defValue: String?): String? = if (PreferencesFactory.isEnabled) prefs.getString(key, defValue) else defValue
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = if (PreferencesFactory.isEnabled) prefs.getStringSet(key, defValues) else defValues

    /**
     * A listener registered while the flag is off is never registered. After the flag is turned
     * on, it receives no change events.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        if (PreferencesFactory.isEnabled) prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Unregistering while the flag is off does nothing, so a listener registered earlier keeps
     * receiving events.
     */
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        if (PreferencesFactory.isEnabled) prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    class SwitchableEditor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {

        /**
         * While the flag is off, changes staged earlier stay in the underlying editor and are
         * written by a later apply or commit once the flag is on. For example, with the flag on,
         * putInt("a", 1) is staged. The flag is turned off and putInt("b", 2) is skipped. The flag
         * is turned back on and apply writes only "a".
         */
        override fun apply() {
            if (PreferencesFactory.isEnabled) editor.apply()
        }

        /**
         * A clear called while the flag is off is not staged, so a later apply leaves the stored
         * values in place.
         */
        override fun clear(): SharedPreferences.Editor {
            if (PreferencesFactory.isEnabled) editor.clear()
            return this
        }

        /**
         * When the flag is off, it returns false, which looks the same to the caller as a write
         * that failed.
         */
        override fun commit(): Boolean = if (PreferencesFactory.isEnabled) editor.commit() else false


        /**
         * Each put method returns this wrapper and not the inner editor, so every call in a chain
         * is still checked against the flag.
         */
        override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor {
            if (PreferencesFactory.isEnabled) editor.putBoolean(key, value)
            return this
        }

        override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
            if (PreferencesFactory.isEnabled) editor.putFloat(key, value)
            return this
        }

        override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
            if (PreferencesFactory.isEnabled) editor.putInt(key, value)
            return this
        }

        override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
            if (PreferencesFactory.isEnabled) editor.putLong(key, value)
            return this
        }

        override fun putString(key: String?, value: String?): SharedPreferences.Editor {
            if (PreferencesFactory.isEnabled) editor.putString(key, value)
            return this
        }

        override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor {
            if (PreferencesFactory.isEnabled) editor.putStringSet(key, values)
            return this
        }


        /**
         * A remove called while the flag is off is dropped and not deferred, so the key survives a
         * later apply.
         */
        override fun remove(key: String?): SharedPreferences.Editor {
            if (PreferencesFactory.isEnabled) editor.remove(key)
            return this
        }

    }
}
