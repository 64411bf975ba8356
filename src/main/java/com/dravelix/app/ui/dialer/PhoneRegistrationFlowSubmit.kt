/*
 * Builds and sends a multipart phone-number application, then updates the dialog from the result.
 * Text field values become one JSON string. The address fields become a second JSON string when an
 * address requirement id is set. Chosen documents become file parts. Any exception while building
 * or sending yields a null response, handled like a server failure: the submit button is
 * re-enabled and an error shown. On success the dialog closes and the fragment renders the
 * returned status.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.TelnyxNumberTypeOption
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * This is a suspend function, so it must run in a coroutine. The view updates after the call need
 * that coroutine to resume on the main thread.
 */
internal suspend fun submitPhoneRegistrationApplication(
    fragment: DialerFragment,
    progress: ProgressBar,
    submitButton: Button,
    errorText: TextView,
    dialog: AlertDialog,
    context: Context,
    addressRequirementId: Ref.ObjectRef<String?>,
    documentUris: Map<String, Uri>,
    countryIso: String,
    option: TelnyxNumberTypeOption,
    endUserType: Ref.ObjectRef<String?>,
    textFields: Map<String, EditText>,
    addressFirstName: Ref.ObjectRef<EditText?>,
    addressLastName: Ref.ObjectRef<EditText?>,
    addressStreet: Ref.ObjectRef<EditText?>,
    addressLocality: Ref.ObjectRef<EditText?>,
    addressPostalCode: Ref.ObjectRef<EditText?>,
    documentRequirementIds: Ref.ObjectRef<List<String>>,
) {
    val response = runCatching {
        val application = JSONObject()
        // Every text field is sent under its map key, even when blank. A null Editable becomes an
        // empty string.
        textFields.forEach { (key, edit) -> application.put(key, edit.text?.toString()?.trim() ?: "") }
        val applicationJson = application.toString()
        // The address is only sent when an address requirement applies.
        val addressJson = addressRequirementId.element?.let { requirementId ->
            JSONObject().apply {
                put("requirementId", requirementId)
                put("first_name", addressFirstName.element?.text?.toString()?.trim().orEmpty())
                put("last_name", addressLastName.element?.text?.toString()?.trim().orEmpty())
                put("street_address", addressStreet.element?.text?.toString()?.trim().orEmpty())
                put("locality", addressLocality.element?.text?.toString()?.trim().orEmpty())
                put("postal_code", addressPostalCode.element?.text?.toString()?.trim().orEmpty())
                put("country_code", countryIso)
                put("validate_address", true)
            }.toString()
        }
        // Only URIs whose keys appear in the current document requirement ids are uploaded.
        // Example: id "a" gives part name document_a and file name document_a plus the extension
        // for its MIME type.
        val documentParts = documentUris
            .filterKeys { it in documentRequirementIds.element }
            .map { (docReqId, uri) ->
                val (bytes, mime) = PhoneRegistrationFlow.readUriBytes(context, uri)
                val fileName = "document_$docReqId.${PhoneRegistrationFlow.extensionFor(mime)}"
                MultipartBody.Part.createFormData(
                    "document_$docReqId", fileName, bytes.toRequestBody(mime.toMediaTypeOrNull())
                )
            }

        val api = RetrofitClient.create()
        // The address and end-user type parts are passed as null when absent.
        api.submitPhoneApplication(
            PhoneRegistrationFlow.plainText(countryIso),
            PhoneRegistrationFlow.plainText(option.phoneNumberType),
            PhoneRegistrationFlow.jsonText(applicationJson),
            addressJson?.let { PhoneRegistrationFlow.jsonText(it) },
            documentParts,
            endUserType.element?.let { PhoneRegistrationFlow.plainText(it) },
        )
    }.getOrNull()

    // If the fragment was detached during the request, no view is touched.
    if (!fragment.isAdded) return
    progress.visibility = View.GONE
    // A success status with a null body is treated the same as a failure.
    val created = response?.takeIf { it.isSuccessful }?.body()
    if (created == null) {
        submitButton.isEnabled = true
        // Takes the error field from a JSON error body. A missing, unparsable or blank value falls
        // back to the generic message.
        val serverError = runCatching { JSONObject(response?.errorBody()?.string().orEmpty()).optString("error") }.getOrNull()
        errorText.text = serverError?.takeIf { it.isNotBlank() } ?: "Could not submit. Please check your connection and try again."
        errorText.visibility = View.VISIBLE
        return
    }

    dialog.dismiss()
    Toast.makeText(context, "Submitted for review", Toast.LENGTH_SHORT).show()
    fragment.renderPhoneApplicationStatus(created)
}
