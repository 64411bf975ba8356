/*
 * Collects a display name, an e-mail and a password entered twice, checks them locally, and sends
 * a registration request with this device's id. Success returns to the login screen; failure shows
 * the server's message or the exception's. The binding exists only between onCreateView and
 * onDestroyView. The request runs in the fragment's lifecycleScope, so each result is checked
 * against isAdded before the context or activity is used.
 */
package com.dravelix.app.ui.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.databinding.FragmentRegisterBinding
import com.dravelix.app.network.AuthRequest
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.extractErrorInfo
import com.dravelix.app.ui.MainActivity
import kotlinx.coroutines.launch

class RegisterFragment : Fragment(R.layout.fragment_register) {

    private var _binding: FragmentRegisterBinding? = null
    /**
     * Throws if it is read outside the view's lifetime, for example from a callback after
     * onDestroyView.
     */
    private val binding get() = _binding!!

    private val api by lazy { RetrofitClient.create() }
    private val sessionManager by lazy { SessionManager(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRegisterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.createAccountButton.setOnClickListener {
            // Names and e-mails are trimmed, but passwords are taken as typed, so leading or
            // trailing spaces count and must match exactly.
            val displayName = binding.displayNameInput.text?.toString()?.trim().orEmpty()
            val email = binding.emailInput.text?.toString()?.trim().orEmpty()
            val password = binding.passwordInput.text?.toString() ?: ""
            val confirmPassword = binding.confirmPasswordInput.text?.toString() ?: ""

            // A field of only spaces counts as empty: a password of three spaces is rejected here
            // even though passwords are not trimmed.
            if (displayName.isBlank() || email.isBlank() || password.isBlank() || confirmPassword.isBlank()) {
                Toast.makeText(requireContext(), "All fields are required", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (password != confirmPassword) {
                Toast.makeText(requireContext(), "Passwords do not match", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            lifecycleScope.launch {
                try {
                    val response = api.register(
                        AuthRequest(
                            email = email,
                            password = password,
                            displayName = displayName,
                            deviceId = sessionManager.getOrCreateDeviceId()
                        )
                    )
                    // The coroutine can resume after the user has left the screen, and returning
                    // here keeps requireContext from throwing on a detached fragment.
                    if (!isAdded) return@launch
                    if (response.isSuccessful) {
                        // The account is activated from the e-mailed link, then signed in from the login screen.
                        Toast.makeText(
                            requireContext(),
                            "Account created. Activate it from the link we emailed you, then log in.",
                            Toast.LENGTH_LONG
                        ).show()
                        (requireActivity() as MainActivity).showLoginScreen()
                    } else {
                        // The error text comes from extractErrorInfo on the failed response, with
                        // "Registration failed" passed as its default.
                        Toast.makeText(
                            requireContext(),
                            response.extractErrorInfo("Registration failed").message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {
                    // Any exception from building or sending the request lands here, and it is
                    // shown only while the fragment is still attached.
                    if (isAdded) {
                        Toast.makeText(requireContext(), "Registration error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the destroyed view is not kept while the fragment itself lives on, for
        // example on the back stack.
        _binding = null
    }
}
