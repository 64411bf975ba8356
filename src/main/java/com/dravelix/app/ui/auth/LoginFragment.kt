/*
 * Runs the login screen: the login button sends the trimmed email, the password and a device id
 * from SessionManager to the backend. A successful login stores the token and user details in the
 * session, gives the token to RetrofitClient, starts TelnyxLine and then opens the users screen. A
 * failed login is turned into a dialog or a toast depending on the backend error code. A separate
 * dialog sends password-reset requests, and the view binding is only valid between onCreateView
 * and onDestroyView.
 */
package com.dravelix.app.ui.auth

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.databinding.FragmentLoginBinding
import com.dravelix.app.domain.telephony.TelnyxLine
import com.dravelix.app.network.AuthRequest
import com.dravelix.app.network.ForgotPasswordRequest
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.extractErrorInfo
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.launch

class LoginFragment : Fragment(R.layout.fragment_login) {

    private var _binding: FragmentLoginBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because the backing field is null
     * outside that window.
     */
    private val binding get() = _binding!!

    private val api by lazy { RetrofitClient.create() }
    /**
     * Lazy because requireContext only works once the fragment is attached, so this must not be
     * built at construction time.
     */
    private val sessionManager by lazy { SessionManager(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.loginButton.setOnClickListener {

            // The email is trimmed but the password is not, so surrounding spaces count as part of
            // the password; a password of only spaces still fails the isBlank check.
            val email = binding.emailInput.text?.toString()?.trim().orEmpty()
            val password = binding.passwordInput.text?.toString() ?: ""

            if (email.isBlank() || password.isBlank()) {
                Toast.makeText(requireContext(), "Email and password are required", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            lifecycleScope.launch {
                try {
                    val response = api.login(
                        AuthRequest(
                            email = email,
                            password = password,
                            deviceId = sessionManager.getOrCreateDeviceId()
                        )
                    )

                                        if (response.isSuccessful) {
                        // A successful response with no body throws here, and the catch below
                        // reports it as "Login error: Empty body".
                        val authResponse = response.body() ?: error("Empty body")
                        sessionManager.saveAuthToken(authResponse.token)
                        sessionManager.saveCurrentUserName(authResponse.user.displayLabel)
                        sessionManager.saveCurrentUserId(authResponse.user.id)
sessionManager.saveCurrentUserEmail(authResponse.user.email)
sessionManager.saveIsAdmin(authResponse.user.isAdmin)
// Runs after the token is saved, so the API client and TelnyxLine both start with the new session;
// the application context lets TelnyxLine keep running after this fragment is gone.
RetrofitClient.configure(authResponse.token)
TelnyxLine.start(requireContext().applicationContext)

                        // The request may finish after the fragment is detached, and
                        // requireActivity would throw then, so navigation only happens while it is
                        // still added.
                        if (isAdded) {
                            (requireActivity() as MainActivity).showUsersScreen()
                        }

} else {
    // Surface the backend's message; an unverified email and a device
    // mismatch get their own dialogs instead of a toast.
    val info = response.extractErrorInfo("Login failed")
    // An unverified account gets one of two messages, chosen by whether the backend reports it
    // just resent the activation link.
    if (info.code == "EMAIL_NOT_VERIFIED") {
        AlertDialog.Builder(requireContext())
            .setTitle("Account not activated")
            .setMessage(
                if (info.resent) "Please activate your account first by clicking the link we just emailed you."
                else "Please activate your account first by clicking the link we emailed you earlier. Try logging in again in a few minutes if you need a new link."
            )
            .setPositiveButton("OK", null)
            .show()
            .capWidthToAppColumn(requireContext())
    } else if (info.code == "DEVICE_MISMATCH") {
        // A reverted password reset is shown as a dialog with the server's message.
        AlertDialog.Builder(requireContext())
            .setTitle("Password reset reverted")
            .setMessage(info.message)
            .setPositiveButton("OK", null)
            .show()
            .capWidthToAppColumn(requireContext())
    } else {
        // Any other error code, or none at all, falls through to a long toast with the extracted
        // message.
        Toast.makeText(requireContext(), info.message, Toast.LENGTH_LONG).show()
    }
}

} catch (e: Exception) {                    Toast.makeText(
                        requireContext(),
                        "Login error: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        binding.registerLink.setOnClickListener {
            (requireActivity() as MainActivity).showRegisterScreen()
        }

        binding.forgotPasswordLink.setOnClickListener { showForgotPasswordDialog() }
    }

    private fun showForgotPasswordDialog() {
        val emailInput = EditText(requireContext()).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setText(binding.emailInput.text?.toString().orEmpty())
            // Converts 16 dp to pixels for the current screen; at density 2.0 this gives 32 px of
            // padding on each side.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Reset your password")
            .setMessage("Enter your account email - if it's registered, we'll send a password reset link.")
            .setView(emailInput)
            .setPositiveButton("Send") { _, _ ->
                val email = emailInput.text?.toString()?.trim().orEmpty()
                // A blank email closes the dialog without sending anything.
                if (email.isBlank()) return@setPositiveButton
                lifecycleScope.launch {
                    // Network failures are swallowed and the response is ignored, so the same
                    // toast is shown on every outcome.
                    runCatching { api.forgotPassword(ForgotPasswordRequest(email)) }
                    // Checked because the request can outlive the fragment, and requireContext
                    // would throw once it is detached.
                    if (isAdded) {
                        // Same message whatever the outcome, so it doesn't reveal
                        // whether the email is registered.
                        Toast.makeText(
                            requireContext(),
                            "If that email is registered, a reset link is on its way.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
            .capWidthToAppColumn(requireContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held after the view is gone.
        _binding = null
    }
}
