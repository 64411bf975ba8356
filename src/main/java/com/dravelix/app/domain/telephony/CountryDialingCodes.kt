package com.dravelix.app.domain.telephony

/**
 * ISO 3166-1 alpha-2 -> primary international calling code (E.164 with the
 * leading '+', no separators). Countries sharing a code, such as "+1", each
 * have their own entry.
 */
object CountryDialingCodes {
  /** ISO2 (upper-case) -> primary international dialing code with '+'. */
  private val codes: Map<String, String> = mapOf(
    "US" to "+1", "CA" to "+1",
    "RU" to "+7", "KZ" to "+7",
    "EG" to "+20", "ZA" to "+27",
    "GR" to "+30", "NL" to "+31", "BE" to "+32", "FR" to "+33", "ES" to "+34",
    "HU" to "+36", "IT" to "+39", "RO" to "+40", "CH" to "+41", "AT" to "+43",
    "GB" to "+44", "DK" to "+45", "SE" to "+46", "NO" to "+47", "PL" to "+48",
    "DE" to "+49", "PE" to "+51", "MX" to "+52", "CU" to "+53", "AR" to "+54",
    "BR" to "+55", "CL" to "+56", "CO" to "+57", "VE" to "+58", "MY" to "+60",
    "AU" to "+61", "ID" to "+62", "PH" to "+63", "NZ" to "+64", "SG" to "+65",
    "TH" to "+66", "JP" to "+81", "KR" to "+82", "VN" to "+84", "CN" to "+86",
    "TR" to "+90", "IN" to "+91", "PK" to "+92", "AF" to "+93", "LK" to "+94",
    "MM" to "+95", "IR" to "+98",
    "SS" to "+211", "MA" to "+212", "DZ" to "+213", "TN" to "+216", "LY" to "+218",
    "GM" to "+220", "SN" to "+221", "MR" to "+222", "ML" to "+223", "GN" to "+224",
    "CI" to "+225", "BF" to "+226", "NE" to "+227", "TG" to "+228", "BJ" to "+229",
    "MU" to "+230", "LR" to "+231", "SL" to "+232", "GH" to "+233", "NG" to "+234",
    "TD" to "+235", "CF" to "+236", "CM" to "+237", "CV" to "+238", "ST" to "+239",
    "GQ" to "+240", "GA" to "+241", "CG" to "+242", "CD" to "+243", "AO" to "+244",
    "GW" to "+245", "IO" to "+246", "SC" to "+248", "SD" to "+249", "RW" to "+250",
    "ET" to "+251", "SO" to "+252", "DJ" to "+253", "KE" to "+254", "TZ" to "+255",
    "UG" to "+256", "BI" to "+257", "MZ" to "+258", "ZM" to "+260", "MG" to "+261",
    "RE" to "+262", "ZW" to "+263", "NA" to "+264", "MW" to "+265", "LS" to "+266",
    "BW" to "+267", "SZ" to "+268", "KM" to "+269", "SH" to "+290", "ER" to "+291",
    "AW" to "+297", "FO" to "+298", "GL" to "+299",
    "GI" to "+350", "PT" to "+351", "LU" to "+352", "IE" to "+353", "IS" to "+354",
    "AL" to "+355", "MT" to "+356", "CY" to "+357", "FI" to "+358", "BG" to "+359",
    "LT" to "+370", "LV" to "+371", "EE" to "+372", "MD" to "+373", "AM" to "+374",
    "BY" to "+375", "AD" to "+376", "MC" to "+377", "SM" to "+378", "VA" to "+379",
    "UA" to "+380", "RS" to "+381", "ME" to "+382", "XK" to "+383", "HR" to "+385",
    "SI" to "+386", "BA" to "+387", "MK" to "+389", "CZ" to "+420", "SK" to "+421",
    "LI" to "+423", "FK" to "+500", "BZ" to "+501", "GT" to "+502", "SV" to "+503",
    "HN" to "+504", "NI" to "+505", "CR" to "+506", "PA" to "+507", "PM" to "+508",
    "HT" to "+509", "GP" to "+590", "BO" to "+591", "GY" to "+592", "EC" to "+593",
    "GF" to "+594", "PY" to "+595", "MQ" to "+596", "SR" to "+597", "UY" to "+598",
    "CW" to "+599", "TL" to "+670", "NF" to "+672", "BN" to "+673", "NR" to "+674",
    "PG" to "+675", "TO" to "+676", "SB" to "+677", "VU" to "+678", "FJ" to "+679",
    "PW" to "+680", "WF" to "+681", "CK" to "+682", "NU" to "+683", "WS" to "+685",
    "KI" to "+686", "NC" to "+687", "TV" to "+688", "PF" to "+689", "TK" to "+690",
    "FM" to "+691", "MH" to "+692", "KP" to "+850", "HK" to "+852", "MO" to "+853",
    "KH" to "+855", "LA" to "+856", "BD" to "+880", "TW" to "+886", "MV" to "+960",
    "LB" to "+961", "JO" to "+962", "SY" to "+963", "IQ" to "+964", "KW" to "+965",
    "SA" to "+966", "YE" to "+967", "OM" to "+968", "PS" to "+970", "AE" to "+971",
    "IL" to "+972", "BH" to "+973", "QA" to "+974", "BT" to "+975", "MN" to "+976",
    "NP" to "+977", "TJ" to "+992", "TM" to "+993", "AZ" to "+994", "GE" to "+995",
    "KG" to "+996", "UZ" to "+998"
  )

  /** Returns the primary dialing code (with '+') for an ISO2 code, or null. */
  fun dialingCodeFor(iso2: String?): String? = iso2?.uppercase()?.let { codes[it] }

  /** All ISO2 country codes that have a known dialing code. */
  fun allIso2Codes(): Set<String> = codes.keys

  /**
   * Returns the emoji flag for an ISO 3166-1 alpha-2 country code, e.g. "TR" ->
   * "🇹🇷". Each 'A'..'Z' letter is mapped to its Regional Indicator Symbol;
   * other characters are dropped, so input without A-Z yields an empty string.
   */
  fun flagEmoji(iso2: String): String = iso2.uppercase()
    .filter { it in 'A'..'Z' }
    .map { char -> String(Character.toChars(0x1F1E6 + (char.code - 'A'.code))) }
    .joinToString("")
}
