package com.dravelix.app.ui.common

import android.content.Context

/**
 * Local UI style experiments, stored in shared preferences.
 */
object UiExperiments {
    /**
     * Renaming either key loses stored choices, and the flag falls back to its default of true.
     */
    private const val PREFS = "ui_experiments"
    private const val KEY_GROUP_ROW_RAISED = "group_row_raised"

    /** Enables the "raised row" style in the group chat list. On by default. */
    fun groupRowRaised(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_GROUP_ROW_RAISED, true)

    fun setGroupRowRaised(context: Context, enabled: Boolean) {
        // `apply()` writes to disk in the background. A read made right after already sees the new
        // value.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_GROUP_ROW_RAISED, enabled)
            .apply()
    }
}
