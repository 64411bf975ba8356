/*
 * Holds typed references to the views of the account settings layout, so screen code can reach
 * them without doing its own lookups. Callers either inflate the layout through one of the two
 * inflate methods or hand an already inflated root to bind. Both paths end in bind, which looks up
 * each child view by its id in a fixed order and stops at the first one that is absent. When all
 * are found, it passes them to the private constructor, so every field of an instance is non-null;
 * otherwise it throws, naming the missing id. The layout's root must be a ScrollView, and getRoot
 * returns it for the caller to attach or display.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

import soup.neumorphism.NeumorphButton;

/**
 * Instances come only from bind, since the constructor is private, and every view field is public
 * final, so the references can't be swapped after construction. Each call to bind creates a new
 * instance. Two instances bound to the same root share the same view objects, so changes made
 * through one are visible through the other.
 */
public final class FragmentAccountSettingsBinding implements ViewBinding {
  /**
   * Top of the inflated hierarchy, stored already cast to ScrollView by bind. It is private, so
   * callers reach it only through getRoot, which satisfies the ViewBinding contract.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button accountAppUpdateButton;

  @NonNull
  public final ImageView accountAvatarImage;

  @NonNull
  public final TextView accountBalanceText;

  @NonNull
  public final Button accountChangePhotoButton;

  @NonNull
  public final Button accountCloseButton;

  @NonNull
  public final TextView accountConnecterIdText;

  @NonNull
  public final LinearLayout accountContentColumn;

  @NonNull
  public final Spinner accountCountrySpinner;

  @NonNull
  public final ImageView accountDeviceRecognizedCheck;

  @NonNull
  public final EditText accountEmailInput;

  @NonNull
  public final ImageView accountLanguageFlag;

  @NonNull
  public final Spinner accountLanguageSpinner;

  @NonNull
  public final Button accountLocationShareBanner;

  @NonNull
  public final Button accountLogoutButton;

  @NonNull
  public final EditText accountNameInput;

  @NonNull
  public final LinearLayout accountPhoneRow;

  @NonNull
  public final Button accountPhoneVerifyButton;

  @NonNull
  public final TextView accountPlanRibbon;

  @NonNull
  public final Button accountSaveButton;

  @NonNull
  public final TextView accountServerIdText;

  @NonNull
  public final TextView accountTariffPlanText;

  @NonNull
  public final LinearLayout accountTariffRow;

  /**
   * Typed as NeumorphButton from the imported soup.neumorphism package rather than the platform
   * Button. The view under this id in the layout must be that class or a subclass, or the
   * assignment in bind fails with ClassCastException instead of reaching the null check.
   */
  @NonNull
  public final NeumorphButton accountTopUpButton;

  @NonNull
  public final TextView accountVerifiedPhoneText;

  @NonNull
  public final Switch backgroundLocationPermissionSwitch;

  @NonNull
  public final Switch cameraPermissionSwitch;

  @NonNull
  public final Button contactGroupsButton;

  @NonNull
  public final Switch contactsPermissionSwitch;

  @NonNull
  public final Button exportLocationsButton;

  @NonNull
  public final Switch forceTorCallsSwitch;

  @NonNull
  public final Switch groupRowRaisedSwitch;

  /**
   * Declared as TextView despite its name. Because Button extends TextView, a Button under this id
   * would still bind, but through this field only TextView members are reachable without a cast.
   */
  @NonNull
  public final TextView localVoiceDownloadButton;

  @NonNull
  public final Spinner localVoiceLanguageSpinner;

  @NonNull
  public final TextView localVoiceSettingsButton;

  @NonNull
  public final TextView localVoiceStatus;

  @NonNull
  public final Button locationAccessButton;

  @NonNull
  public final Switch locationPermissionSwitch;

  @NonNull
  public final TextView micGainSettingLabel;

  @NonNull
  public final SeekBar micGainSettingSeekBar;

  @NonNull
  public final Switch micPermissionSwitch;

