/*
 * Passes a translation disconnect straight to the fragment's handler, with no binding check.
 */
package com.dravelix.app.ui.call

internal fun CallScreenFragment.translationDisconnected() {
    handleTranslationDisconnected()
}
