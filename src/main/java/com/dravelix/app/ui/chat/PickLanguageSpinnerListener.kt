/*
 * Runs applyLanguages whenever the user picks a different item in a language spinner after its
 * first selection. Strings, flags and the language list live in shared Ref boxes, so this listener
 * and its creator read and change one set of values. The position and id of the callback are
 * dropped, and only the spinners, views and boxes are handed on.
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

class PickLanguageSpinnerListener(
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
    // The first callback comes from the spinner's initial selection and is ignored.
    private var first = true
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        if (first) { first = false; return }
        // The same seventeen arguments the constructor took are passed through in the same order.
        applyLanguages(sessionId, languages, ownSpinner, targetSpinner, fragment, closed, leftIso, rightIso, statusText, api, reversed, talkCode, reverseCode, talkButton, listening, phraseReverse, reverseButton)
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