  @NonNull
  public final Switch notificationsPermissionSwitch;

  @NonNull
  public final Button openAiSettingsButton;

  @NonNull
  public final Switch overlayPermissionSwitch;

  @NonNull
  public final Spinner ringtonePresetSpinner;

  @NonNull
  public final TextView ringtoneStatusText;

  @NonNull
  public final TextView ringtoneVolumeLabel;

  @NonNull
  public final SeekBar ringtoneVolumeSeekBar;

  @NonNull
  public final TextView speakerStatusText;

  @NonNull
  public final TextView translationEngineLabel;

  @NonNull
  public final TextView translationEngineSelector;

  @NonNull
  public final TextView ttsSpeedFast;

  @NonNull
  public final TextView ttsSpeedFast2;

  @NonNull
  public final TextView ttsSpeedSlow;

  @NonNull
  public final Button uploadRingtoneButton;

  @NonNull
  public final Switch vibrateOnCallSwitch;

  @NonNull
  public final TextView voiceSourceAndroid;

  @NonNull
  public final TextView voiceSourceChatGpt;

  /**
   * Only stores the references; it does no lookups and no null checks, so the non-null guarantee
   * on every field comes entirely from bind, its sole caller. The argument list in bind must match
   * this parameter order exactly. Many parameters share a type, such as the TextView and Switch
   * ones, so two of them swapped there would still compile and silently bind the wrong view to a
   * field.
   */
  private FragmentAccountSettingsBinding(@NonNull ScrollView rootView,
      @NonNull Button accountAppUpdateButton, @NonNull ImageView accountAvatarImage,
      @NonNull TextView accountBalanceText, @NonNull Button accountChangePhotoButton,
      @NonNull Button accountCloseButton, @NonNull TextView accountConnecterIdText,
      @NonNull LinearLayout accountContentColumn, @NonNull Spinner accountCountrySpinner,
      @NonNull ImageView accountDeviceRecognizedCheck, @NonNull EditText accountEmailInput,
      @NonNull ImageView accountLanguageFlag, @NonNull Spinner accountLanguageSpinner,
      @NonNull Button accountLocationShareBanner, @NonNull Button accountLogoutButton,
      @NonNull EditText accountNameInput, @NonNull LinearLayout accountPhoneRow,
      @NonNull Button accountPhoneVerifyButton, @NonNull TextView accountPlanRibbon,
      @NonNull Button accountSaveButton, @NonNull TextView accountServerIdText,
      @NonNull TextView accountTariffPlanText, @NonNull LinearLayout accountTariffRow,
      @NonNull NeumorphButton accountTopUpButton, @NonNull TextView accountVerifiedPhoneText,
      @NonNull Switch backgroundLocationPermissionSwitch, @NonNull Switch cameraPermissionSwitch,
      @NonNull Button contactGroupsButton, @NonNull Switch contactsPermissionSwitch,
      @NonNull Button exportLocationsButton, @NonNull Switch forceTorCallsSwitch,
      @NonNull Switch groupRowRaisedSwitch, @NonNull TextView localVoiceDownloadButton,
      @NonNull Spinner localVoiceLanguageSpinner, @NonNull TextView localVoiceSettingsButton,
      @NonNull TextView localVoiceStatus, @NonNull Button locationAccessButton,
      @NonNull Switch locationPermissionSwitch, @NonNull TextView micGainSettingLabel,
      @NonNull SeekBar micGainSettingSeekBar, @NonNull Switch micPermissionSwitch,
      @NonNull Switch notificationsPermissionSwitch, @NonNull Button openAiSettingsButton,
      @NonNull Switch overlayPermissionSwitch, @NonNull Spinner ringtonePresetSpinner,
      @NonNull TextView ringtoneStatusText, @NonNull TextView ringtoneVolumeLabel,
      @NonNull SeekBar ringtoneVolumeSeekBar, @NonNull TextView speakerStatusText,
      @NonNull TextView translationEngineLabel, @NonNull TextView translationEngineSelector,
      @NonNull TextView ttsSpeedFast, @NonNull TextView ttsSpeedFast2,
      @NonNull TextView ttsSpeedSlow, @NonNull Button uploadRingtoneButton,
      @NonNull Switch vibrateOnCallSwitch, @NonNull TextView voiceSourceAndroid,
      @NonNull TextView voiceSourceChatGpt) {
    // The root kept here is the same object bind received, so getRoot hands back exactly the view
    // that was inflated or passed in, not a copy or a wrapper.
    this.rootView = rootView;
    this.accountAppUpdateButton = accountAppUpdateButton;
    this.accountAvatarImage = accountAvatarImage;
    this.accountBalanceText = accountBalanceText;
    this.accountChangePhotoButton = accountChangePhotoButton;
    this.accountCloseButton = accountCloseButton;
    this.accountConnecterIdText = accountConnecterIdText;
    this.accountContentColumn = accountContentColumn;
    this.accountCountrySpinner = accountCountrySpinner;
    this.accountDeviceRecognizedCheck = accountDeviceRecognizedCheck;
    this.accountEmailInput = accountEmailInput;
    this.accountLanguageFlag = accountLanguageFlag;
    this.accountLanguageSpinner = accountLanguageSpinner;
    this.accountLocationShareBanner = accountLocationShareBanner;
    this.accountLogoutButton = accountLogoutButton;
    this.accountNameInput = accountNameInput;
    this.accountPhoneRow = accountPhoneRow;
    this.accountPhoneVerifyButton = accountPhoneVerifyButton;
    this.accountPlanRibbon = accountPlanRibbon;
    this.accountSaveButton = accountSaveButton;
    this.accountServerIdText = accountServerIdText;
    this.accountTariffPlanText = accountTariffPlanText;
    this.accountTariffRow = accountTariffRow;
    this.accountTopUpButton = accountTopUpButton;
    this.accountVerifiedPhoneText = accountVerifiedPhoneText;
    this.backgroundLocationPermissionSwitch = backgroundLocationPermissionSwitch;
    this.cameraPermissionSwitch = cameraPermissionSwitch;
    this.contactGroupsButton = contactGroupsButton;
    this.contactsPermissionSwitch = contactsPermissionSwitch;
    this.exportLocationsButton = exportLocationsButton;
    this.forceTorCallsSwitch = forceTorCallsSwitch;
    this.groupRowRaisedSwitch = groupRowRaisedSwitch;
    this.localVoiceDownloadButton = localVoiceDownloadButton;
    this.localVoiceLanguageSpinner = localVoiceLanguageSpinner;
    this.localVoiceSettingsButton = localVoiceSettingsButton;
    this.localVoiceStatus = localVoiceStatus;
    this.locationAccessButton = locationAccessButton;
    this.locationPermissionSwitch = locationPermissionSwitch;
    this.micGainSettingLabel = micGainSettingLabel;
    this.micGainSettingSeekBar = micGainSettingSeekBar;
    this.micPermissionSwitch = micPermissionSwitch;
    this.notificationsPermissionSwitch = notificationsPermissionSwitch;
    this.openAiSettingsButton = openAiSettingsButton;
    this.overlayPermissionSwitch = overlayPermissionSwitch;
    this.ringtonePresetSpinner = ringtonePresetSpinner;
    this.ringtoneStatusText = ringtoneStatusText;
    this.ringtoneVolumeLabel = ringtoneVolumeLabel;
    this.ringtoneVolumeSeekBar = ringtoneVolumeSeekBar;
    this.speakerStatusText = speakerStatusText;
    this.translationEngineLabel = translationEngineLabel;
    this.translationEngineSelector = translationEngineSelector;
    this.ttsSpeedFast = ttsSpeedFast;
    this.ttsSpeedFast2 = ttsSpeedFast2;
    this.ttsSpeedSlow = ttsSpeedSlow;
    this.uploadRingtoneButton = uploadRingtoneButton;
    this.vibrateOnCallSwitch = vibrateOnCallSwitch;
    this.voiceSourceAndroid = voiceSourceAndroid;
    this.voiceSourceChatGpt = voiceSourceChatGpt;
  }

