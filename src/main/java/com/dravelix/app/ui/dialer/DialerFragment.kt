/*
 * Keeps the dialled string as the one piece of state that the keypad, paste, contact picker and
 * recent-number chooser all write through setNumber. setNumber refreshes the display, flag and
 * country, and debounces a rate request. On view creation the fragment passes the auth token to
 * the API client, wires the buttons and starts coroutine loads for languages, balance and the
 * number application. Each load does nothing if the fragment is no longer added. Calls and SMS go
 * out with the string prefixed by '+'. Public methods let the SMS, assistant and number dialogs
 * use this fragment's microphone permission, dictation and document pickers.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.provider.ContactsContract
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.data.LastCallCostStore
import com.dravelix.app.data.PstnLanguagePairStore
import com.dravelix.app.data.RecentPstnNumbersStore
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.chat.ChatVoiceInputRecognizer
import com.dravelix.app.domain.telephony.CountryDialingCodes
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.MyPhoneRequest
import com.dravelix.app.network.PhoneNumberApplication
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.BalanceFormat
import com.dravelix.app.ui.common.TopUpBalanceDialog
import com.dravelix.app.util.AudioPermissionHelper
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The dialer screen: a keypad for a phone number, its country and per-minute rate, the language
 * pair a call is translated between, the recent numbers, the last call's cost and the balance.
 */
class DialerFragment : Fragment(R.layout.fragment_dialer) {

    /**
     * First touched after onViewCreated has passed the auth token to RetrofitClient.
     */
    private val api by lazy { RetrofitClient.create() }
    private val sessionManager by lazy { SessionManager(requireContext()) }

    /** The dialled characters: digits, '*' and '#', with the country code first. */
    private var number = ""
    /**
     * In the same order as both spinner adapters, so a spinner position indexes straight into it;
     * it stays empty until the load finishes.
     */
    private var languages: List<LanguageOption> = emptyList()
    /**
     * Kept from the profile so the top-up dialog opens with the current balance; it stays 0 and
     * null if the profile load fails.
     */
    private var balanceCents = 0L
    private var balanceCurrency: String? = null
    /**
     * The pending rate lookup; each new number cancels it, so only the last number typed updates
     * the country line.
     */
    private var rateJob: Job? = null

    private lateinit var numberText: TextView
    private lateinit var countryText: TextView
    private lateinit var phoneFlag: TextView
    private lateinit var errorText: TextView
    private lateinit var ownLanguageSpinner: Spinner
    private lateinit var peerLanguageSpinner: Spinner

