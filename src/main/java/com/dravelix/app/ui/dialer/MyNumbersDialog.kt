/*
 * Builds the "My numbers" dialog and handles choosing a number. show() assembles a FrameLayout
 * holding a scrolling column and a close button, paints a loading state and then fetches the
 * user's numbers and requests in a coroutine. render() fills the column from that response, or
 * with a loading or error line, and ends with the order button. Each number becomes a card from
 * numberRow and each request a box from requestRow, which uses numberFor to pair the request with
 * a purchased number. Tapping a usable card plays stickyPress, then calls setOutgoingPhoneNumber;
 * on success onChanged runs and the dialog closes.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.content.Context
import android.view.Gravity
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.dravelix.app.R
import com.dravelix.app.domain.telephony.CountryDialingCodes
import com.dravelix.app.network.MyPhoneNumber
import com.dravelix.app.network.MyPhoneNumbersResponse
import com.dravelix.app.network.MyPhoneRequest
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SetOutgoingNumberRequest
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.common.capWidthToAppColumn

import kotlinx.coroutines.launch

/**
 * "My numbers" popup: the neumorphic "✕" close button at the top-right, the user's
 * numbers, their number requests, and the "Order new number" button. Tapping a usable
 * number makes it the outgoing number for calls.
 */
object MyNumbersDialog {

