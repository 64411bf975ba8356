/*
 * Runs the chat screen for one peer. It shows cached messages, then gets the peer's
 * location-sharing flag and the language flags for the peer and for the current user. It starts
 * voice or video calls and passes the returned session to MainActivity, and it formats the peer's
 * last-seen text. Network and disk work runs in lifecycle coroutines, and most results are applied
 * only while the fragment is still added. peerId must be assigned before any method that calls the
 * API.
 */
package com.dravelix.app.ui.chat

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.StartCallRequest
import com.dravelix.app.network.extractErrorMessage
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.ContactUiUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class ChatFragment : Fragment() {

    /**
     * Messages passed to renderMessages. The cache is merged only while this list is empty, so a
     * non-empty list blocks a later cache result from adding duplicates.
     */
    private val loadedMessages = mutableListOf<ChatMessage>()
    private var currentUserId: String? = null
    private var peerLanguageCode: String? = null
    /**
     * Starts as false and stays false when the status request fails or its body is null.
     */
    private var peerSharesLocationWithMe = false
    /**
     * Must be set before loadLocationAccessStatus, startCall or startVideoCall runs; otherwise
     * reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var peerId: String
    private var peerName: String? = null

    private fun loadLocalMessagesFirst() {
        // Without a known user id there is nothing to look up, so no cache read starts.
        val userId = currentUserId ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // The disk read runs on IO. The coroutine then resumes on the lifecycle scope's main
            // dispatcher, so the list is changed and rendered on the main thread.
            val cached = withContext(Dispatchers.IO) { loadCachedMessages(userId) }
            // Only show the cache if nothing has been loaded from the server in the meantime.
            if (cached.isNotEmpty() && isAdded && loadedMessages.isEmpty()) {
                loadedMessages += cached
                renderMessages(scrollToBottom = true)
            }
        }
    }

    private fun loadLocationAccessStatus() {
        // Uses the fragment's scope, not the view's. Any exception is swallowed and the previous
        // flag value is kept.
        lifecycleScope.launch {
            try {
                val response = getApi().getLocationAccessStatus(peerId)
                if (response.isSuccessful) {
                    peerSharesLocationWithMe = response.body()?.canView ?: false
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun bindLanguageBadge(view: View) {
        val row = view.findViewById<View>(R.id.chatPeerLanguageRow)
        val icon = view.findViewById<ImageView>(R.id.chatPeerLanguageFlag)
        val myLanguageIcon = view.findViewById<ImageView>(R.id.chatMyLanguageFlag)
        var myLanguageCode: String? = null
        // Applied right away with whatever LanguageRepository already holds, then applied again
        // after the refresh. A flag can therefore appear at once and update later.
        applyLanguageBadge(row, icon)
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed refresh is ignored, and the second apply reuses the existing repository
            // data.
            runCatching { LanguageRepository.refresh(getApi()) }
            if (isAdded) applyLanguageBadge(row, icon)
            // An exception, a non-2xx response or a null body all give null, and applyMyFlag then
            // hides the user's own flag.
            myLanguageCode = runCatching { getApi().getProfile() }.getOrNull()?.takeIf { it.isSuccessful }?.body()?.languageCode
            if (isAdded) applyMyFlag(myLanguageCode, myLanguageIcon)
        }
    }

    private fun applyLanguageBadge(row: View, icon: ImageView) {
        val option = LanguageRepository.get(peerLanguageCode)
        val iconUrl = option?.iconUrl
        // The row is shown only when an option exists for the code and has a non-blank icon URL.
        // Otherwise the whole row is hidden.
        if (option != null && !iconUrl.isNullOrBlank()) {
            row.visibility = View.VISIBLE
            ContactUiUtils.loadCircularImage(viewLifecycleOwner.lifecycleScope, resources, { isAdded }, icon, iconUrl)
        } else {
            row.visibility = View.GONE
        }
    }

    private fun applyMyFlag(languageCode: String?, icon: ImageView) {
        val option = LanguageRepository.get(languageCode)
        val iconUrl = option?.iconUrl
        if (option != null && !iconUrl.isNullOrBlank()) {
            icon.visibility = View.VISIBLE
            ContactUiUtils.loadCircularImage(viewLifecycleOwner.lifecycleScope, resources, { isAdded }, icon, iconUrl)
        } else {
            icon.visibility = View.GONE
        }
    }

    private fun startCall() {
        lifecycleScope.launch {
            try {
                val resp = getApi().startCall(StartCallRequest(peerId = peerId))
                if (resp.isSuccessful) {
                    // A successful response with no body ends the call attempt without any UI
                    // feedback.
                    val session = resp.body() ?: return@launch
                    // The host must be MainActivity. Otherwise the cast throws, and the catch
                    // below shows the exception text in a toast.
                    val activity = requireActivity() as MainActivity
                    activity.showCallScreen(
                        sessionId = session.id,
                        isIncoming = false,
                        peerName = peerName,
                        peerId = peerId,
                    )
                } else {
                    Toast.makeText(
                        requireContext(),
                        callFailureMessage(resp),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Call error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun callFailureMessage(response: Response<*>): String {
        // A 409 and every other failure differ only in the fallback text given to
        // extractErrorMessage.
        return when (response.code()) {
            409 -> extractErrorMessage(response, "You are already in a call")
            else -> extractErrorMessage(response, "Call creation failed")
        }
    }

    private fun startVideoCall() {
        lifecycleScope.launch {
            try {
                // Same flow as startCall, but it sends callType "video" and opens the video call
                // screen.
                val resp = getApi().startCall(StartCallRequest(peerId = peerId, callType = "video"))
                if (resp.isSuccessful) {
                    val session = resp.body() ?: return@launch
                    val activity = requireActivity() as MainActivity
                    activity.showVideoCallScreen(
                        sessionId = session.id,
                        isIncoming = false,
                        peerName = peerName,
                        peerId = peerId,
                    )
                } else {
                    Toast.makeText(
                        requireContext(),
                        callFailureMessage(resp),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Call error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun formatLastSeen(iso: String?, isOnline: Boolean): String {
        // Online status wins over any timestamp. A null or blank timestamp gives an empty string.
        if (isOnline) return "Online"
        if (iso.isNullOrBlank()) return ""
        return try {
            val parser = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
            parser.timeZone = java.util.TimeZone.getTimeZone("UTC")
            // Only the first 19 characters are parsed as UTC, which drops fractional seconds and
            // any zone suffix. Shorter or unparseable input ends up as an empty string.
            val date = parser.parse(iso.substring(0, minOf(19, iso.length))) ?: return ""
            val formatter = java.text.SimpleDateFormat("d MMM, HH:mm", java.util.Locale.getDefault())
            // The parsed instant is shown in the device's default time zone.
            formatter.timeZone = java.util.TimeZone.getDefault()
            "Last seen ${formatter.format(date)}"
        } catch (_: Exception) {
            ""
        }
    }

}
