/*
 * Runs a three-step dialog flow for applying for a phone number: pick a country resolved from the
 * user's connector phones, review the requirements of one number type, then fill and submit a form
 * built from those requirements. Each step is an AlertDialog built on demand. Moving forward
 * dismisses the current dialog and opens the next, and Back rebuilds the previous step from the
 * arguments passed along. Network work runs in the fragment's view lifecycle scope, and each
 * result is dropped if the fragment is no longer added. Across runs the object keeps the
 * supported-country set and the last chosen ISO code.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.dravelix.app.R
import com.dravelix.app.network.NumberPrice
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.TelnyxNumberTypeOption
import com.dravelix.app.network.TelnyxRequirement
import com.dravelix.app.ui.common.capWidthToAppColumn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import java.io.FileNotFoundException
import java.util.Locale

/**
 * In-app flow for registering a phone number with Telnyx: country picker, requirements overview
 * for the chosen number type, then the application form.
 *
 * All dialogs are capped to the shared column width via [capWidthToAppColumn].
 */
internal object PhoneRegistrationFlow {

    /** Largest document accepted for upload (20 MB). */
    private const val MAX_DOCUMENT_BYTES = 20971520L

    /** Counts at or above this are shown as "30+". */
    private const val NUMBER_SEARCH_LIMIT = 30

    /**
     * Filled by the first country picker and reused by later ones. If the fetch yields null, null
     * is stored, so the next picker fetches again.
     */
    private var cachedSupportedCountries: Set<String>? = null
    /**
     * Set as soon as requirements are requested for a country, even if that request then fails.
     * The next picker preselects this country.
     */
    private var lastSelectedCountryIso: String? = null

    /**
     * Checked by validateDocumentUri. A uri whose type the content resolver cannot report skips
     * this check entirely.
     */
    private val ACCEPTABLE_DOCUMENT_MIME_TYPES = setOf(
        "image/png",
        "image/jpeg",
        "image/jpg",
        "application/pdf",
        "text/csv",
        "text/plain",
        "application/json",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    )

    /**
     * Every run starts at the country picker. Only the two cached fields above carry over from
     * earlier runs.
     */
    fun start(fragment: DialerFragment) {
        showCountryPicker(fragment)
    }

    // ── Step 1: Country picker ──

    private fun showCountryPicker(fragment: DialerFragment) {
        // requireContext throws if the fragment is detached, so start must be called while the
        // fragment is added.
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_phone_country_picker, null)
        val spinner = view.findViewById<Spinner>(R.id.phoneCountryPickerSpinner)
        val progress = view.findViewById<ProgressBar>(R.id.phoneCountryPickerProgress)
        val errorText = view.findViewById<TextView>(R.id.phoneCountryPickerErrorText)
        val continueButton = view.findViewById<Button>(R.id.phoneCountryPickerContinueButton)

        // The transparent window background lets the inflated layout's own background show at the
        // dialog's edges.
        val dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        view.findViewById<View>(R.id.phoneCountryPickerCloseButton)
            .setOnClickListener { dialog.dismiss() }

        // The width cap is applied after show(), the same order used by the other two steps.
        dialog.show()
        capWidthToAppColumn(dialog, context)

        // The spinner stays locked and the progress bar stays visible until both fetches below
        // have finished.
        spinner.isEnabled = false
        progress.visibility = View.VISIBLE

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val repo = DialerRepository()
            // Country codes come from the cache when present; otherwise they are fetched on IO and
            // stored. This deferred and the phones deferred both start before either is awaited,
            // so the two fetches overlap.
            val codesDeferred = fragment.viewLifecycleOwner.lifecycleScope.async { cachedSupportedCountries ?: withContext(Dispatchers.IO) { repo.fetchSupportedCountries() }.also { cachedSupportedCountries = it } }
            val phones = async { withContext(Dispatchers.IO) { repo.fetchConnectorPhones() } }
            val codes = codesDeferred.await()
            // A null phone list is treated the same as an empty one.
            val numbers = phones.await() ?: emptyList()

            // Both awaits can outlast the fragment's view, so no view is touched once the fragment
            // is detached.
            if (!fragment.isAdded) return@launch

            // Without connector phones, no countries are resolved. Otherwise the (ISO, name) pairs
            // are sorted by display name, which gives the spinner's order.
            val result = if (numbers.isEmpty()) {
                emptyList()
            } else {
                repo.resolveCountries(numbers, codes ?: emptySet()).sortedBy { it.second }
            }
            progress.visibility = View.GONE

            // The error text is only made visible here; its wording is whatever the layout
            // defines.
            if (result.isEmpty()) {
                errorText.visibility = View.VISIBLE
                return@launch
            }

