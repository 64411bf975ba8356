package com.dravelix.app.ui.call

/** Runs each pre-accept release action in order. */
private suspend fun releasePreAcceptHold(actions: List<suspend () -> Unit>) {
    // Actions run one at a time in list order; an exception skips the rest.
    actions.forEach { it() }
}