  /**
   * Covariant override of ViewBinding.getRoot. Returning ScrollView instead of View lets callers
   * use scrolling methods without a cast, and every call returns the same instance.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attachment. The returned root is detached, and
   * the caller must add it to a container itself.
   */
  @NonNull
  public static FragmentAccountSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater creates no LayoutParams for the root, so layout
    // attributes on the root element take effect only once the caller adds the view with params of
    // its own.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates R.layout.fragment_account_settings and binds the result. When attachToParent is true,
   * the root is added to parent directly, so a non-null parent is required in that case even
   * though the parameter is marked nullable.
   */
  @NonNull
  public static FragmentAccountSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent while passing false lets the inflater build LayoutParams suited to that
    // parent's type for the root, while still returning the layout's own root. With true, inflate
    // would return parent instead, and bind would receive a view that is not the ScrollView the
    // cast in bind expects.
    View root = inflater.inflate(R.layout.fragment_account_settings, parent, false);
    if (attachToParent) {
      // The root is attached only after inflation, keeping the LayoutParams built above. The
      // result matches an attaching inflate, except that root still refers to the ScrollView to
      // bind.
      parent.addView(root);
    }
    // bind runs whether or not the root was attached. Its lookups search only the root's own
    // subtree, so the parent plays no part in finding views.
    return bind(root);
  }

  /**
   * Wraps a view that is already inflated. It must be a ScrollView whose descendants hold all 57
   * ids, each on a view of the field's declared type or a subclass. It returns a fully populated
   * binding or throws; it never returns null or a partly filled instance.
   */
  @NonNull
  public static FragmentAccountSettingsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so that a missing view can be named in the exception.
    int id;
    // The labeled block gives failures a single exit. Any break jumps past the return to the throw
    // below, and id still holds the one lookup that failed. The throw is reached only through a
    // break, because the block ends in a return.
    missingId: {
      // Lookups run in the order the fields are declared, and the first absent view ends the
      // search. For example, if both accountSaveButton and voiceSourceChatGpt were missing, only
      // accountSaveButton would be reported, since it is checked earlier, and fixing it would then
      // surface the second.
      id = R.id.accountAppUpdateButton;
      // ViewBindings.findChildViewById searches only the views below rootView, so an id placed on
      // the root element itself would not be found. Its generic result is assigned straight to
      // Button, so a view of an unrelated class under this id fails with ClassCastException here
      // rather than coming back null.
      Button accountAppUpdateButton = ViewBindings.findChildViewById(rootView, id);
      // Null means no descendant carries this id in the inflated hierarchy, for example when a
      // layout variant chosen for the current configuration leaves the view out.
      if (accountAppUpdateButton == null) {
        break missingId;
      }

      id = R.id.accountAvatarImage;
      ImageView accountAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (accountAvatarImage == null) {
        break missingId;
      }

      id = R.id.accountBalanceText;
      TextView accountBalanceText = ViewBindings.findChildViewById(rootView, id);
      if (accountBalanceText == null) {
        break missingId;
      }

      id = R.id.accountChangePhotoButton;
      Button accountChangePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (accountChangePhotoButton == null) {
        break missingId;
      }

      id = R.id.accountCloseButton;
      Button accountCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (accountCloseButton == null) {
        break missingId;
      }

      id = R.id.accountConnecterIdText;
      TextView accountConnecterIdText = ViewBindings.findChildViewById(rootView, id);
      if (accountConnecterIdText == null) {
        break missingId;
      }

      id = R.id.accountContentColumn;
      LinearLayout accountContentColumn = ViewBindings.findChildViewById(rootView, id);
      if (accountContentColumn == null) {
        break missingId;
      }

      id = R.id.accountCountrySpinner;
      Spinner accountCountrySpinner = ViewBindings.findChildViewById(rootView, id);
      if (accountCountrySpinner == null) {
        break missingId;
      }

      id = R.id.accountDeviceRecognizedCheck;
      ImageView accountDeviceRecognizedCheck = ViewBindings.findChildViewById(rootView, id);
      if (accountDeviceRecognizedCheck == null) {
        break missingId;
      }

      id = R.id.accountEmailInput;
      EditText accountEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (accountEmailInput == null) {
        break missingId;
      }

      id = R.id.accountLanguageFlag;
      ImageView accountLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (accountLanguageFlag == null) {
        break missingId;
      }

      id = R.id.accountLanguageSpinner;
      Spinner accountLanguageSpinner = ViewBindings.findChildViewById(rootView, id);
      if (accountLanguageSpinner == null) {
        break missingId;
      }

      id = R.id.accountLocationShareBanner;
      Button accountLocationShareBanner = ViewBindings.findChildViewById(rootView, id);
      if (accountLocationShareBanner == null) {
        break missingId;
      }

      id = R.id.accountLogoutButton;
      Button accountLogoutButton = ViewBindings.findChildViewById(rootView, id);
      if (accountLogoutButton == null) {
        break missingId;
      }

      id = R.id.accountNameInput;
      EditText accountNameInput = ViewBindings.findChildViewById(rootView, id);
      if (accountNameInput == null) {
        break missingId;
      }

      id = R.id.accountPhoneRow;
      LinearLayout accountPhoneRow = ViewBindings.findChildViewById(rootView, id);
      if (accountPhoneRow == null) {
        break missingId;
      }

      id = R.id.accountPhoneVerifyButton;
      Button accountPhoneVerifyButton = ViewBindings.findChildViewById(rootView, id);
      if (accountPhoneVerifyButton == null) {
        break missingId;
      }

      id = R.id.accountPlanRibbon;
      TextView accountPlanRibbon = ViewBindings.findChildViewById(rootView, id);
      if (accountPlanRibbon == null) {
        break missingId;
      }

      id = R.id.accountSaveButton;
      Button accountSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (accountSaveButton == null) {
        break missingId;
      }

      id = R.id.accountServerIdText;
      TextView accountServerIdText = ViewBindings.findChildViewById(rootView, id);
      if (accountServerIdText == null) {
        break missingId;
      }

      id = R.id.accountTariffPlanText;
      TextView accountTariffPlanText = ViewBindings.findChildViewById(rootView, id);
      if (accountTariffPlanText == null) {
        break missingId;
      }

      id = R.id.accountTariffRow;
      LinearLayout accountTariffRow = ViewBindings.findChildViewById(rootView, id);
      if (accountTariffRow == null) {
        break missingId;
      }

      id = R.id.accountTopUpButton;
      // Same check as the others, but a platform Button placed under this id would fail the cast,
      // because the target type is NeumorphButton rather than its own superclass.
      NeumorphButton accountTopUpButton = ViewBindings.findChildViewById(rootView, id);
      if (accountTopUpButton == null) {
        break missingId;
      }

      id = R.id.accountVerifiedPhoneText;
      TextView accountVerifiedPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (accountVerifiedPhoneText == null) {
        break missingId;
      }

      id = R.id.backgroundLocationPermissionSwitch;
      // The target is android.widget.Switch, so any switch-like widget under this id must be that
      // class or extend it, or the assignment fails before the null check.
      Switch backgroundLocationPermissionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (backgroundLocationPermissionSwitch == null) {
        break missingId;
      }

      id = R.id.cameraPermissionSwitch;
      Switch cameraPermissionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cameraPermissionSwitch == null) {
        break missingId;
      }

      id = R.id.contactGroupsButton;
      Button contactGroupsButton = ViewBindings.findChildViewById(rootView, id);
      if (contactGroupsButton == null) {
        break missingId;
      }

      id = R.id.contactsPermissionSwitch;
      Switch contactsPermissionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (contactsPermissionSwitch == null) {
        break missingId;
      }

      id = R.id.exportLocationsButton;
      Button exportLocationsButton = ViewBindings.findChildViewById(rootView, id);
      if (exportLocationsButton == null) {
        break missingId;
      }

      id = R.id.forceTorCallsSwitch;
      Switch forceTorCallsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (forceTorCallsSwitch == null) {
        break missingId;
      }

      id = R.id.groupRowRaisedSwitch;
      Switch groupRowRaisedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (groupRowRaisedSwitch == null) {
        break missingId;
      }

      id = R.id.localVoiceDownloadButton;
      TextView localVoiceDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (localVoiceDownloadButton == null) {
        break missingId;
      }

      id = R.id.localVoiceLanguageSpinner;
      Spinner localVoiceLanguageSpinner = ViewBindings.findChildViewById(rootView, id);
      if (localVoiceLanguageSpinner == null) {
        break missingId;
      }

      id = R.id.localVoiceSettingsButton;
      TextView localVoiceSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (localVoiceSettingsButton == null) {
        break missingId;
      }

      id = R.id.localVoiceStatus;
      TextView localVoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (localVoiceStatus == null) {
        break missingId;
      }

      id = R.id.locationAccessButton;
      Button locationAccessButton = ViewBindings.findChildViewById(rootView, id);
      if (locationAccessButton == null) {
        break missingId;
      }

      id = R.id.locationPermissionSwitch;
      Switch locationPermissionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (locationPermissionSwitch == null) {
        break missingId;
      }

      id = R.id.micGainSettingLabel;
      TextView micGainSettingLabel = ViewBindings.findChildViewById(rootView, id);
      if (micGainSettingLabel == null) {
        break missingId;
      }

      // The label and its SeekBar are looked up independently. The binding doesn't link them, so
      // keeping the label text in step with the bar's progress is left to the code that uses this
      // binding.
      id = R.id.micGainSettingSeekBar;
      SeekBar micGainSettingSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (micGainSettingSeekBar == null) {
        break missingId;
      }

      id = R.id.micPermissionSwitch;
      Switch micPermissionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (micPermissionSwitch == null) {
        break missingId;
      }

      id = R.id.notificationsPermissionSwitch;
      Switch notificationsPermissionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notificationsPermissionSwitch == null) {
        break missingId;
      }

      id = R.id.openAiSettingsButton;
      Button openAiSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openAiSettingsButton == null) {
        break missingId;
      }

      id = R.id.overlayPermissionSwitch;
      Switch overlayPermissionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (overlayPermissionSwitch == null) {
        break missingId;
      }

      id = R.id.ringtonePresetSpinner;
      Spinner ringtonePresetSpinner = ViewBindings.findChildViewById(rootView, id);
      if (ringtonePresetSpinner == null) {
        break missingId;
      }

      id = R.id.ringtoneStatusText;
      TextView ringtoneStatusText = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneStatusText == null) {
        break missingId;
      }

      id = R.id.ringtoneVolumeLabel;
      TextView ringtoneVolumeLabel = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneVolumeLabel == null) {
        break missingId;
      }

      id = R.id.ringtoneVolumeSeekBar;
      SeekBar ringtoneVolumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (ringtoneVolumeSeekBar == null) {
        break missingId;
      }

      id = R.id.speakerStatusText;
      TextView speakerStatusText = ViewBindings.findChildViewById(rootView, id);
      if (speakerStatusText == null) {
        break missingId;
      }

      id = R.id.translationEngineLabel;
      TextView translationEngineLabel = ViewBindings.findChildViewById(rootView, id);
      if (translationEngineLabel == null) {
        break missingId;
      }

      id = R.id.translationEngineSelector;
      TextView translationEngineSelector = ViewBindings.findChildViewById(rootView, id);
      if (translationEngineSelector == null) {
        break missingId;
      }

      id = R.id.ttsSpeedFast;
      TextView ttsSpeedFast = ViewBindings.findChildViewById(rootView, id);
      if (ttsSpeedFast == null) {
        break missingId;
      }

      id = R.id.ttsSpeedFast2;
      TextView ttsSpeedFast2 = ViewBindings.findChildViewById(rootView, id);
      if (ttsSpeedFast2 == null) {
        break missingId;
      }

      id = R.id.ttsSpeedSlow;
      TextView ttsSpeedSlow = ViewBindings.findChildViewById(rootView, id);
      if (ttsSpeedSlow == null) {
        break missingId;
      }

      id = R.id.uploadRingtoneButton;
      Button uploadRingtoneButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadRingtoneButton == null) {
        break missingId;
      }

      id = R.id.vibrateOnCallSwitch;
      Switch vibrateOnCallSwitch = ViewBindings.findChildViewById(rootView, id);
      if (vibrateOnCallSwitch == null) {
        break missingId;
      }

      id = R.id.voiceSourceAndroid;
      TextView voiceSourceAndroid = ViewBindings.findChildViewById(rootView, id);
      if (voiceSourceAndroid == null) {
        break missingId;
      }

      // Last lookup. Getting past this check means every one of the 57 child views was found, so
      // the constructor below receives no null.
      id = R.id.voiceSourceChatGpt;
      TextView voiceSourceChatGpt = ViewBindings.findChildViewById(rootView, id);
      if (voiceSourceChatGpt == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a ScrollView; any other root class fails here
      // with ClassCastException even after all children were found. The arguments follow the
      // constructor's parameter order, and both lists must change together when a view is added or
      // removed.
      return new FragmentAccountSettingsBinding((ScrollView) rootView, accountAppUpdateButton,
          accountAvatarImage, accountBalanceText, accountChangePhotoButton, accountCloseButton,
          accountConnecterIdText, accountContentColumn, accountCountrySpinner,
          accountDeviceRecognizedCheck, accountEmailInput, accountLanguageFlag,
          accountLanguageSpinner, accountLocationShareBanner, accountLogoutButton,
          accountNameInput, accountPhoneRow, accountPhoneVerifyButton, accountPlanRibbon,
          accountSaveButton, accountServerIdText, accountTariffPlanText, accountTariffRow,
          accountTopUpButton, accountVerifiedPhoneText, backgroundLocationPermissionSwitch,
          cameraPermissionSwitch, contactGroupsButton, contactsPermissionSwitch,
          exportLocationsButton, forceTorCallsSwitch, groupRowRaisedSwitch,
          localVoiceDownloadButton, localVoiceLanguageSpinner, localVoiceSettingsButton,
          localVoiceStatus, locationAccessButton, locationPermissionSwitch, micGainSettingLabel,
          micGainSettingSeekBar, micPermissionSwitch, notificationsPermissionSwitch,
          openAiSettingsButton, overlayPermissionSwitch, ringtonePresetSpinner, ringtoneStatusText,
          ringtoneVolumeLabel, ringtoneVolumeSeekBar, speakerStatusText, translationEngineLabel,
          translationEngineSelector, ttsSpeedFast, ttsSpeedFast2, ttsSpeedSlow, uploadRingtoneButton,
          vibrateOnCallSwitch, voiceSourceAndroid, voiceSourceChatGpt);
    }
    // getResourceName returns the full "package:type/entry" form. For example, a missing save
    // button is reported as "com.dravelix.app:id/accountSaveButton".
    String missingId = rootView.getResources().getResourceName(id);
    // The label missingId and the local String missingId can share a name because Java keeps
    // labels in a separate namespace from variables. The unchecked NullPointerException means
    // callers of bind and of both inflate overloads need no catch, and the message is the fixed
    // prefix joined directly to the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