    /**
     * [onChanged] fires after the outgoing number is changed.
     */
    fun show(fragment: DialerFragment, onChanged: () -> Unit) {
        val ctx = fragment.requireContext()
        val density = ctx.resources.displayMetrics.density
        // Local dp-to-pixel helper: multiplies by screen density and truncates, so at density
        // 2.75, 20.dp() is 55 px.
        fun Int.dp() = (this * density).toInt()

        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 20.dp(), 20.dp(), 24.dp())
            // allow the raised (pop-out) cards to draw past the scroll bounds
            clipChildren = false
            clipToPadding = false
        }
        val scroll = ScrollView(ctx).apply {
            clipChildren = false
            clipToPadding = false
            addView(inner)
        }
        // The dialog is created before its content so the close button's listener can capture it;
        // the content view is attached further down.
        val dialog = AlertDialog.Builder(ctx).create()

        // Neumorphic close button at the top-right corner, inset 10dp from the edges.
        val close = Button(ctx).apply {
            text = "\u2715"
            textSize = 16f
            setTextColor(android.graphics.Color.parseColor("#D32F2F"))
            setTypeface(typeface, Typeface.BOLD)
            isAllCaps = false
            setBackgroundResource(R.drawable.neu_button_convex)
            backgroundTintList = null
            stateListAnimator = null
            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
            elevation = 6.dp().toFloat()
            // Both the TextView minimums (minWidth/minHeight) and the View minimums
            // (minimumWidth/minimumHeight) are cleared, so the Button's default minimum size
            // cannot enlarge it past the 40dp square.
            minWidth = 0; minHeight = 0; minimumWidth = 0; minimumHeight = 0
            setPadding(0, 0, 0, 0)
            contentDescription = "Close"
            layoutParams = FrameLayout.LayoutParams(40.dp(), 40.dp()).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = 10.dp(); marginEnd = 10.dp()
            }
            setOnClickListener { UiClick.play(ctx); dialog.dismiss() }
        }
        val root = FrameLayout(ctx).apply {
            clipChildren = false
            clipToPadding = false
            setBackgroundResource(R.drawable.dialog_light_gray_background)
            addView(scroll)
            addView(close)
        }
        dialog.setView(root)
        // A transparent window background leaves the root's own drawable as the only visible
        // dialog shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // first paint shows "Loading…" until the numbers arrive
        render(inner, fragment, ctx, density, onChanged, dialog, null, loadFailed = false)
        dialog.show()
        dialog.capWidthToAppColumn(ctx)

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns any thrown network error into null, so an exception, a non-2xx
            // reply and a missing body all end as data == null and loadFailed = true.
            val response = runCatching { RetrofitClient.create().getMyPhoneNumbers() }.getOrNull()
            // If the fragment was detached or the dialog was closed during the request, the result
            // is dropped rather than rendered into dead views.
            if (!fragment.isAdded || !dialog.isShowing) return@launch
            val data = response?.takeIf { it.isSuccessful }?.body()
            render(inner, fragment, ctx, density, onChanged, dialog, data, loadFailed = data == null)
        }
    }

    private val GREEN = android.graphics.Color.parseColor("#2E7D32")
    private val ORANGE = android.graphics.Color.parseColor("#EF6C00")
    private val RED = android.graphics.Color.parseColor("#B23A3A")

    // ---- sticky press on a number row (holds the pressed look for a moment) -------
    private const val RAISED_DP = 6              // resting elevation of a number row
    /**
     * How long the pressed look is held before the row is restored and the selection callback
     * runs.
     */
    private const val STICK_MS = 800L

    private val PRESSED = android.graphics.Color.parseColor("#4CD964")

    /**
     * Recolors the row's dish to the pressed color and lowers it, holds briefly, then
     * restores color and elevation and runs [then] if the view is still attached, so a
     * dialog closes AFTER this plays.
     */
    private fun stickyPress(v: android.view.View, dp: (Int) -> Int, then: () -> Unit) {
        // The "stuck" tag is a per-view reentrancy flag: further taps during the 800 ms hold
        // return here, so the callback fires at most once per hold.
        if (v.getTag() == "stuck") return
        v.setTag("stuck")
        UiClick.play(v.context)
        val dish = dishOf(v)
        // The original color is saved before recoloring so it can be restored; with no dish found,
        // only the elevation changes.
        val orig = dish?.color
        dish?.setColor(PRESSED)
        // Drops the row from the 6dp resting elevation to 1dp to look pressed in.
        v.elevation = dp(1).toFloat()
        v.postDelayed({
            if (orig != null) dish?.setColor(orig)
            v.elevation = dp(RAISED_DP).toFloat()
            v.setTag(null)
            // Skips the callback if the row left the window during the hold, for example because
            // the dialog was closed.
            if (v.isAttachedToWindow) then()
        }, STICK_MS)
    }

    /**
     * Any break in the chain yields null, which stickyPress treats as nothing to recolor: a
     * background that is not a RippleDrawable, a first layer that is not a LayerDrawable, or no
     * GradientDrawable under the id.
     */
    private fun dishOf(v: android.view.View): android.graphics.drawable.GradientDrawable? {
        // the dish is the neuDishBase layer inside the ripple's content drawable
        val layers = (v.background as? RippleDrawable)?.getDrawable(0) as? LayerDrawable ?: return null
        return layers.findDrawableByLayerId(com.dravelix.app.R.id.neuDishBase) as? android.graphics.drawable.GradientDrawable
    }

    /**
     * A two-letter code is resolved through Locale to a country name in the device language, e.g.
     * "GB" gives its display name. Any other code comes back unchanged, a blank display name falls
     * back to the code, and null becomes "".
     */
    private fun countryName(code: String?): String =
        code?.takeIf { it.length == 2 }
            ?.let { java.util.Locale("", it).displayCountry?.takeIf { n -> n.isNotBlank() } }
            ?: code.orEmpty()

    /**
     * Only two-letter codes are uppercased and turned into a flag emoji; null or any other length
     * gets the telephone symbol.
     */
    private fun flag(code: String?): String =
        code?.takeIf { it.length == 2 }
            ?.let { CountryDialingCodes.flagEmoji(it.uppercase()) } ?: "\u260E"

    /**
     * Known types get fixed labels; any other value has underscores turned into spaces and its
     * first letter capitalized, so "shared_cost" becomes "Shared cost", and null becomes "".
     */
    private fun typeName(t: String?): String = when (t) {
        "mobile" -> "Mobile"
        "local" -> "Local"
        "toll_free" -> "Toll-free"
        "national" -> "National"
        else -> t?.replace('_', ' ')?.replaceFirstChar { c -> c.uppercase() }.orEmpty()
    }

    /** A purchased number row: big number on its own line, then country + type. Tapping a
     *  usable, non-current number makes it the OUTGOING line for calls. */
    private fun numberRow(
        fragment: DialerFragment,
        number: MyPhoneNumber,
        dp: (Int) -> Int,
        onSelect: (MyPhoneNumber) -> Unit
    ): android.view.View {
        val ctx = fragment.requireContext()
        // Only status "success" makes a number usable for calls; every other status is
        // display-only.
        val success = number.status == "success"

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // the OUTGOING number gets a green concave "pressed in" dish instead
            setBackgroundResource(
                if (number.isOutgoing) R.drawable.neu_concave_effect_1_pill_green
                else R.drawable.neu_concave_effect_1_pill
            )
            // own copy of the drawable, so recoloring this row's dish leaves other rows alone
            background = background.mutate()
            setPadding(dp(18), dp(10), dp(18), dp(10))
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // Same resting elevation that stickyPress restores after a hold.
            elevation = dp(RAISED_DP).toFloat()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        }
        val num = TextView(ctx).apply {
            text = "${flag(number.countryCode)}  ${number.phoneNumber}"
            textSize = 16f
            setTextColor(Color.BLACK)
            setTypeface(typeface, Typeface.BOLD)
        }
        // subtitle: country, type and status
        val meta = TextView(ctx).apply {
            // listOfNotNull drops a blank country or type, so no empty segment appears between
            // separators. For example, blank country, type "local" and status "pending" give
            // "Local · being activated…".
            val parts = listOfNotNull(
                countryName(number.countryCode).takeIf { it.isNotBlank() },
                typeName(number.numberType).takeIf { it.isNotBlank() },
                when {
                    // isOutgoing is checked first, so the outgoing number shows "outgoing ✓"
                    // whatever its status.
                    number.isOutgoing -> "outgoing \u2713"
                    success -> "tap to use for calls"
                    number.status == "pending" -> "being activated\u2026"
                    number.status == "failure" -> "order failed"
                    else -> "not active yet"
                }
            )
            text = parts.joinToString(" \u00b7 ")
            textSize = 12f
            setTextColor(
                when {
                    number.isOutgoing -> GREEN
                    number.status == "failure" -> RED
                    else -> Color.GRAY
                }
            )
        }
        card.addView(num)
        card.addView(meta)
        // usable & not already selected -> tap to make it the outgoing number
        if (success && !number.isOutgoing) {
            // Only this branch makes the card clickable; the outgoing card and cards that are not
            // usable get no listener.
            card.isClickable = true
            card.isFocusable = true
            // hold the pressed look for a moment, THEN switch and close.
            card.setOnClickListener { v -> stickyPress(v, dp) { onSelect(number) } }
        }
        return card
    }

    /**
     * A Telnyx regulatory request, with a status line. An approved request without a
     * purchased number yet is highlighted and tappable; [onBuy] starts the purchase.
     * [onMessages] opens the support chat for the request.
     */
    private fun requestRow(
        ctx: Context,
        request: MyPhoneRequest,
        numbers: List<MyPhoneNumber>,
        dp: (Int) -> Int,
        onMessages: () -> Unit = {},
        onBuy: () -> Unit
    ): android.view.View {
        // The paired number (or null) decides both the status text and whether the box is
        // tappable.
        val number = numberFor(request, numbers)
        // The order of the branches matters: the two more specific approved cases must come before
        // the generic "approved" case. An unknown status is shown as its raw string in gray.
        val (statusText, statusColor) = when {
            request.status == "approved" && number == null ->
                "Approved \u2713 \u00b7 tap to choose and buy a number" to GREEN
            request.status == "approved" && number?.status == "pending" ->
                "Approved \u2713 \u00b7 number is being activated\u2026" to ORANGE
            request.status == "approved" ->
                "Approved \u2713 \u00b7 number active" to GREEN
            request.status == "declined" -> "Declined" to RED
            request.status == "expired" -> "Expired - please resubmit" to RED
            request.status in listOf("draft", "unapproved", "pending-approval") ->
                "Documents under review" to ORANGE
            else -> request.status to Color.GRAY
        }
        // Same condition as the first status branch: approved with no paired number.
        val ready = request.status == "approved" && number == null
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
            // Only a ready request gets the green-bordered white card and the buy listener; other
            // requests are plain padded text.
            if (ready) {
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(dp(2), GREEN)
                    cornerRadius = dp(14).toFloat()
                }
                setPadding(dp(14), dp(10), dp(14), dp(10))
                isClickable = true
                isFocusable = true
                setOnClickListener { onBuy() }
            } else {
                setPadding(dp(4), dp(8), dp(4), dp(8))
            }
        }
        val head = TextView(ctx).apply {
            text = "${flag(request.countryCode)}  ${countryName(request.countryCode)} \u00b7 ${typeName(request.numberType)}"
            textSize = 14f
            setTextColor(Color.BLACK)
            if (ready) setTypeface(typeface, Typeface.BOLD)
        }
        val status = TextView(ctx).apply {
            text = statusText
            textSize = 12f
            setTextColor(statusColor)
            gravity = Gravity.START
        }
        box.addView(head)
        box.addView(status)
        // Telnyx's reason for a decline/issue -> the user can then reply to support.
        request.rejectionComment?.takeIf { it.isNotBlank() }?.let { reason ->
            box.addView(TextView(ctx).apply {
                text = reason
                textSize = 12f
                setTextColor(TelnyxSupportChatDialog.INK_VIOLET)
                setPadding(dp(8), dp(6), dp(8), dp(6))
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(dp(1), Color.parseColor("#CFCFCF"))
                    cornerRadius = dp(10).toFloat()
                }
                isClickable = true
                setOnClickListener { onMessages() }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(4) }
            })
        }
        // bold green "reply" link that opens the support chat
        request.requirementGroupId?.takeIf { it.isNotBlank() }?.let {
            box.addView(TextView(ctx).apply {
                text = "\u2709  Messages with Telnyx support \u00b7 reply"
                textSize = 12f
                setTextColor(GREEN)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(6), 0, dp(2))
                isClickable = true
                setOnClickListener { onMessages() }
            })
        }
        // Keeps at most the first ten characters of the timestamp string; a shorter string is
        // shown whole.
        request.createdAt?.take(10)?.let { date ->
            box.addView(TextView(ctx).apply {
                text = "Submitted $date"
                textSize = 11f
                setTextColor(Color.GRAY)
            })
        }
        return box
    }

    /**
     * Matches a request to its purchased number: a non-failed number that names this
     * request, else an unpaired successful number of the same country (and the same
     * type, when the number has one).
     */
    private fun numberFor(request: MyPhoneRequest, numbers: List<MyPhoneNumber>): MyPhoneNumber? =
        numbers.firstOrNull { it.requestId == request.id && it.status != "failure" }
            ?: numbers.firstOrNull {
                // The fallback looks only at numbers with no requestId, so a number tied to
                // another request is never borrowed. A null numberType matches any type, and the
                // country comparison ignores case, e.g. "us" matches "US".
                it.requestId == null &&
                    it.status == "success" &&
                    it.countryCode.equals(request.countryCode, ignoreCase = true) &&
                    (it.numberType == null || it.numberType == request.numberType)
            }

    /**
     * Builds a full-width TextView whose top and end margins are given in dp and converted with
     * density.
     */
    private fun label(
        ctx: Context,
        density: Float,
        text: String,
        sp: Float,
        bold: Boolean,
        color: Int,
        topDp: Int,
        endDp: Int
    ): TextView = TextView(ctx).apply {
        this.text = text
        textSize = sp
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = (topDp * density).toInt()
            // end inset keeps the header text clear of the close button
            marginEnd = (endDp * density).toInt()
        }
    }

    /**
     * Rebuilds the whole column on each call. show() calls it first with null data and again once
     * the fetch finishes.
     */
    private fun render(
        inner: LinearLayout,
        fragment: DialerFragment,
        ctx: Context,
        density: Float,
        onChanged: () -> Unit,
        dialog: AlertDialog,
        data: MyPhoneNumbersResponse?,
        loadFailed: Boolean
    ) {
        fun Int.dp() = (this * density).toInt()
        // Clearing first means the second render replaces the "Loading…" content instead of
        // appending below it.
        inner.removeAllViews()

        // The 44dp end margin on both header lines keeps them clear of the 40dp close button,
        // which is inset 10dp.
        inner.addView(label(ctx, density, "My numbers", 18f, true, Color.BLACK, 0, 44))
        inner.addView(label(ctx, density, "Tap a number to call from it", 12f, false, Color.GRAY, 2, 44))

        if (data != null) {
            if (data.numbers.isEmpty()) {
                inner.addView(label(ctx, density, "You have no numbers yet.", 14f, false, Color.DKGRAY, 16, 0))
            }
            // Every number gets a card, including failed or pending ones; only the card decides
            // whether it is tappable.
            data.numbers.forEach { number ->
                inner.addView(
                    numberRow(fragment, number, { it.dp() }) { picked ->
                        // Make the tapped number the outgoing one, then re-tint the icon and
                        // close. On failure the backend's error message is shown.
                        fragment.viewLifecycleOwner.lifecycleScope.launch {
                            // As with the initial load, a thrown error becomes null and is handled
                            // like an unsuccessful response.
                            val res = runCatching {
                                RetrofitClient.create()
                                    .setOutgoingPhoneNumber(SetOutgoingNumberRequest(picked.id))
                            }.getOrNull()
                            // Unlike the load path, this checks only that the fragment is still
                            // added; the dialog may already be dismissing, since the callback runs
                            // after the hold.
                            if (!fragment.isAdded) return@launch
                            if (res?.isSuccessful == true) {
                                onChanged()
                                dialog.dismiss()
                            } else {
                                // Reads the error body once and takes its JSON "error" field.
                                // Unparsable JSON, a missing field (optString returns "") or a
                                // blank message all fall back to the generic text.
                                val msg = res?.errorBody()?.string()
                                    ?.let { runCatching { org.json.JSONObject(it).optString("error") }.getOrNull() }
                                    ?.takeIf { it.isNotBlank() } ?: "Could not change the outgoing number"
                                android.widget.Toast.makeText(
                                    ctx, msg, android.widget.Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                )
            }

            // Telnyx regulatory requests. An approved request with no purchased number yet
            // opens the purchase when tapped.
            inner.addView(label(ctx, density, "Requests", 14f, true, Color.BLACK, 20, 0))
            // The "Requests" header is always shown when data loaded, with a placeholder line when
            // the list is empty.
            if (data.requests.isEmpty()) {
                inner.addView(label(ctx, density, "No requests.", 13f, false, Color.GRAY, 6, 0))
            }
            // The support chat is opened with the same flag, country and type heading the row
            // shows. Buying dismisses this dialog before the purchase starts.
            data.requests.forEach { request ->
                inner.addView(
                    requestRow(ctx, request, data.numbers, { it.dp() },
                        onMessages = {
                            TelnyxSupportChatDialog.show(
                                ctx, fragment.viewLifecycleOwner.lifecycleScope,
                                request.id,
                                "${flag(request.countryCode)}  ${countryName(request.countryCode)} \u00b7 ${typeName(request.numberType)}"
                            )
                        },
                        onBuy = {
                            dialog.dismiss()
                            fragment.startPurchaseForRequest(request)
                        })
                )
            }
        } else {
            // With no data, loadFailed picks between the red error line and the gray loading line.
            inner.addView(
                label(
                    ctx, density,
                    if (loadFailed) "Could not load your numbers. Try again." else "Loading…",
                    14f, false, if (loadFailed) RED else Color.GRAY, 16, 0
                )
            )
        }

        // The order button is added in every state, so the user can order a number while the list
        // is loading or after it fails to load.
        inner.addView(
            Button(ctx).apply {
                text = "Order new number"
                isAllCaps = false
                textSize = 15f
                setTextColor(Color.BLACK)
                setBackgroundResource(R.drawable.pill_button_green_convex)
                backgroundTintList = null
                stateListAnimator = null
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    48.dp()
                ).apply { topMargin = 22.dp() }
                setOnClickListener {
                    // The dialog is dismissed before the registration flow starts from the
                    // fragment.
                    dialog.dismiss()
                    PhoneRegistrationFlow.start(fragment)
                }
            }
        )
    }
}
