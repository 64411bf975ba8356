package com.dravelix.app.ui.dialer

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentPstnCallBinding
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import com.dravelix.app.domain.telephony.PstnCallProvider
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.network.PstnFastTextRequest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class PstnCallScreenFragment : DialogFragment() {

    private var _binding: FragmentPstnCallBinding? = null

    private var provider: PstnCallProvider? = null
    private var chatFitted = false

    private var fastContinuous: FastContinuousSpeechInput? = null
    /** Push-to-talk recognizer, stopped when continuous listening starts. */
    private var fastRecognizer: PstnFastSpeechInput? = null
    private var fastListening = false
    private var fastHeld = false
    /** Set while continuous listening is being started, so it isn't started twice. */
    private var continuousStarting = false
    private var continuousCancel = false
    private var fastStarted = false
    /**
     * The in-flight start job, shared so that a second caller awaits the
     * same request instead of starting another one.
     */
    private var fastStartInFlight: kotlinx.coroutines.Deferred<Boolean>? = null
    /**
     * Active sub-mode: 0 none, 1 push-to-talk, 2 continuous (hands-free).
     */
    private var fastSubMode = 0
    /** Last start failure, shown in the not-ready message. */
    private var fastLastError: String? = null

    private suspend fun setUpFastTranslationEnsureStarted(
        fragment: PstnCallScreenFragment,
        createEngine: (String) -> PstnTranslationAudioEngine,
        busy: Ref.BooleanRef,
        talkButton: Button,
        handsFreeButton: Button,
        pendingAction: Ref.ObjectRef<() -> Unit>
    ): Boolean {
        // A second caller awaits the start already under way, so concurrent callers share one
        // request and one result.
        fragment.fastStartInFlight?.let { return it.await() }
        val async = fragment.viewLifecycleOwner.lifecycleScope.async {
            ensureStartedJob(fragment, createEngine)
        }
        fragment.fastStartInFlight = async
        return try {
            val started = async.await()
            // Clear only if this start is still the current one, so a newer start placed here
            // meanwhile is not forgotten.
            if (fragment.fastStartInFlight === async) fragment.fastStartInFlight = null
            // Busy is cleared after both success and failure; a failure is then rethrown to the
            // caller.
            setUpFastTranslationSetBusy(busy, fragment, talkButton, handsFreeButton, pendingAction, false)
            started
        } catch (e: Throwable) {
            if (fragment.fastStartInFlight === async) fragment.fastStartInFlight = null
            setUpFastTranslationSetBusy(busy, fragment, talkButton, handsFreeButton, pendingAction, false)
            throw e
        }
    }

    private fun setUpFastTranslationNotReadyMessage(fragment: PstnCallScreenFragment): String {
        // With no error this reads "not ready yet"; with "timeout" it reads "not ready: timeout".
        val suffix = fragment.fastLastError?.let { ": $it" } ?: " yet"
        return "Fast Translation is not ready$suffix"
    }

    private suspend fun setUpFastTranslationSendFastText(
        fragment: PstnCallScreenFragment,
        createEngine: (String) -> PstnTranslationAudioEngine,
        busy: Ref.BooleanRef,
        talkButton: Button,
        handsFreeButton: Button,
        pendingAction: Ref.ObjectRef<() -> Unit>,
        text: String
    ) {
        /**
         * Up to three tries. Only a missing response, a conflict (409) or a
         * server error restarts the translation before the next try.
         */
        var tries = 0
        while (tries < 3) {
            // No provider or no current call id ends the loop without sending.
            val prov = fragment.provider ?: return
            val cid = prov.currentPstnCallId() ?: return
            val resp = runCatching {
                fragment.api.sendPstnFastText(PstnFastTextRequest(cid, text))
            }.getOrNull()
            if (resp?.isSuccessful == true) return
            val code = resp?.code()
            // Any other status below 500 is final. A null code means no response at all, which is
            // retried like 409 and server errors.
            if (code != null && code < 500 && code != 409) return
            android.util.Log.w(
                "PstnFast",
                "text not accepted ($code) - starting the translation again"
            )
            // Cleared before the restart so the talk button loses its armed tint until the start
            // finishes again.
            fragment.fastStarted = false
            val ok = setUpFastTranslationEnsureStarted(fragment, createEngine, busy, talkButton, handsFreeButton, pendingAction)
            // The pause happens only after a failed start; after a good start the text is resent
            // at once.
            if (!ok) kotlinx.coroutines.delay(1000)
            tries++
        }
    }

    private fun setUpFastTranslationStopContinuous(
        fragment: PstnCallScreenFragment,
        handsFreeButton: Button,
        busy: Ref.BooleanRef
    ) {
        fragment.fastContinuous?.stop()
        fragment.fastContinuous = null
        // Only the continuous mode is reset, so an active push-to-talk mode survives.
        if (fragment.fastSubMode == 2) fragment.fastSubMode = 0
        /** The view may already be destroyed; never touch the binding then. */
        if (fragment._binding != null) setUpFastTranslationPaintButton2(handsFreeButton, busy, false)
    }

    private fun setUpFastTranslationStartContinuous(
        fragment: PstnCallScreenFragment,
        createEngine: (String) -> PstnTranslationAudioEngine,
        busy: Ref.BooleanRef,
        talkButton: Button,
        handsFreeButton: Button,
        pendingAction: Ref.ObjectRef<() -> Unit>,
        onText: (String) -> Unit,
        continuousFlag: Ref.BooleanRef
    ) {
        if (fragment.fastContinuous != null) return
        /** Re-tap guard: a start is already under way. */
        if (fragment.continuousStarting) return
        // Set before the launch, so a tap that comes before the job runs is already ignored.
        fragment.continuousStarting = true
        // An earlier cancel must not abort this new start.
        fragment.continuousCancel = false
        // Push-to-talk is stopped so the two recognizers never listen at once.
        fragment.fastRecognizer?.stop()
        fragment.fastListening = false
        fragment.fastHeld = false
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            startContinuousJob(
                fragment, createEngine, busy, talkButton, handsFreeButton, pendingAction, onText, continuousFlag
            )
        }
    }

    private fun setUpFastTranslationPaintButtons(
        fragment: PstnCallScreenFragment,
        talkButton: Button,
        handsFreeButton: Button,
        busy: Ref.BooleanRef
    ) {
        if (fragment._binding == null) return
        val talkColor = when {
            fragment.fastListening -> "#E0A030" /** amber = a press is held */
            fragment.fastSubMode == 1 && fragment.fastStarted -> "#1B4D1E" /** armed */
            else -> null
        }
        setUpFastTranslationTint(busy, talkButton, talkColor)
        val handsFreeColor = if (fragment.fastContinuous != null) "#1B4D1E" else null
        setUpFastTranslationTint(busy, handsFreeButton, handsFreeColor)
    }

    fun showChatPanel() {
        if (_binding == null) return
        val scroll: ScrollView = binding.pstnTranslationChatScroll
        // Already shown and fitted, so the layout is not redone.
        if (scroll.visibility == View.VISIBLE && chatFitted) return
        val density = resources.displayMetrics.density
        scroll.visibility = View.VISIBLE
        /** The card takes the full height and the chat panel fills what is left. */
        binding.pstnCard.layoutParams = binding.pstnCard.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        scroll.layoutParams = (scroll.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            // Height 0 with weight 1 lets the LinearLayout give the scroll view all remaining
            // space.
            height = 0
            weight = 1f
        }
        // At density 2.0 this is 192 px.
        scroll.minimumHeight = (96 * density).toInt()
        chatFitted = true
        // Posted because the scroll height is known only after the next layout pass.
        binding.root.post {
            /** The view can be destroyed before this runs. */
            if (_binding == null) return@post
            /** Too little room for the chat: hide the avatar and the number. */
            if (scroll.height < 120 * density) {
                binding.pstnAvatarInitial.visibility = View.GONE
                binding.pstnAvatarRing.visibility = View.GONE
                binding.pstnFromNumberText.visibility = View.GONE
            }
        }
    }
}