    /** The phone's contact picker; the picked contact's number goes on the keypad. */
    private val pickContactNumber = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@registerForActivityResult
        // Only the first row's number column is read; a contact with no number leaves the keypad
        // unchanged.
        val picked = requireContext().contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        // Separators and a leading '+' are stripped, keeping only digits, '*' and '#'.
        picked?.let { setNumber(it.filter { c -> c.isDigit() || c == '*' || c == '#' }) }
    }

    /**
     * Built by the first ensureMicrophonePermission call; a denial shows a toast only while the
     * fragment is attached.
     */
    private val microphonePermissionHelper by lazy {
        AudioPermissionHelper(this) { granted ->
            if (!granted && isAdded) {
                Toast.makeText(requireContext(), "Microphone permission is required", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Lets dialogs shown from this fragment ask for the microphone through the one helper.
     */
    fun ensureMicrophonePermission(onGranted: () -> Unit) {
        microphonePermissionHelper.ensurePermission(this, onGranted)
    }

    /** Dictation for the SMS and assistant dialogs, made when first used. */
    private var voiceInput: ChatVoiceInputRecognizer? = null

    fun isVoiceInputSupported(): Boolean = SpeechRecognizer.isRecognitionAvailable(requireContext())

    /**
     * False when dictation has never started, since voiceInput is still null.
     */
    fun isVoiceInputListening(): Boolean = voiceInput?.isListening == true

    fun startVoiceInput(onPartialResult: (String) -> Unit, onResult: (String) -> Unit, onError: () -> Unit) {
        ensureMicrophonePermission {
            // One recognizer is made once and reused for every later dictation, listening in the
            // session's language.
            val input = voiceInput ?: ChatVoiceInputRecognizer(requireContext()).also { voiceInput = it }
            input.start(onPartialResult, onResult, onError, sessionManager.getMyLanguageCode())
        }
    }

    fun stopVoiceInput() {
        // Does nothing if dictation was never started.
        voiceInput?.stop()
    }

    /** A document for the number application: a photo from the camera, or a file from the phone. */
    private var onDocumentPicked: ((Uri) -> Unit)? = null
    /**
     * Remembered because TakePicture's result only says whether a photo was saved, not where.
     */
    private var cameraDocumentUri: Uri? = null
    private val takeDocumentPhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = cameraDocumentUri
        // A cancelled capture leaves the callback uncalled.
        if (taken && uri != null) onDocumentPicked?.invoke(uri)
    }
    /**
     * Cancelling the picker gives a null uri, which is ignored.
     */
    private val chooseDocument = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onDocumentPicked?.invoke(uri)
    }

    fun pickDocumentFromCamera(onPicked: (Uri) -> Unit) {
        onDocumentPicked = onPicked
        // A timestamped cache file, so each capture gets its own target; getUriForFile throws if
        // this directory isn't among the provider's configured paths.
        val file = File(requireContext().cacheDir, "document_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", file)
        cameraDocumentUri = uri
        takeDocumentPhoto.launch(uri)
    }

    fun pickDocumentFromGallery(onPicked: (Uri) -> Unit) {
        onDocumentPicked = onPicked
        // Any MIME type is accepted.
        chooseDocument.launch("*/*")
    }

    /** An approved number request: one of the numbers on offer for it is picked and bought. */
    fun startPurchaseForRequest(request: MyPhoneRequest) {
        // The choice and purchase happen in PhoneNumberSelectorDialog, keyed by the request id.
        PhoneNumberSelectorDialog.showFromStorage(this, request.id)
    }

    /** The number application's state under the keypad. */
    fun renderPhoneApplicationStatus(application: PhoneNumberApplication?) {
        val status = view?.findViewById<TextView>(R.id.dialerPhoneStatusText) ?: return
        // An assigned number wins over the request state, and the outgoing number is preferred
        // when there is one.
        status.text = when {
            application == null -> "No phone number yet"
            application.phoneNumber != null -> "Your number: ${application.outgoingNumber ?: application.phoneNumber}"
            else -> "Number request (${application.countryCode}, ${application.phoneNumberType}): ${application.status}"
        }
    }

    internal fun loadPhoneApplication() {
        viewLifecycleOwner.lifecycleScope.launch {
            // A network error and a non-2xx response both end as null, which renders as having no
            // number yet.
            val application = runCatching { api.getPhoneApplication() }.getOrNull()?.takeIf { it.isSuccessful }?.body()
            if (isAdded) renderPhoneApplicationStatus(application)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the loads below start.
        sessionManager.getAuthToken()?.let { RetrofitClient.configure(it) }
        numberText = view.findViewById(R.id.dialerNumberText)
        countryText = view.findViewById(R.id.dialerCountryText)
        phoneFlag = view.findViewById(R.id.dialerPhoneFlag)
        errorText = view.findViewById(R.id.dialerErrorText)
        ownLanguageSpinner = view.findViewById(R.id.dialerOwnLanguageSpinner)
        peerLanguageSpinner = view.findViewById(R.id.dialerPeerLanguageSpinner)

        // Each key appends its paired character to the number.
        KEYS.forEach { (id, key) -> view.findViewById<View>(id).setOnClickListener { setNumber(number + key) } }
        view.findViewById<View>(R.id.dialerBackspaceButton).apply {
            setOnClickListener { setNumber(number.dropLast(1)) }
            // A long press clears the whole number.
            setOnLongClickListener { setNumber(""); true }
        }
        view.findViewById<View>(R.id.dialerPasteButton).setOnClickListener {
            val clip = requireContext().getSystemService(ClipboardManager::class.java)?.primaryClip
            // Only the first clip item is read, coerced to text; an empty clipboard clears the
            // number.
            val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(requireContext())?.toString().orEmpty()
            setNumber(text.filter { it.isDigit() || it == '*' || it == '#' })
        }
        view.findViewById<View>(R.id.dialerContactsButton).setOnClickListener { showNumberChooser() }
        view.findViewById<View>(R.id.dialerCallButton).setOnClickListener { placeCall() }
        view.findViewById<View>(R.id.dialerTopUpButton).setOnClickListener {
            TopUpBalanceDialog.show(requireContext(), balanceCents, balanceCurrency)
        }
        view.findViewById<View>(R.id.dialerSaveLanguagesButton).setOnClickListener { saveLanguages() }
        // Sends the current number with '+' in front, even when the number is empty.
        view.findViewById<View>(R.id.dialerSmsButton).setOnClickListener { SmsChatDialog.show(this, "+$number") }
        view.findViewById<View>(R.id.dialerBuyNumberButton).setOnClickListener { MyNumbersDialog.show(this) { loadPhoneApplication() } }
        view.findViewById<View>(R.id.dialerCloseButton).setOnClickListener {
            (requireActivity() as MainActivity).showUsersScreen()
        }
        view.findViewById<TextView>(R.id.dialerLastCallCostText).apply {
            // The line is hidden when no cost has been stored.
            val cost = LastCallCostStore.get(requireContext())
            text = cost.orEmpty()
            visibility = if (cost == null) View.GONE else View.VISIBLE
        }
        // An empty number first, so the display, flag and country start cleared.
        setNumber("")
        loadLanguagesAndBalance()
        loadPhoneApplication()
    }

    /** Shows [digits], with its country's flag and name and, after a short pause in typing, its rate. */
    private fun setNumber(digits: String) {
        number = digits
        errorText.visibility = View.GONE
        // The country name also gates the rate lookup below: with none, no rate is asked for.
        val parts = PhoneNumberFormat.format(number)
        numberText.text = parts.display
        val iso = PhoneNumberFormat.isoOfNumber(number)
        phoneFlag.text = iso?.let { CountryDialingCodes.flagEmoji(it) }.orEmpty()
        countryText.text = parts.countryName.orEmpty()
        // Cancelling first means a quick run of key presses ends in at most one request per pause.
        rateJob?.cancel()
        // With fewer than four characters or no country, the line keeps just the country name.
        if (parts.countryName == null || number.length < MIN_RATE_DIGITS) return
        rateJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(RATE_LOOKUP_DELAY_MS)
            val rate = runCatching { api.getOutboundRate("+$number") }.getOrNull()?.takeIf { it.isSuccessful }?.body()
            // The answer may arrive after the view is gone; a failed lookup leaves the name as it
            // is.
            if (!isAdded || rate == null) return@launch
            val price = PriceFormat.money(rate.ratePerMinute, rate.currency)
            // A '~' marks an approximate rate.
            countryText.text = "${parts.countryName} · ${if (rate.approximate) "~" else ""}$price/min"
        }
    }

    /** The recent numbers, newest first, and the phone's contacts; the one picked goes on the keypad. */
    private fun showNumberChooser() {
        val recent = RecentPstnNumbersStore.getAll(requireContext())
        // The contacts entry comes last, so any index past the recent list opens the contact
        // picker.
        val items = recent.map { PhoneNumberFormat.format(it).display } + "From phone contacts"
        AlertDialog.Builder(requireContext())
            .setTitle("Call a number")
            .setItems(items.toTypedArray()) { _, index ->
                if (index < recent.size) setNumber(recent[index])
                else pickContactNumber.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
            }
            .show()
    }

    private fun placeCall() {
        // A number made only of '*' or '#' counts as empty.
        if (number.none { it.isDigit() }) {
            errorText.text = "Enter a number to call"
            errorText.visibility = View.VISIBLE
            return
        }
        // Recorded before the call screen opens, so the number shows in recents even if the call
        // then fails.
        RecentPstnNumbersStore.record(requireContext(), number)
        // getOrNull covers an empty list and no selection (position -1), so names and codes are
        // passed as null.
        val own = languages.getOrNull(ownLanguageSpinner.selectedItemPosition)
        val peer = languages.getOrNull(peerLanguageSpinner.selectedItemPosition)
        PstnCallScreenFragment.newInstance("+$number", null, own?.name, own?.code2, peer?.name, peer?.code2)
            .show(parentFragmentManager, "pstn_call")
    }

    private fun saveLanguages() {
        // Nothing is saved until both pickers have a language.
        val own = languages.getOrNull(ownLanguageSpinner.selectedItemPosition) ?: return
        val peer = languages.getOrNull(peerLanguageSpinner.selectedItemPosition) ?: return
        // Stored per user id and by code, while calls pass code2; loading matches against code.
        PstnLanguagePairStore.save(requireContext(), sessionManager.getCurrentUserId(), own.code, peer.code)
        Toast.makeText(requireContext(), "Languages saved", Toast.LENGTH_SHORT).show()
    }

    /** The language list for both pickers (the saved pair, else the profile's language), and the balance. */
    private fun loadLanguagesAndBalance() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Languages and profile load one after the other; a failure gives an empty list or a
            // null profile, not an error.
            val list = runCatching { api.getLanguages() }.getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            val profile = runCatching { api.getProfile() }.getOrNull()?.takeIf { it.isSuccessful }?.body()
            if (!isAdded) return@launch
            languages = list
            val names = list.map { it.name }
            ownLanguageSpinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names)
            peerLanguageSpinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names)
            val saved = PstnLanguagePairStore.load(requireContext(), sessionManager.getCurrentUserId())
            // A saved own language wins over the profile's; with neither, the spinner stays on its
            // first item.
            val ownCode = saved?.ownCode ?: profile?.languageCode
            list.indexOfFirst { it.code == ownCode }.takeIf { it >= 0 }?.let { ownLanguageSpinner.setSelection(it) }
            // The peer picker has no profile fallback.
            list.indexOfFirst { it.code == saved?.peerCode }.takeIf { it >= 0 }?.let { peerLanguageSpinner.setSelection(it) }
            if (profile != null) {
                balanceCents = profile.balanceCents
                balanceCurrency = profile.balanceCurrency
                // The balance line is written only when the profile loaded.
                view?.findViewById<TextView>(R.id.dialerBalanceText)?.text = "Balance: ${BalanceFormat.format(balanceCents, balanceCurrency)}"
            }
        }
    }

    private companion object {
        val KEYS = listOf(
            R.id.dialerKey0 to '0', R.id.dialerKey1 to '1', R.id.dialerKey2 to '2', R.id.dialerKey3 to '3',
            R.id.dialerKey4 to '4', R.id.dialerKey5 to '5', R.id.dialerKey6 to '6', R.id.dialerKey7 to '7',
            R.id.dialerKey8 to '8', R.id.dialerKey9 to '9', R.id.dialerKeyStar to '*', R.id.dialerKeyHash to '#',
        )
        /** A rate is asked for once the country code and a few digits are in, after this pause in typing. */
        const val MIN_RATE_DIGITS = 4
        /**
         * Presses at 0, 300 and 900 ms give two lookups: one at 700 ms for the second number, and
         * one at 1300 ms for the third.
         */
        const val RATE_LOOKUP_DELAY_MS = 400L
    }
}
