/*
 * Passes each later change of a language spinner on to applyLanguages, along with every view and
 * holder the listener was built with. The Ref holders are mutable boxes shared with the code that
 * built the listener, so values read or written through them are the same ones the rest of the
 * chat screen sees.
 */
package com.dravelix.app.ui.chat

import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dravelix.app.network.ApiService
import com.dravelix.app.network.LanguageOption

import kotlin.jvm.internal.Ref

class LanguageSpinnerListener(
    private val sessionId: Ref.ObjectRef<String>,
    private val languages: Ref.ObjectRef<List<LanguageOption>>,
    private val ownSpinner: Spinner,
    private val targetSpinner: Spinner,
    private val fragment: Fragment,
    private val closed: Ref.BooleanRef,
    private val leftIso: Ref.ObjectRef<String>,
    private val rightIso: Ref.ObjectRef<String>,
    private val statusText: TextView,
    private val api: ApiService,
    private val reversed: Ref.BooleanRef,
    private val talkCode: TextView,
    private val reverseCode: TextView,
    private val talkButton: ImageButton,
    private val listening: Ref.BooleanRef,
    private val phraseReverse: Ref.ObjectRef<Boolean>,
    private val reverseButton: ImageButton
) : AdapterView.OnItemSelectedListener {
    /**
     * Each listener instance keeps its own flag, so every spinner needs its own listener for its
     * first callback to be skipped.
     */
    private var first = true
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        if (first) { first = false; return }
        // The position and id are not forwarded; applyLanguages gets the two spinners themselves,
        // plus the shared boxes and views.
        applyLanguages(sessionId, languages, ownSpinner, targetSpinner, fragment, closed, leftIso, rightIso, statusText, api, reversed, talkCode, reverseCode, talkButton, listening, phraseReverse, reverseButton)
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
