/*
 * Gives typed access to the dialog_group_voice_settings layout: a FrameLayout root with a close
 * Button, a LinearLayout member container, three SwitchCompat toggles and a TextView. inflate
 * builds the tree and hands its root to bind. bind looks up the six children by id in a fixed
 * order and throws on the first one missing. A returned object therefore holds six non-null child
 * references, and it keeps no other state.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogGroupVoiceSettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button groupVoiceSettingsCloseButton;

  @NonNull
  public final LinearLayout groupVoiceSettingsMemberList;

  /**
   * Declared as AppCompat's SwitchCompat, so the layout must use that class or a subclass for this
   * id. A platform Switch is not a SwitchCompat and would fail the assignment in bind with
   * ClassCastException.
   */
  @NonNull
  public final SwitchCompat groupVoiceSettingsNoiseSuppressionSwitch;

  @NonNull
  public final SwitchCompat groupVoiceSettingsSubtitlesPostToChatSwitch;

  @NonNull
  public final SwitchCompat groupVoiceSettingsSubtitlesSwitch;

  @NonNull
  public final TextView groupVoiceSettingsSubtitlesUnsupportedText;

  /**
   * Private, so bind is the only way to build an instance. It stores the views unchecked because
   * bind has already rejected nulls.
   */
  private DialogGroupVoiceSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull Button groupVoiceSettingsCloseButton,
      @NonNull LinearLayout groupVoiceSettingsMemberList,
      @NonNull SwitchCompat groupVoiceSettingsNoiseSuppressionSwitch,
      @NonNull SwitchCompat groupVoiceSettingsSubtitlesPostToChatSwitch,
      @NonNull SwitchCompat groupVoiceSettingsSubtitlesSwitch,
      @NonNull TextView groupVoiceSettingsSubtitlesUnsupportedText) {
    this.rootView = rootView;
    this.groupVoiceSettingsCloseButton = groupVoiceSettingsCloseButton;
    this.groupVoiceSettingsMemberList = groupVoiceSettingsMemberList;
    this.groupVoiceSettingsNoiseSuppressionSwitch = groupVoiceSettingsNoiseSuppressionSwitch;
    this.groupVoiceSettingsSubtitlesPostToChatSwitch = groupVoiceSettingsSubtitlesPostToChatSwitch;
    this.groupVoiceSettingsSubtitlesSwitch = groupVoiceSettingsSubtitlesSwitch;
    this.groupVoiceSettingsSubtitlesUnsupportedText = groupVoiceSettingsSubtitlesUnsupportedText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGroupVoiceSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; the root stays detached and lacks container layout parameters until
    // the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGroupVoiceSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses attach false, so it returns the layout's root rather than the parent.
    // A non-null parent only shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.dialog_group_voice_settings, parent, false);
    // Attached manually afterwards, which requires a non-null parent whenever attachToParent is
    // true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGroupVoiceSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so on a break it holds the absent view's id. Order is
    // close button, member list, then the three switches, then the text.
    missingId: {
      id = R.id.groupVoiceSettingsCloseButton;
      Button groupVoiceSettingsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSettingsCloseButton == null) {
        break missingId;
      }

      id = R.id.groupVoiceSettingsMemberList;
      LinearLayout groupVoiceSettingsMemberList = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSettingsMemberList == null) {
        break missingId;
      }

      id = R.id.groupVoiceSettingsNoiseSuppressionSwitch;
      SwitchCompat groupVoiceSettingsNoiseSuppressionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSettingsNoiseSuppressionSwitch == null) {
        break missingId;
      }

      id = R.id.groupVoiceSettingsSubtitlesPostToChatSwitch;
      SwitchCompat groupVoiceSettingsSubtitlesPostToChatSwitch = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSettingsSubtitlesPostToChatSwitch == null) {
        break missingId;
      }

      id = R.id.groupVoiceSettingsSubtitlesSwitch;
      SwitchCompat groupVoiceSettingsSubtitlesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSettingsSubtitlesSwitch == null) {
        break missingId;
      }

      id = R.id.groupVoiceSettingsSubtitlesUnsupportedText;
      TextView groupVoiceSettingsSubtitlesUnsupportedText = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSettingsSubtitlesUnsupportedText == null) {
        break missingId;
      }

      // The cast needs the inflated root to be a FrameLayout; another root type throws
      // ClassCastException here.
      return new DialogGroupVoiceSettingsBinding((FrameLayout) rootView,
          groupVoiceSettingsCloseButton, groupVoiceSettingsMemberList,
          groupVoiceSettingsNoiseSuppressionSwitch, groupVoiceSettingsSubtitlesPostToChatSwitch,
          groupVoiceSettingsSubtitlesSwitch, groupVoiceSettingsSubtitlesUnsupportedText);
    }
    // Only the first absent view is named, because lookups after it are skipped. For example, if
    // both the subtitles switch and the text are missing, only the switch is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