            // Names keep the sorted order, so a spinner position indexes result directly.
            val names = result.map { it.second }
            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, names)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter
            spinner.isEnabled = true

            val prefix = lastSelectedCountryIso
            val initialIndex = if (prefix != null) {
                // The ISO match ignores case. If the remembered country is missing, indexOfFirst
                // gives -1 and coerceAtLeast maps it to 0. Example: remembered "de" with list [AT,
                // DE] gives 1; remembered "FR" gives 0.
                result.indexOfFirst { it.first.equals(prefix, true) }.coerceAtLeast(0)
            } else 0
            // If the listener attached next receives this selection, it ignores it, because the
            // position equals initialIndex.
            spinner.setSelection(initialIndex)

            attachCountrySelectionHandling(fragment, dialog, spinner, progress, errorText, continueButton, result, initialIndex)
        }
    }

    /**
     * Wires the picker so a touched selection loads requirements at once, while Continue loads
     * whatever is selected.
     */
    private fun attachCountrySelectionHandling(
        fragment: DialerFragment, dialog: AlertDialog, spinner: Spinner, progress: ProgressBar,
        errorText: TextView, continueButton: Button, countries: List<Pair<String, String>>, initialIndex: Int
    ) {
        // Position last handled by the listener. It stops repeated or programmatic notifications
        // for the same entry from loading twice.
        var selectionIndex = initialIndex
        // Only a selection made by touching the spinner loads requirements right away;
        // programmatic selections don't.
        var userTouched = false
        // Returning false leaves the touch to the spinner so the dropdown still opens. userTouched
        // is never reset, so after the first touch every later change loads immediately.
        spinner.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) userTouched = true
            false
        }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Ignores re-delivery of the position already handled, including the initial
                // preselection.
                if (position == selectionIndex) return
                selectionIndex = position
                if (userTouched) loadRequirementsFor(countries, errorText, progress, spinner, fragment, dialog, selectionIndex)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // Continue reads the spinner's current position. A load already running is refused inside
        // loadRequirementsFor because the spinner is disabled.
        continueButton.setOnClickListener {
            loadRequirementsFor(countries, errorText, progress, spinner, fragment, dialog, spinner.selectedItemPosition)
        }
    }

    /**
     * Fetches the number-type options for one country. On success it replaces the picker with the
     * overview; on failure or an empty list it shows an inline error and re-enables the spinner.
     */
    private fun loadRequirementsFor(
        countries: List<Pair<String, String>>, errorText: TextView, progress: ProgressBar,
        spinner: Spinner, fragment: DialerFragment, dialog: AlertDialog, selectedIndex: Int
    ) {
        // selectedItemPosition is -1 when nothing is selected; any out-of-range index is ignored.
        if (selectedIndex < 0 || selectedIndex >= countries.size) return
        // The spinner stays disabled while a load is running, so only one load runs at a time.
        if (!spinner.isEnabled) return
        val (iso, name) = countries[selectedIndex]
        lastSelectedCountryIso = iso
        errorText.visibility = View.GONE
        progress.visibility = View.VISIBLE
        // Disabling the spinner both blocks user changes and acts as the single-load guard checked
        // above.
        spinner.isEnabled = false
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns network exceptions into a failure, which ends up in the same error
            // branch as a non-successful response.
            val result = runCatching { RetrofitClient.create().getTelnyxNumberRequirements(iso) }
            if (!fragment.isAdded) return@launch
            progress.visibility = View.GONE
            spinner.isEnabled = true
            // body is null after an exception, a non-successful response, or a successful response
            // with no body.
            val body = result.getOrNull()?.takeIf { it.isSuccessful }?.body()
            when {
                body == null -> {
                    errorText.text = "Could not load requirements. Please try again."
                    errorText.visibility = View.VISIBLE
                }
                body.options.isEmpty() -> {
                    errorText.text = "No phone number types are currently available for $name."
                    errorText.visibility = View.VISIBLE
                }
                else -> {
                    // The picker is dismissed before the overview opens, so only one step is ever
                    // on screen.
                    dialog.dismiss()
                    showRequirementsOverview(fragment, iso, name, body.options)
                }
            }
        }
    }

    /**
     * Falls back to "unavailable" when PriceFormat.full returns null for the given range and
     * currency.
     */
    private fun typePriceSummary(price: NumberPrice): String =
        PriceFormat.full(price.monthlyMin, price.monthlyMax, price.upfrontMin, price.upfrontMax, price.currency)
            ?: "unavailable"

    /** Spinner adapter for number types: bold type name in the field; in the dropdown, an
     * optional number count and a price line under each entry. */
    private class TypeMenuAdapter(
        private val ctx: Context,
        private val names: List<String>
    ) : ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, names) {

        /** Per-position price lines shown under each entry. */
        var prices: List<String> = emptyList()

        /** Per-position number counts. */
        var counts: List<Int> = emptyList()

        /**
         * The closed spinner field shows only the bold type name; counts and prices appear only in
         * the dropdown rows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent) as TextView
            v.text = names[position]
            v.setTypeface(v.typeface, Typeface.BOLD)
            v.textSize = 15f
            v.setTextColor(Color.BLACK)
            v.setPadding(0, 0, 0, 0)
            v.maxLines = 1
            return v
        }

        /**
         * A recycled row is reused only if it is a TextView. New rows get 12 dp padding, with 4/3
         * of that on the start side. Example: density 2 gives p = 24, so the start padding is 32
         * px.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val tv = (convertView as? TextView) ?: TextView(ctx).apply {
                val p = (12 * ctx.resources.displayMetrics.density).toInt()
                setPadding(p * 4 / 3, p, p, p)
                setBackgroundColor(Color.WHITE)
            }
            val builder = SpannableStringBuilder(names[position])
            // Sizes are in dp because the second AbsoluteSizeSpan argument is true. Later spans
            // cover only the text appended after them.
            builder.setSpan(StyleSpan(Typeface.BOLD), 0, builder.length, 0)
            builder.setSpan(AbsoluteSizeSpan(16, true), 0, builder.length, 0)
            // Number count, capped at "30+".
            counts.getOrNull(position)?.let { n ->
                val start = builder.length
                // Counts at or above the limit collapse to one label. Example: 30 or 45 gives "30+
                // numbers", 1 gives "1 number", 5 gives "5 numbers".
                val blurb = if (n >= NUMBER_SEARCH_LIMIT) "$NUMBER_SEARCH_LIMIT+ numbers"
                            else if (n == 1) "1 number" else "$n numbers"
                builder.append(" - ").append(blurb)
                builder.setSpan(ForegroundColorSpan(Color.BLACK), start, builder.length, 0)
                builder.setSpan(AbsoluteSizeSpan(15, true), start, builder.length, 0)
            }
            // Each price goes on its own line under the name. Before prices are loaded the list is
            // empty, so getOrNull adds nothing.
            prices.getOrNull(position)?.let { price ->
                val start = builder.length
                builder.append("\n").append(price)
                builder.setSpan(ForegroundColorSpan(Color.parseColor("#2E7D32")), start, builder.length, 0)
                builder.setSpan(AbsoluteSizeSpan(13, true), start, builder.length, 0)
            }
            tv.text = builder
            tv.setTextColor(Color.BLACK)
            return tv
        }
    }

    // ── Step 2: Requirements overview ──

    private fun showRequirementsOverview(
        fragment: DialerFragment,
        countryIso: String,
        countryName: String,
        options: List<TelnyxNumberTypeOption>
    ) {
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_phone_requirements, null)
        view.findViewById<TextView>(R.id.phoneRequirementsTitleText)
            .text = "$countryName - phone number"
        val typeSpinner = view.findViewById<Spinner>(R.id.phoneNumberTypeSpinner)
        // typeNames keeps the order of options, so spinner positions index options throughout this
        // step.
        val typeNames = options.map { humanizePhoneNumberType(it.phoneNumberType) }
        val typeAdapter = TypeMenuAdapter(context, typeNames)
        typeSpinner.adapter = typeAdapter
        // Price line for the selected number type.
        val priceText = view.findViewById<TextView>(R.id.phoneRequirementsPriceText)
        // Cached type prices for this country, keyed by Telnyx type id (see showPriceFor).
        var cachedPrices: Map<String, NumberPrice>? = null

        // Has three outcomes. It shows loading until the prefetch stores cachedPrices. It shows
        // unavailable for an out-of-range index, a missing type, or a monthlyMin that does not
        // parse as a number. Otherwise it shows the summary. Example: monthlyMin "1.00" gives a
        // summary, while "n/a" gives unavailable.
        fun showPriceFor(idx: Int) {
            val type = options.getOrNull(idx)?.phoneNumberType
            priceText.text = when {
                cachedPrices == null -> "Price: loading\u2026"
                type == null -> "Price: unavailable for this type"
                else -> cachedPrices!![type]
                    ?.takeIf { it.monthlyMin?.toDoubleOrNull() != null }
                    ?.let { "Price: ${typePriceSummary(it)}" }
                    ?: "Price: unavailable for this type"
            }
        }
        // cachedPrices is still null here, so the first render shows the loading text.
        showPriceFor(0)
        // Prefetch prices for the country's number types.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val repo = DialerRepository()
            val prices = withContext(Dispatchers.IO) {
                // A failed fetch becomes an empty map. Every type then reads unavailable instead
                // of staying on loading.
                runCatching { repo.fetchNumberPrices(countryIso) }.getOrElse { emptyMap() }
            }
            if (!fragment.isAdded) return@launch
            // The cache is stored before showPriceFor runs, so that call leaves the loading state.
            cachedPrices = prices
            // Builds one price string per option, aligned with spinner positions. The string is
            // empty where the type has no numeric monthly minimum.
            typeAdapter.prices = options.map { o ->
                prices[o.phoneNumberType]
                    ?.takeIf { it.monthlyMin?.toDoubleOrNull() != null }
                    ?.let { typePriceSummary(it) } ?: ""
            }
            // Re-renders the price for whatever is selected now, treating -1 as the first entry.
            showPriceFor(typeSpinner.selectedItemPosition.coerceAtLeast(0))
            // Makes the open or next dropdown redraw its rows with the new price lines.
            typeAdapter.notifyDataSetChanged()
        }
        val requirementsContainer = view.findViewById<LinearLayout>(R.id.phoneRequirementsContainer)
        val ackCheckbox = view.findViewById<CheckBox>(R.id.phoneRequirementsAckCheckbox)
        val continueButton = view.findViewById<Button>(R.id.phoneRequirementsContinueButton)

        // Fill the per-type mini requirements block from Telnyx's own list
        fun renderRequirementsFor(type: TelnyxNumberTypeOption) {
            requirementsContainer.removeAllViews()
            for (req in type.requirements) {
                val headerRow = TextView(context).apply {
                    text = "${typeIcon(req.type)} ${req.name}"
                    setTextColor(Color.parseColor("#1a1a1a"))
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    // These padding values are raw pixels, not dp.
                    setPadding(0, 16, 0, 2)
                }
                requirementsContainer.addView(headerRow)
                if (!req.description.isNullOrBlank()) {
                    requirementsContainer.addView(TextView(context).apply {
                        text = req.description
                        setTextColor(Color.parseColor("#555555"))
                        textSize = 12f
                    })
                }
                // A non-blank locality limit adds a warning line under the requirement.
                req.acceptanceCriteria?.localityLimit?.takeIf { it.isNotBlank() }?.let { note ->
                    requirementsContainer.addView(TextView(context).apply {
                        text = "\u26a0 $note"
                        setTextColor(Color.parseColor("#B23A3A"))
                        textSize = 12f
                        setTypeface(typeface, Typeface.BOLD)
                        setPadding(0, 4, 0, 0)
                    })
                }
            }
            ackCheckbox.isChecked = false
            continueButton.isEnabled = false
        }
        // options is non-empty, because loadRequirementsFor only opens this step with at least one
        // option.
        renderRequirementsFor(options[0])
        // The listener may also fire for the initial position, which repeats the render above and
        // resets the checkbox again.
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                renderRequirementsFor(options[position])
                showPriceFor(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // Continue is enabled exactly while the acknowledgement box is checked.
        ackCheckbox.setOnCheckedChangeListener { _, isChecked -> continueButton.isEnabled = isChecked }

        val dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        view.findViewById<View>(R.id.phoneRequirementsCloseButton)
            .setOnClickListener { dialog.dismiss() }
        // Back builds a new picker, which fetches connector phones again but reuses the cached
        // country set.
        view.findViewById<View>(R.id.phoneRequirementsBackButton).setOnClickListener {
            dialog.dismiss()
            showCountryPicker(fragment)
        }
        view.findViewById<View>(R.id.phoneRequirementsAiButton).setOnClickListener {
            openAssistantFromOverview(options, typeSpinner, fragment, countryIso, it)
        }
        continueButton.setOnClickListener {
            openApplicationFormFromOverview(options, typeSpinner, dialog, fragment, countryIso, countryName, it)
        }

        dialog.show()
        capWidthToAppColumn(dialog, context)
    }

    /** "Open AI agent" action for the requirements overview: pick the currently-previewed
     *  number type, then hand off to the shared AI dialog. */
    private fun openAssistantFromOverview(
        options: List<TelnyxNumberTypeOption>, typeSpinner: Spinner,
        fragment: DialerFragment, countryIso: String, anchor: View
    ) {
        // The spinner's position indexes options because the adapter's names were built from
        // options in order.
        val type = options[typeSpinner.selectedItemPosition]
        PhoneAssistantDialog.show(fragment, countryIso, type.phoneNumberType, PhoneAssistantDialog.PageContext.OVERVIEW)
    }

    private fun openApplicationFormFromOverview(
        options: List<TelnyxNumberTypeOption>, typeSpinner: Spinner,
        overviewDialog: AlertDialog, fragment: DialerFragment, countryIso: String, countryName: String,
        anchor: View
    ) {
        // The type is read before the overview is dismissed. allOptions is passed on so the form's
        // Back can rebuild this overview.
        val type = options[typeSpinner.selectedItemPosition]
        overviewDialog.dismiss()
        showApplicationForm(fragment, countryIso, countryName, options, type)
    }

    // ── Step 3: Application form ──

    private fun showApplicationForm(
        fragment: DialerFragment,
        countryIso: String,
        countryName: String,
        allOptions: List<TelnyxNumberTypeOption>,
        option: TelnyxNumberTypeOption
    ) {
        // Builds the form for one number type. Field views are regenerated by renderRequirements
        // whenever the end-user type changes, and the Submit button follows updateSubmitEnabled
        // after each text change, file pick or radio change.
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_phone_application_form, null)
        val fieldsContainer = view.findViewById<LinearLayout>(R.id.phoneFormFieldsContainer)
        val errorText = view.findViewById<TextView>(R.id.phoneFormErrorText)
        val progress = view.findViewById<ProgressBar>(R.id.phoneFormProgress)
        val submitButton = view.findViewById<Button>(R.id.phoneFormSubmitButton)

        // All state hoisted up here so updateSubmitEnabled can always see every field,
        // regardless of which branch of renderRequirements the selected endUserType reaches.
        val fieldValues = mutableMapOf<String, EditText>()
        // Set only while an address requirement is rendered. When it is null, the address is
        // neither checked nor sent.
        var addressRequirementId: String? = null
        var firstNameField: EditText? = null
        var lastNameField: EditText? = null
        var streetField: EditText? = null
        var cityField: EditText? = null
        var postalField: EditText? = null
        // Picked documents keyed by requirement id. Re-renders leave it intact, so a file stays
        // attached across end-user type changes, but only ids in requiredDocIds are checked and
        // uploaded.
        val documentFiles = mutableMapOf<String, Uri>()
        // Ids of the document requirements that apply to the current end-user type. Recomputed on
        // each render.
        var requiredDocIds: List<String> = emptyList()

        // Ids of textual requirements that are optional for the selected endUserType; they don't
        // block submission.
        val optionalIds = mutableSetOf<String>()
        // True while a submission request runs; form checks then leave Submit disabled.
        var submitting = false

        // Offer a picker only when more than one endUserType is possible; a single one is
        // preselected.
        val endUserTypes = option.endUserTypes.orEmpty()
        // Example: ["individual", "company"] shows a picker with nothing selected. ["company"]
        // shows no picker and preselects "company". An empty list shows no picker and leaves the
        // type null.
        val hasEndUserTypes = endUserTypes.size > 1
        var selectedEndUserType: String? = if (endUserTypes.size == 1) endUserTypes[0] else null

        // The lambda reads the current values of the vars it captures, so it always checks the
        // latest render.
        val fillCheck: () -> Unit = {
            if (!submitting) updateSubmitEnabled(
                fieldValues, hasEndUserTypes, selectedEndUserType, submitButton,
                addressRequirementId, streetField, cityField, postalField,
                firstNameField, lastNameField, requiredDocIds, optionalIds, documentFiles
            )
        }
        // Picks the label variant for the selected end-user type, falling back to the generic name
        // when that variant is null.
        val displayedNameFor = renderDisplayedNameFor@ { req: TelnyxRequirement ->
            // Use the name specific to the selected endUserType when the requirement has one
            when (selectedEndUserType) {
                "individual" -> req.individualName ?: req.name
                "company" -> req.companyName ?: req.name
                else -> req.name
            }
        }
        // One watcher is shared by every input, so any text change reruns the Submit check.
        val watcher = simpleTextWatcher(fillCheck)
        // Views from this index on are rebuilt by renderRequirements
        var startIndex = fieldsContainer.childCount

        // Fields are rebuilt whenever the selected endUserType changes
        fun renderRequirements() {
            // Keep typed values so re-rendering doesn't lose them
            val previousValues = fieldValues.mapValues { it.value.text?.toString() ?: "" }
            // Address values are saved in the fixed order first, last, street, city, postal, and
            // the zip in the address branch restores them in the same order.
            val previousAddress = listOf(firstNameField, lastNameField, streetField, cityField, postalField).map { it?.text?.toString() ?: "" }
            // Repeatedly removes the child at startIndex until only the views before it remain.
            while (fieldsContainer.childCount > startIndex) {
                fieldsContainer.removeViewAt(startIndex)
            }
            fieldValues.clear()
            optionalIds.clear()
            addressRequirementId = null
            firstNameField = null
            lastNameField = null
            streetField = null
            cityField = null
            postalField = null
            // When a choice is required but not yet made, no fields are rendered. Submit stays
            // disabled because radioOk fails.
            if (hasEndUserTypes && selectedEndUserType == null) {
                requiredDocIds = emptyList()
                return
            }
            // A requirement is kept if it has no appliesTo list, if no type is selected, or if the
            // selected type is listed. Example: appliesTo ["company"] is hidden while "individual"
            // is selected.
            val list = option.requirements.filter { req ->
                req.appliesTo.isNullOrEmpty() || selectedEndUserType == null || selectedEndUserType in req.appliesTo
            }
            requiredDocIds = list.filter { it.type == "document" }.map { it.id }

            // Validates a picked uri before storing it. A rejected file only shows a toast and
            // leaves any earlier pick for this id in place.
            fun acceptDocument(req: TelnyxRequirement, statusLabel: TextView, uri: Uri, kind: String) {
                val rejectReason = validateDocumentUri(context, uri)
                if (rejectReason != null) {
                    Toast.makeText(context, rejectReason, Toast.LENGTH_SHORT).show()
                    return
                }
                // A new pick for the same requirement replaces the previous uri.
                documentFiles[req.id] = uri
                statusLabel.text = "$kind selected \u2713"
                statusLabel.setTextColor(Color.parseColor("#2f9e56"))
                // This runs the same check as fillCheck, skipped while a submission is running.
                if (!submitting) updateSubmitEnabled(
                    fieldValues, hasEndUserTypes, selectedEndUserType, submitButton,
                    addressRequirementId, streetField, cityField, postalField,
                    firstNameField, lastNameField, requiredDocIds, optionalIds, documentFiles
                )
            }

            for (req in list) {
                when (req.type) {
                    "action" -> {
                        addSectionLabel(fieldsContainer, context, "${typeIcon(req.type)} ${req.name}")
                        val note = TextView(context).apply {
                            text = (req.description ?: "This step is completed separately, after you submit.") +
                                    "\n\nThis is an extra identity-verification step handled outside this form - you will be guided through it after submitting."
                            setTextColor(Color.parseColor("#555555"))
                            textSize = 11f
                            setPadding(0, 0, 0, 6)
                        }
                        fieldsContainer.addView(note)
                    }
                    "textual" -> {
                        // An optional requirement becomes required when the selected type is in
                        // requiredFor. Example: optional with requiredFor ["company"] is starred
                        // for "company"; for "individual" it lands in optionalIds.
                        val requiredForType = req.optional && selectedEndUserType in req.requiredFor.orEmpty()
                        val effectiveRequired = !req.optional || requiredForType
                        addSectionLabel(fieldsContainer, context, "${typeIcon(req.type)} ${displayedNameFor(req)}${if (effectiveRequired) " *" else ""}")
                        addDescriptionIfAny(fieldsContainer, context, req.description)
                        addLocalityNoteIfAny(fieldsContainer, context, req)
                        val input = newInputField(context, watcher, "Enter here")
                        // Restores text typed under the same requirement id before the re-render.
                        previousValues[req.id]?.let { input.setText(it) }
                        fieldsContainer.addView(input, matchWidthParams())
                        addExampleCaptionIfAny(fieldsContainer, context, req.example)
                        fieldValues[req.id] = input
                        if (!effectiveRequired) optionalIds.add(req.id)
                    }
                    "address" -> {
                        // The five address inputs are stored in the hoisted vars so both
                        // updateSubmitEnabled and submit can read them.
                        addressRequirementId = req.id
                        addSectionLabel(fieldsContainer, context, "${typeIcon(req.type)} ${displayedNameFor(req)} *")
                        addDescriptionIfAny(fieldsContainer, context, req.description)
                        addLocalityNoteIfAny(fieldsContainer, context, req)
                        val first = newInputField(context, watcher, "First name")
                        val last = newInputField(context, watcher, "Last name")
                        val street = newInputField(context, watcher, "Street address")
                        val city = newInputField(context, watcher, "City")
                        val postal = newInputField(context, watcher, "Postal code")
                        firstNameField = first
                        lastNameField = last
                        streetField = street
                        cityField = city
                        postalField = postal
                        listOf(first, last, street, city, postal).zip(previousAddress).forEach { (f, v) -> f.setText(v) }
                        fieldsContainer.addView(first, matchWidthParams())
                        fieldsContainer.addView(last, matchWidthParams())
                        fieldsContainer.addView(street, matchWidthParams())
                        fieldsContainer.addView(city, matchWidthParams())
                        fieldsContainer.addView(postal, matchWidthParams())
                    }
                    "document" -> {
                        addSectionLabel(fieldsContainer, context, "${typeIcon(req.type)} ${displayedNameFor(req)} *")
                        addDescriptionIfAny(fieldsContainer, context, req.description)
                        addLocalityNoteIfAny(fieldsContainer, context, req)
                        // A file chosen before a re-render keeps its selected status label.
                        val hasFile = documentFiles.containsKey(req.id)
                        val statusLabel = TextView(context).apply {
                            text = if (hasFile) "File selected \u2713" else "No file selected"
                            setTextColor(Color.parseColor(if (hasFile) "#2f9e56" else "#888888"))
                            textSize = 12f
                        }
                        val buttonRow = LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                        }
                        val takePhotoBtn = Button(context).apply {
                            text = "Take Photo"
                            isAllCaps = false
                            setOnClickListener {
                                // The picker callbacks hand back a uri, and acceptDocument
                                // validates it before it counts toward Submit.
                                fragment.pickDocumentFromCamera { uri ->
                                    acceptDocument(req, statusLabel, uri, "Photo")
                                }
                            }
                        }
                        val chooseFileBtn = Button(context).apply {
                            text = "Choose File"
                            isAllCaps = false
                            setOnClickListener {
                                fragment.pickDocumentFromGallery { uri ->
                                    acceptDocument(req, statusLabel, uri, "File")
                                }
                            }
                        }
                        // Equal weights split the row between the two buttons; the 8 px gap sits
                        // after the first button.
                        buttonRow.addView(takePhotoBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = 8 })
                        buttonRow.addView(chooseFileBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        fieldsContainer.addView(buttonRow, matchWidthParams())
                        fieldsContainer.addView(statusLabel)
                    }
                    else -> {}
                }
            }
        }

        // Only "individual" and "company" get buttons. Any other end-user type value is offered no
        // radio button.
        if (hasEndUserTypes) {
            addSectionLabel(fieldsContainer, context, "Who is registering the number? *")
            val radioGroup = RadioGroup(context)
            radioGroup.orientation = LinearLayout.VERTICAL
            val choices = listOf("individual" to "Private person", "company" to "Company")
                .filter { endUserTypes.contains(it.first) }
            for ((type, label) in choices) {
                radioGroup.addView(RadioButton(context).apply {
                    // Generated ids let findViewById resolve checkedId, and the tag carries the
                    // end-user type value back.
                    id = View.generateViewId()
                    text = label
                    tag = type
                })
            }
            radioGroup.setOnCheckedChangeListener { radios, checkedId ->
                selectedEndUserType = radios.findViewById<View>(checkedId)?.tag as? String
                renderRequirements()
                fillCheck()
            }
            fieldsContainer.addView(radioGroup, matchWidthParams())
            // Moves the rebuild boundary past the radio group so renderRequirements never removes
            // it.
            startIndex = fieldsContainer.childCount
        }
        // Initial render and check. With a single or absent end-user type, this is the only
        // render.
        renderRequirements()
        fillCheck()

        val dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        view.findViewById<View>(R.id.phoneFormCloseButton).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.phoneFormBackButton).setOnClickListener {
            dialog.dismiss()
            // Returning to the overview builds it anew, which refetches prices and clears the
            // acknowledgement.
            showRequirementsOverview(fragment, countryIso, countryName, allOptions)
        }
        view.findViewById<View>(R.id.phoneFormAiButton).setOnClickListener {
            openAssistantForForm(fragment, countryIso, option, it)
        }

        // Sends the answers off the main thread. On failure it shows an inline error; on success
        // it swaps this form for the status dialog.
        submitButton.setOnClickListener { anchor ->
            errorText.visibility = View.GONE
            progress.visibility = View.VISIBLE
            submitButton.isEnabled = false
            // While submitting is true, text changes and file picks cannot re-enable Submit.
            submitting = true
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                val repo = DialerRepository()
                val applicationId = withContext(Dispatchers.IO) {
                    runCatching {
                        // Only files for the currently required document ids are read. Each
                        // becomes a single-line data URL of the form "data:<mime>;base64,<bytes>".
                        val documentsBase64 = documentFiles.filterKeys { it in requiredDocIds }.mapValues { (_, uri) ->
                            val (bytes, mime) = readUriBytes(context, uri)
                            "data:$mime;base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                        }
                        // Answers are trimmed. Blank ones, optional or not, are left out of the
                        // JSON.
                        val answers = JSONObject()
                        fieldValues.forEach { (k, v) ->
                            val value = v.text.toString().trim()
                            if (value.isNotEmpty()) answers.put(k, value)
                        }
                        // Address sub-fields go under the address requirement id; empty ones are left out
                        addressRequirementId?.let { id ->
                            val address = JSONObject()
                            // Puts a trimmed, non-empty field value under key. A null field or
                            // blank text adds nothing.
                            fun EditText?.addTo(key: String) {
                                val v = this?.text?.toString()?.trim().orEmpty()
                                if (v.isNotEmpty()) address.put(key, v)
                            }
                            firstNameField.addTo("first_name")
                            lastNameField.addTo("last_name")
                            streetField.addTo("street_address")
                            // The city field is sent under the "locality" key.
                            cityField.addTo("locality")
                            postalField.addTo("postal_code")
                            // The address object is added whenever an address requirement is
                            // rendered, even if all its parts are blank.
                            answers.put(id, address)
                        }
                        // Any exception here, including an unreadable document, becomes a null
                        // applicationId through getOrNull.
                        repo.submitTelnyxApplication(
                            countryIso = countryIso,
                            phoneNumberType = option.phoneNumberType,
                            endUserType = selectedEndUserType,
                            answers = answers.toString(),
                            documentsBase64 = if (documentsBase64.isEmpty()) null else JSONObject(documentsBase64 as Map<*, *>).toString()
                        )
                    }.getOrNull()
                }
                // Once the fragment is detached, the spinner, button and dialog are left as they
                // are.
                if (!fragment.isAdded) return@launch
                progress.visibility = View.GONE
                // Submit is re-enabled after either outcome.
                submitting = false
                submitButton.isEnabled = true
                if (applicationId == null) {
                    errorText.text = "We couldn't submit your request. Please try again."
                    errorText.visibility = View.VISIBLE
                } else {
                    dialog.dismiss()
                    // The callback opens the number selector from storage only if the fragment is
                    // still added when it fires.
                    PhoneRegistrationStatusDialog.showStandalone(
                        fragment, applicationId, status = null, ownerLabel = false,
                    ) { lsn ->
                        if (fragment.isAdded) PhoneNumberSelectorDialog.showFromStorage(fragment, lsn)
                    }
                }
            }
        }

        // The window flags are changed after show(), once the window exists.
        dialog.show()
        // Let the form's fields take focus and show the keyboard, resizing the dialog for it
        dialog.window?.let { window ->
            window.clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            // ADJUST_RESIZE shrinks the dialog to fit above the keyboard instead of letting the
            // keyboard cover the fields.
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        capWidthToAppColumn(dialog, context)
    }

    private fun openAssistantForForm(
        fragment: DialerFragment, countryIso: String, option: TelnyxNumberTypeOption, anchor: View
    ) {
        // Opens the shared assistant with the form page context for this number type.
        PhoneAssistantDialog.show(fragment, countryIso, option.phoneNumberType, PhoneAssistantDialog.PageContext.FORM)
    }

    /**
     * Enables Submit only when all four checks pass: required text, end-user choice, address and
     * documents.
     */
    private fun updateSubmitEnabled(
        fieldValues: Map<String, EditText>,
        hasEndUserTypes: Boolean,
        selectedEndUserType: String?,
        submitButton: Button,
        addressRequirementId: String?,
        streetField: EditText?,
        cityField: EditText?,
        postalField: EditText?,
        firstName: EditText?,
        lastName: EditText?,
        requiredDocIds: List<String>,
        optionalIds: Set<String>,
        documentFiles: Map<String, Uri>
    ) {
        // Optional textual requirements don't block submission
        val textualOk = fieldValues.filterKeys { key -> key !in optionalIds }
            .values.all { !it.text.isNullOrBlank() }
        // Passes when no picker is shown or once a type has been chosen.
        val radioOk = !hasEndUserTypes || selectedEndUserType != null
        // Street, city and postal code are all needed, plus at least one of the name fields
        val addressOk = addressRequirementId == null || (
            streetField?.text?.isNotBlank() == true &&
            cityField?.text?.isNotBlank() == true &&
            postalField?.text?.isNotBlank() == true &&
            (firstName?.text?.isNotBlank() == true || lastName?.text?.isNotBlank() == true)
        )
        // Every document id required by the current render must have a stored uri.
        val docsOk = requiredDocIds.all { documentFiles.containsKey(it) }
        submitButton.isEnabled = textualOk && radioOk && addressOk && docsOk
    }

    /**
     * Bold heading added to the end of the container. Its padding is in raw pixels.
     */
    private fun addSectionLabel(container: LinearLayout, context: Context, text: String) {
        container.addView(TextView(context).apply {
            this.text = text
            setTextColor(Color.parseColor("#1a1a1a"))
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 20, 0, 6)
        })
    }

    /**
     * Adds nothing for null or blank descriptions.
     */
    private fun addDescriptionIfAny(container: LinearLayout, context: Context, description: String?) {
        if (description.isNullOrBlank()) return
        container.addView(TextView(context).apply {
            text = description
            setTextColor(Color.parseColor("#555555"))
            textSize = 11f
            setPadding(0, 0, 0, 6)
        })
    }

    /**
     * Adds the locality warning only when the limit text is non-blank.
     */
    private fun addLocalityNoteIfAny(container: LinearLayout, context: Context, req: TelnyxRequirement) {
        val note = req.acceptanceCriteria?.localityLimit?.takeIf { it.isNotBlank() } ?: return
        container.addView(TextView(context).apply {
            text = "\u26a0 $note"
            setTextColor(Color.parseColor("#B23A3A"))
            textSize = 11f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, 6)
        })
    }

    /**
     * Creates a single-line text input that asks for the soft keyboard on focus and on click, and
     * reports every change through the shared watcher.
     */
    private fun newInputField(context: Context, watcher: TextWatcher, hintText: String): EditText {
        return EditText(context).apply {
            hint = hintText
            setPadding(24, 20, 24, 20)
            background = ContextCompat.getDrawable(context, R.drawable.neu_pill_convex)
            isFocusable = true
            isFocusableInTouchMode = true
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            val showKeyboard = {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
            }
            // The keyboard request is posted so it runs after the focus change has finished.
            setOnFocusChangeListener { _, hasFocus -> if (hasFocus) post { showKeyboard() } }
            setOnClickListener { showKeyboard() }
            addTextChangedListener(watcher)
        }
    }

    /**
     * Adds the caption only when an example is given, prefixed with "e.g.".
     */
    private fun addExampleCaptionIfAny(container: LinearLayout, context: Context, example: String?) {
        if (example.isNullOrBlank()) return
        container.addView(TextView(context).apply {
            text = "e.g. $example"
            setTextColor(Color.parseColor("#888888"))
            textSize = 11f
            setPadding(4, 4, 4, 0)
        })
    }

    /**
     * Known types get fixed labels. Others replace underscores with spaces and capitalise the
     * first letter, e.g. "premium_rate" becomes "Premium rate".
     */
    private fun humanizePhoneNumberType(type: String): String = when (type) {
        "local" -> "Local number"
        "mobile" -> "Mobile number"
        "toll_free" -> "Toll-free number"
        "national" -> "National number"
        "shared_cost" -> "Shared-cost number"
        else -> type.replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    /**
     * Prefix symbol for each requirement type, with a bullet fallback for unknown types.
     */
    private fun typeIcon(type: String): String = when (type) {
        "textual" -> "\u270e"
        "address" -> "\ud83c\udfe0"
        "document" -> "\ud83d\udcc4"
        "action" -> "\u2139"
        else -> "\u2022"
    }

    /** Returns null if the file is acceptable, or a user-facing reason string if not. */
    private fun validateDocumentUri(context: Context, uri: Uri): String? {
        // A null mime type passes this check; only a known type outside the accepted set is
        // rejected.
        val mime = context.contentResolver.getType(uri)
        if (mime != null && mime !in ACCEPTABLE_DOCUMENT_MIME_TYPES) {
            return "Unsupported file type"
        }
        // The size comes from OpenableColumns.SIZE. A null cursor, no row or no size column yields
        // 0, which passes. Example: 25 MB is rejected, 5 MB is accepted.
        val size = context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            val idx = if (cursor.moveToFirst()) cursor.getColumnIndex(OpenableColumns.SIZE) else -1
            if (idx >= 0) cursor.getLong(idx) else null
        } ?: 0L
        if (size > MAX_DOCUMENT_BYTES) return "File is too large (max 20 MB)"
        return null
    }

    /** Reads the content behind `uri` into a byte array plus its mime type. */
    @Throws(FileNotFoundException::class)
    private fun readUriBytes(context: Context, uri: Uri): Pair<ByteArray, String> {
        // Falls back to a generic binary mime type when the resolver reports none, and to an empty
        // array when no stream opens.
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        return bytes to mime
    }

    /** File extension for a given mime type. */
    private fun extensionFor(mime: String): String = when (mime) {
        "image/png" -> "png"
        "image/jpeg" -> "jpg"
        "image/jpg" -> "jpg"
        "application/pdf" -> "pdf"
        "text/csv" -> "csv"
        "text/plain" -> "txt"
        "application/json" -> "json"
        "application/msword" -> "doc"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
        "application/vnd.ms-excel" -> "xls"
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
        else -> "bin"
    }

    /**
     * Wrap strings as request bodies with a text or JSON media type.
     */
    internal fun plainText(value: String): RequestBody = value.toRequestBody("text/plain".toMediaTypeOrNull())
    internal fun jsonText(value: String): RequestBody = value.toRequestBody("application/json".toMediaTypeOrNull())

    /**
     * Returns a new params object on each call, full width with a 6 px top margin.
     */
    private fun matchWidthParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = 6 }

    /**
     * Only afterTextChanged calls back, once per edit, after the text has been updated.
     */
    private fun simpleTextWatcher(onChanged: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = onChanged()
    }
}
