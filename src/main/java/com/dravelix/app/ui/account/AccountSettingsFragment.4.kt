/*
 * Runs an account settings screen. It keeps permission switches in step with the real grant state
 * and sends the user to system Settings whenever the app cannot change a permission itself. It
 * also offers an update, in-app through Play Core or through the store listing, and prefills
 * fields from locally stored session values. onResume re-syncs the switches, the update button and
 * the plan once the views exist, so changes made in Settings while the app was away show up on
 * return. Every dialog builder first checks isAdded, because requireContext throws once the
 * fragment is detached.
 */
package com.dravelix.app.ui.account

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.fragment.app.Fragment
import com.dravelix.app.R
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class AccountSettingsFragment : Fragment() {

    companion object {
        /**
         * The flag goes into arguments under "arg_open_invite_dialog", so it is restored when the
         * system recreates the fragment; constructor parameters would be lost.
         */
        fun newInstance(openInviteDialog: Boolean = false): AccountSettingsFragment =
            AccountSettingsFragment().apply {
                arguments = Bundle().apply { putBoolean("arg_open_invite_dialog", openInviteDialog) }
            }
    }

    private lateinit var cameraPermissionSwitch: Switch
    private lateinit var emailInput: EditText
    /**
     * Invoked at the start of onResume, before the view check, so it runs even before the views
     * are set up; null means nothing runs.
     */
    private var localVoiceRecheck: (() -> Unit)? = null
    private lateinit var nameInput: EditText
    private lateinit var ringtoneVolumeLabel: TextView
    private lateinit var ringtoneVolumeSeekBar: SeekBar
    private lateinit var vibrateOnCallSwitch: Switch
    /**
     * Passed to startUpdateFlowForResult so that the immediate update flow reports its result back
     * to this fragment.
     */
    private val appUpdateLauncher: ActivityResultLauncher<IntentSenderRequest>
    /**
     * Launched with the overlay Settings intent from openOverlaySettings.
     */
    private val overlaySwitchLauncher: ActivityResultLauncher<Intent>

    /**
     * Queried on every call rather than cached, since the user can change this permission in
     * Settings while the app is in the background.
     */
    private fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(requireContext())

    // Shows the current grant state; turning the switch on runs onToggleOn, while
    // turning off a granted permission snaps the switch back and points the user
    // to system Settings, the only place it can be revoked.
    private fun bindPermissionSwitch(
        toggle: Switch,
        permissionLabel: String,
        isGranted: () -> Boolean,
        onToggleOn: () -> Unit
    ) {
        // Set before the listener is attached, so restoring the initial state never triggers
        // onToggleOn.
        toggle.isChecked = isGranted()
        // Toggling on an already granted permission, or off one that isn't granted, matches
        // neither branch and the switch just keeps the new position.
        toggle.setOnCheckedChangeListener { _, checked ->
            if (checked && !isGranted()) {
                onToggleOn()
            } else if (!checked && isGranted()) {
                // Setting the switch back re-enters this listener with checked true; because the
                // permission is granted, neither branch runs, so there is no loop.
                toggle.isChecked = true
                confirmOpenSettingsToRevoke(permissionLabel)
            }
        }
    }

    // Syncs the switch with the request result. A denial without a rationale to
    // show means the system won't ask again, so offer system Settings instead.
    private fun handlePermissionRequestResult(
        toggle: Switch,
        permission: String,
        label: String,
        granted: Boolean
    ) {
        toggle.isChecked = granted
        // The result can arrive after the fragment has been detached, and then no dialog is shown.
        if (!granted && isAdded && !shouldShowRequestPermissionRationale(permission)) {
            confirmOpenSettingsToGrant(label)
        }
    }

    // Explains that the permission can only be granted from system Settings and
    // offers to open this app's page there.
    private fun confirmOpenSettingsToGrant(label: String) {
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle("Turn on \"$label\"")
            .setMessage("Android won't show the usual request dialog for \"$label\" any more (this happens once it's been denied from system Settings) - the only way left to turn it back on is from there. Tap \"Open settings\", then find \"$label\" and turn it on.")
            .setPositiveButton("Open settings") { _, _ -> openAppPermissionSettings() }
            .setNegativeButton("Cancel", null)
            .show()
            .capWidthToAppColumn(requireContext())
    }

    // Same dialog for the revocation direction: only the user can revoke a
    // permission, from this app's page in system Settings.
    private fun confirmOpenSettingsToRevoke(label: String) {
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle("Turn off \"$label\"")
            .setMessage("Android doesn't allow an app to turn off its own permission - only you can, from this app's page in system Settings. Tap \"Open settings\", then find \"$label\" and turn it off there.")
            .setPositiveButton("Open settings") { _, _ -> openAppPermissionSettings() }
            .setNegativeButton("Cancel", null)
            .show()
            .capWidthToAppColumn(requireContext())
    }

    // The overlay permission has no grant dialog; explain that and open its
    // Settings page through overlaySwitchLauncher.
    private fun openOverlaySettings() {
        if (!isAdded) return
        AlertDialog.Builder(requireContext())
            .setTitle("Display over other apps")
            .setMessage("This permission has no direct grant dialog - Android only lets you turn it on or off from system Settings. Tap \"Open settings\" and switch it there for Connector.")
            .setPositiveButton("Open settings") { _, _ ->
                overlaySwitchLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${requireContext().packageName}")
                    )
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
            .capWidthToAppColumn(requireContext())
    }

    private fun openAppPermissionSettings() {
        // Some devices may have no activity for this action; the catch shows a toast instead of
        // letting the app crash.
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${requireContext().packageName}"))
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "Couldn't open system settings", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        localVoiceRecheck?.invoke()
        super.onResume()
        // Re-sync the switches, update button and plan only once the view has been set up.
        if (!::cameraPermissionSwitch.isInitialized) return
        setupPermissionSwitches()
        checkForAppUpdate()
        refreshPlanAndBalance()
    }

    // Update reported by the last Play Core check, if any.
    private var availableUpdate: AppUpdateInfo? = null

    private fun checkForAppUpdate() {
        // With no view there is no button to update, so the check is skipped.
        val button = view?.findViewById<View>(R.id.accountAppUpdateButton) ?: return
        // runCatching covers a synchronous throw when the request is made, and the failure
        // listener covers an asynchronous failure; both hide the button.
        runCatching {
            appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
                if (!isAdded) return@addOnSuccessListener
                val available = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                val inProgress = info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                // For example, UPDATE_NOT_AVAILABLE stores null and hides the button, while an
                // update already in progress keeps its info so that a tap can start the flow
                // again.
                availableUpdate = if (available || inProgress) info else null
                button.visibility = if (available || inProgress) View.VISIBLE else View.GONE
            }.addOnFailureListener { if (isAdded) button.visibility = View.GONE }
        }.onFailure { button.visibility = View.GONE }
    }

    private fun startAppUpdate() {
        val info = availableUpdate
        // An update that doesn't allow IMMEDIATE, or a missing check result, falls straight
        // through to the store listing.
        if (info != null && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            val started = runCatching {
                appUpdateManager.startUpdateFlowForResult(
                    info, appUpdateLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                )
            }.getOrDefault(false)
            if (started) return
        }
        // no in-app update could be started - open the store listing instead
        val packageName = requireContext().packageName
        try {
            // The market scheme needs a store app to handle it; without one, the web listing URL
            // is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    override fun onDestroyView() {
        // The preview is stopped before the view is torn down, so it doesn't keep playing for a
        // screen that is gone.
        stopRingtonePreview()
        super.onDestroyView()
    }

    private fun prefillFromLocalCache() {
        // A null cached value leaves the field as it is rather than clearing it.
        sessionManager.getCurrentUserName()?.let { nameInput.setText(it) }
        sessionManager.getCurrentUserEmail()?.let { emailInput.setText(it) }
        // The seek bar and its label both read the same stored percent; for example, 70 gives
        // progress 70 and the label "70%".
        ringtoneVolumeSeekBar.progress = sessionManager.getRingtoneVolumePercent()
        ringtoneVolumeLabel.text = "${sessionManager.getRingtoneVolumePercent()}%"
        vibrateOnCallSwitch.isChecked = sessionManager.getVibrateOnCall()
        sessionManager.getCurrentUserAvatarUrl()?.let { loadAvatarImage(it) }
    }

}
