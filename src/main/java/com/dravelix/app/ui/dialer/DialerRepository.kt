package com.dravelix.app.ui.dialer

import com.dravelix.app.network.NumberPrice
import com.dravelix.app.network.RetrofitClient
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The number-ordering requests of the dialer's registration flow. */
internal class DialerRepository {

    private val api by lazy { RetrofitClient.create() }

    /** ISO codes of the countries the phone network sells numbers in; null when they can't be had. */
    suspend fun fetchSupportedCountries(): Set<String>? =
        runCatching { api.getTelnyxSupportedCountries() }.getOrNull()?.takeIf { it.isSuccessful }?.body()
            ?.countries?.map { it.uppercase(Locale.ROOT) }?.toSet()

    /** The phone numbers the user has with Connector: the verified one. */
    suspend fun fetchConnectorPhones(): List<String>? =
        runCatching { api.getProfile() }.getOrNull()?.takeIf { it.isSuccessful }?.body()
            ?.let { listOfNotNull(it.verifiedPhoneNumber?.takeIf { _ -> it.phoneVerified }) }

    /** The countries of [numbers] that are among [codes], as (ISO code, name), each once. */
    fun resolveCountries(numbers: List<String>, codes: Set<String>): List<Pair<String, String>> =
        numbers.mapNotNull { PhoneNumberFormat.isoOfNumber(it)?.uppercase(Locale.ROOT) }
            .filter { it in codes }
            .distinct()
            .map { it to Locale("", it).getDisplayCountry(Locale.ENGLISH) }

    /** Prices of the country's number types, by type. */
    suspend fun fetchNumberPrices(countryIso: String): Map<String, NumberPrice> =
        api.getTelnyxNumberPrices(countryIso, "local,mobile,national,toll_free").body()?.prices.orEmpty()

    /**
     * Sends an application: [answers] holds the text requirements (and the address under its requirement
     * id), [documentsBase64] the documents as data URIs by requirement id. The answer is the application's id.
     */
    suspend fun submitTelnyxApplication(
        countryIso: String,
        phoneNumberType: String,
        endUserType: String?,
        answers: String,
        documentsBase64: String?,
    ): String {
        val fields = JSONObject(answers)
        val address = fields.keys().asSequence().firstOrNull { fields.opt(it) is JSONObject }
            ?.let { id -> JSONObject(fields.getJSONObject(id).toString()).put("requirementId", id).also { fields.remove(id) } }
        val documents = documentsBase64?.let { JSONObject(it) }?.let { docs ->
            docs.keys().asSequence().map { id ->
                val uri = docs.getString(id)
                val mime = uri.substringAfter("data:").substringBefore(";")
                val bytes = android.util.Base64.decode(uri.substringAfter("base64,"), android.util.Base64.NO_WRAP)
                MultipartBody.Part.createFormData("document_$id", "document_$id", bytes.toRequestBody(mime.toMediaTypeOrNull()))
            }.toList()
        }.orEmpty()
        val response = api.submitPhoneApplication(
            PhoneRegistrationFlow.plainText(countryIso), PhoneRegistrationFlow.plainText(phoneNumberType),
            PhoneRegistrationFlow.jsonText(fields.toString()), PhoneRegistrationFlow.jsonText((address ?: JSONObject()).toString()),
            documents, endUserType?.let { PhoneRegistrationFlow.plainText(it) },
        )
        return response.takeIf { it.isSuccessful }?.body()?.id ?: error("The application was not accepted (${response.code()})")
    }
}
