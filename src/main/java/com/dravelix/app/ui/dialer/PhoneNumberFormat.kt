package com.dravelix.app.ui.dialer

import com.dravelix.app.domain.telephony.CountryDialingCodes
import java.util.Locale

/**
 * Builds a readable display format for phone numbers.
 * Presentation only; never alters the underlying dialled digits.
 *
 * Format: `+CC`, a gap, the head of the national part, a gap, then the rest
 * of the national part in space-separated groups.
 */
object PhoneNumberFormat {

    /**
     * countryName is null when no code matched or the region has no readable name.
     */
    class Parts(val display: String, val countryName: String?)

    /**
     * @param raw the dialled string (digits, possibly with `+`/`*`/`#`).
     * @return display string plus a resolved country name when a dialling
     *         code matched.
     */
    fun format(raw: String): Parts {
        // Keep only the dial string's meaningful characters.
        val clean = raw.filter { it.isDigit() || it == '*' || it == '#' }
        /**
         * Nothing dialable yet still shows the "+" lead.
         */
        if (clean.isEmpty()) return Parts("+", null)

        val code = countryCodeOf(clean)
        /**
         * Grouping applies only to all-digit strings. Any '*' or '#' falls through to the as-typed
         * form.
         */
        if (code != null && clean.all { it.isDigit() }) {
            val national = clean.substring(code.length)
            val sb = StringBuilder("+$code")
            if (national.isNotEmpty()) {
                // Codes 1 and 7 take a 3-digit head, all others a 2-digit
                // head; the rest goes in 3-digit groups, the last up to 4.
                val head: String
                val tail: String
                when (code) {
                    "1", "7" -> {
                        head = national.take(3)
                        tail = national.drop(3)
                    }
                    else -> {
                        head = national.take(2)
                        tail = national.drop(2)
                    }
                }
                sb.append("\u2002").append(head)
                if (tail.isNotEmpty()) {
                    sb.append("\u2002")
                    val chunks = ArrayList<String>()
                    var rest = tail
                    // Three-digit chunks are taken until at most four remain. E.g. "14155550123"
                    // gives "+1 415 555 0123" (gaps are en spaces), and a tail "12345" gives "123
                    // 45".
                    while (rest.length > 4) {
                        chunks.add(rest.take(3))
                        rest = rest.drop(3)
                    }
                    chunks.add(rest)
                    sb.append(chunks.joinToString(" "))
                }
            }
            return Parts(sb.toString(), countryName(code))
        }

        // No country match or non-digit characters — keep the characters
        // as typed behind a "+" lead.
        return Parts("+$clean", null)
    }

    /** The inter-part gap: EN SPACE (U+2002). */
    private const val WIDE = "\u2002"

    /**
     * Splits a dialled/stored number into its +CC and local parts, as a
     * single string: `+CC`, a no-break space, the local head and, if any, a
     * no-break space and the local rest; or just `+CC` with no local part
     * when only the country code has been dialled.
     */
    fun threeParts(number: String): String {
        // Non-digits are dropped for matching. A number with no known code is returned unchanged.
        val clean = number.filter { it.isDigit() }
        val code = countryCodeOf(clean) ?: return number
        val local = clean.substring(code.length)
        if (local.isEmpty()) return "+$code"
        val localSplit = when (code) {
            "1", "7" -> 3
            else -> 2
        }
        val localHead = local.take(localSplit)
        val localTail = local.drop(localSplit)
        // No-break spaces keep the parts from wrapping apart, e.g. "12125550100" gives "+1 212
        // 5550100".
        return "+$code\u00a0$localHead${if (localTail.isNotEmpty()) "\u00a0$localTail" else ""}"
    }

    // Dialling code → preferred ISO region for codes shared by several
    // countries; applied last so it overrides the table's first match.
    private val primaryIso = mapOf(
        "1" to "US", "7" to "RU"
    )

    private val isoByCode: Map<String, String> by lazy {
        val map = HashMap<String, String>()
        for (iso in CountryDialingCodes.allIso2Codes()) {
            // Codes are stored without "+". Regions with no dialling code are skipped.
            val code = CountryDialingCodes.dialingCodeFor(iso)?.removePrefix("+") ?: continue
            map.putIfAbsent(code, iso)
        }
        map.putAll(primaryIso)
        map
    }

    /**
     * The dialling code (without `+`) at the start of [digits], found by
     * trying 1–3 digit prefixes against the known codes, or null.
     */
    fun countryCodeOf(digits: String): String? {
        // The shortest matching prefix wins, so a 2- or 3-digit code is found only when no shorter
        // prefix is a known code.
        for (n in 1..3) {
            if (digits.length >= n) {
                val pre = digits.substring(0, n)
                if (pre in isoByCode) return pre
            }
        }
        return null
    }

    /** The dialling code (without `+`) for a number, or null if it has no known country code. */
    fun dialingCodeOf(number: String): String? =
        countryCodeOf(number.filter { it.isDigit() })

    /** The ISO region for a number's dialling code, or null. */
    fun isoOfNumber(number: String): String? {
        val code = countryCodeOf(number.filter { it.isDigit() }) ?: return null
        return isoByCode[code]
    }

    /** The country name for a dialling code, or null when the code is unknown
     *  or no readable display name exists for its region. */
    fun countryName(code: String): String? {
        val region = isoByCode[code] ?: return null
        val name = Locale("", region).getDisplayCountry(Locale.getDefault())
        // getDisplayCountry returns the region code itself when it has no name, so that case also
        // gives null.
        return if (name.isNotBlank() && name != region) name else null
    }
}
