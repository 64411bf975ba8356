/*
 * Gives typed access to the seven child views of the dialog_sms_compose layout: a warning text,
 * two text inputs, a progress bar, close and send buttons, and an image button. Inflating goes
 * through bind, which finds every view by id before the private constructor runs, so a returned
 * binding never holds a null view. Nothing is cached or shared between instances; each inflate
 * call builds a new view tree and a new binding around it.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Final class with only final fields, so one instance stays tied to the one view tree it was bound
 * to.
 */
public final class DialogSmsComposeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView smsComposeCapabilityWarning;

  @NonNull
  public final Button smsComposeCloseButton;

  @NonNull
  public final EditText smsComposeInputText;

  @NonNull
  public final EditText smsComposeNumberInput;

  @NonNull
  public final ProgressBar smsComposeProgress;

  @NonNull
  public final Button smsComposeSendButton;

  @NonNull
  public final ImageButton smsComposeVoiceButton;

  /**
   * Called only from bind; the argument order matches the order in which bind looks the views up.
   */
  private DialogSmsComposeBinding(@NonNull FrameLayout rootView,
      @NonNull TextView smsComposeCapabilityWarning, @NonNull Button smsComposeCloseButton,
      @NonNull EditText smsComposeInputText, @NonNull EditText smsComposeNumberInput,
      @NonNull ProgressBar smsComposeProgress, @NonNull Button smsComposeSendButton,
      @NonNull ImageButton smsComposeVoiceButton) {
    this.rootView = rootView;
    this.smsComposeCapabilityWarning = smsComposeCapabilityWarning;
    this.smsComposeCloseButton = smsComposeCloseButton;
    this.smsComposeInputText = smsComposeInputText;
    this.smsComposeNumberInput = smsComposeNumberInput;
    this.smsComposeProgress = smsComposeProgress;
    this.smsComposeSendButton = smsComposeSendButton;
    this.smsComposeVoiceButton = smsComposeVoiceButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSmsComposeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment; the caller must add getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSmsComposeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params only; attaching is left to the addView call, so it
    // happens just when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_sms_compose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSmsComposeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id left in "id" for the error message.
    int id;
    // Views are checked in the alphabetical order of their id names, so with both inputs missing
    // the error names smsComposeInputText, since it is tried before smsComposeNumberInput.
    missingId: {
      id = R.id.smsComposeCapabilityWarning;
      TextView smsComposeCapabilityWarning = ViewBindings.findChildViewById(rootView, id);
      if (smsComposeCapabilityWarning == null) {
        break missingId;
      }

      id = R.id.smsComposeCloseButton;
      Button smsComposeCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (smsComposeCloseButton == null) {
        break missingId;
      }

      id = R.id.smsComposeInputText;
      EditText smsComposeInputText = ViewBindings.findChildViewById(rootView, id);
      if (smsComposeInputText == null) {
        break missingId;
      }

      id = R.id.smsComposeNumberInput;
      EditText smsComposeNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (smsComposeNumberInput == null) {
        break missingId;
      }

      id = R.id.smsComposeProgress;
      ProgressBar smsComposeProgress = ViewBindings.findChildViewById(rootView, id);
      if (smsComposeProgress == null) {
        break missingId;
      }

      id = R.id.smsComposeSendButton;
      Button smsComposeSendButton = ViewBindings.findChildViewById(rootView, id);
      if (smsComposeSendButton == null) {
        break missingId;
      }

      id = R.id.smsComposeVoiceButton;
      ImageButton smsComposeVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (smsComposeVoiceButton == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast requires the layout root to be a
      // FrameLayout.
      return new DialogSmsComposeBinding((FrameLayout) rootView, smsComposeCapabilityWarning,
          smsComposeCloseButton, smsComposeInputText, smsComposeNumberInput, smsComposeProgress,
          smsComposeSendButton, smsComposeVoiceButton);
    }
    // getResourceName gives the package:type/entry form, so a missing send button is reported as
    // "com.dravelix.app:id/smsComposeSendButton".
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks one of these views fails here at bind time, instead of leaving a null in
    // a @NonNull field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
