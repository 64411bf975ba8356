/*
 * Binds the views of the fragment_ai_settings layout to typed final fields. The layout has a
 * ScrollView root holding switches, seek bars, spinners, labels, a text field and two buttons.
 * Either inflate overload builds the view tree and hands it to bind, which finds each required
 * child by id and stops at the first one it cannot find; callers that already have an inflated
 * view call bind directly. A binding exists only once all sixteen children were found, so its
 * fields are never null, and the private constructor leaves bind as the one way to build it.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class FragmentAiSettingsBinding implements ViewBinding {
  /**
   * The root passed to bind, kept private and reached through getRoot, which narrows the return
   * type to ScrollView so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Switch aiCreateResponseSwitch;

  @NonNull
  public final EditText aiInstructionsEditText;

  @NonNull
  public final Switch aiInterruptResponseSwitch;

  @NonNull
  public final TextView aiModelWarningText;

  @NonNull
  public final TextView aiPrefixPaddingLabel;

  @NonNull
  public final SeekBar aiPrefixPaddingSeekBar;

  @NonNull
  public final Spinner aiRealtimeModelSpinner;

  @NonNull
  public final Button aiSettingsBackButton;

  @NonNull
  public final Button aiSettingsSaveButton;

  @NonNull
  public final TextView aiSilenceDurationLabel;

  @NonNull
  public final SeekBar aiSilenceDurationSeekBar;

  @NonNull
  public final Switch aiSubtitlesEnabledSwitch;

  @NonNull
  public final TextView aiTranslationModelNoteText;

  @NonNull
  public final TextView aiVadThresholdLabel;

  @NonNull
  public final SeekBar aiVadThresholdSeekBar;

  @NonNull
  public final Spinner aiVoiceSpinner;

  /**
   * Stores the references as given, without checks; bind calls this only after each view was
   * found, which is why every field can be declared non-null.
   */
  private FragmentAiSettingsBinding(@NonNull ScrollView rootView,
      @NonNull Switch aiCreateResponseSwitch, @NonNull EditText aiInstructionsEditText,
      @NonNull Switch aiInterruptResponseSwitch, @NonNull TextView aiModelWarningText,
      @NonNull TextView aiPrefixPaddingLabel, @NonNull SeekBar aiPrefixPaddingSeekBar,
      @NonNull Spinner aiRealtimeModelSpinner, @NonNull Button aiSettingsBackButton,
      @NonNull Button aiSettingsSaveButton, @NonNull TextView aiSilenceDurationLabel,
      @NonNull SeekBar aiSilenceDurationSeekBar, @NonNull Switch aiSubtitlesEnabledSwitch,
      @NonNull TextView aiTranslationModelNoteText, @NonNull TextView aiVadThresholdLabel,
      @NonNull SeekBar aiVadThresholdSeekBar, @NonNull Spinner aiVoiceSpinner) {
    this.rootView = rootView;
    this.aiCreateResponseSwitch = aiCreateResponseSwitch;
    this.aiInstructionsEditText = aiInstructionsEditText;
    this.aiInterruptResponseSwitch = aiInterruptResponseSwitch;
    this.aiModelWarningText = aiModelWarningText;
    this.aiPrefixPaddingLabel = aiPrefixPaddingLabel;
    this.aiPrefixPaddingSeekBar = aiPrefixPaddingSeekBar;
    this.aiRealtimeModelSpinner = aiRealtimeModelSpinner;
    this.aiSettingsBackButton = aiSettingsBackButton;
    this.aiSettingsSaveButton = aiSettingsSaveButton;
    this.aiSilenceDurationLabel = aiSilenceDurationLabel;
    this.aiSilenceDurationSeekBar = aiSilenceDurationSeekBar;
    this.aiSubtitlesEnabledSwitch = aiSubtitlesEnabledSwitch;
    this.aiTranslationModelNoteText = aiTranslationModelNoteText;
    this.aiVadThresholdLabel = aiVadThresholdLabel;
    this.aiVadThresholdSeekBar = aiVadThresholdSeekBar;
    this.aiVoiceSpinner = aiVoiceSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and the inflater has no container to
   * derive layout parameters from; the caller must add getRoot() to a view hierarchy itself.
   */
  @NonNull
  public static FragmentAiSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAiSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it uses parent only to build layout parameters
    // and returns the layout's own ScrollView rather than the parent, which is what bind's cast
    // needs; any attachment happens separately below.
    View root = inflater.inflate(R.layout.fragment_ai_settings, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated view of this layout; rootView must be a ScrollView or the final
   * cast throws ClassCastException, and a missing child makes it throw NullPointerException
   * instead of returning.
   */
  @NonNull
  public static FragmentAiSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Each step writes id before the lookup, so after a break id still names the view that failed;
    // for example, if both aiSettingsSaveButton and aiVoiceSpinner are absent, the error names
    // aiSettingsSaveButton because it is checked first.
    missingId: {
      id = R.id.aiCreateResponseSwitch;
      Switch aiCreateResponseSwitch = ViewBindings.findChildViewById(rootView, id);
      if (aiCreateResponseSwitch == null) {
        break missingId;
      }

      id = R.id.aiInstructionsEditText;
      EditText aiInstructionsEditText = ViewBindings.findChildViewById(rootView, id);
      if (aiInstructionsEditText == null) {
        break missingId;
      }

      id = R.id.aiInterruptResponseSwitch;
      Switch aiInterruptResponseSwitch = ViewBindings.findChildViewById(rootView, id);
      if (aiInterruptResponseSwitch == null) {
        break missingId;
      }

      id = R.id.aiModelWarningText;
      TextView aiModelWarningText = ViewBindings.findChildViewById(rootView, id);
      if (aiModelWarningText == null) {
        break missingId;
      }

      id = R.id.aiPrefixPaddingLabel;
      TextView aiPrefixPaddingLabel = ViewBindings.findChildViewById(rootView, id);
      if (aiPrefixPaddingLabel == null) {
        break missingId;
      }

      id = R.id.aiPrefixPaddingSeekBar;
      SeekBar aiPrefixPaddingSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (aiPrefixPaddingSeekBar == null) {
        break missingId;
      }

      id = R.id.aiRealtimeModelSpinner;
      Spinner aiRealtimeModelSpinner = ViewBindings.findChildViewById(rootView, id);
      if (aiRealtimeModelSpinner == null) {
        break missingId;
      }

      id = R.id.aiSettingsBackButton;
      Button aiSettingsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (aiSettingsBackButton == null) {
        break missingId;
      }

      id = R.id.aiSettingsSaveButton;
      Button aiSettingsSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (aiSettingsSaveButton == null) {
        break missingId;
      }

      id = R.id.aiSilenceDurationLabel;
      TextView aiSilenceDurationLabel = ViewBindings.findChildViewById(rootView, id);
      if (aiSilenceDurationLabel == null) {
        break missingId;
      }

      id = R.id.aiSilenceDurationSeekBar;
      SeekBar aiSilenceDurationSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (aiSilenceDurationSeekBar == null) {
        break missingId;
      }

      id = R.id.aiSubtitlesEnabledSwitch;
      Switch aiSubtitlesEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (aiSubtitlesEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.aiTranslationModelNoteText;
      TextView aiTranslationModelNoteText = ViewBindings.findChildViewById(rootView, id);
      if (aiTranslationModelNoteText == null) {
        break missingId;
      }

      id = R.id.aiVadThresholdLabel;
      TextView aiVadThresholdLabel = ViewBindings.findChildViewById(rootView, id);
      if (aiVadThresholdLabel == null) {
        break missingId;
      }

      id = R.id.aiVadThresholdSeekBar;
      SeekBar aiVadThresholdSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (aiVadThresholdSeekBar == null) {
        break missingId;
      }

      id = R.id.aiVoiceSpinner;
      Spinner aiVoiceSpinner = ViewBindings.findChildViewById(rootView, id);
      if (aiVoiceSpinner == null) {
        break missingId;
      }

      return new FragmentAiSettingsBinding((ScrollView) rootView, aiCreateResponseSwitch,
          aiInstructionsEditText, aiInterruptResponseSwitch, aiModelWarningText,
          aiPrefixPaddingLabel, aiPrefixPaddingSeekBar, aiRealtimeModelSpinner,
          aiSettingsBackButton, aiSettingsSaveButton, aiSilenceDurationLabel,
          aiSilenceDurationSeekBar, aiSubtitlesEnabledSwitch, aiTranslationModelNoteText,
          aiVadThresholdLabel, aiVadThresholdSeekBar, aiVoiceSpinner);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full
    // package:type/entry name, so the message shows which view is missing rather than a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
