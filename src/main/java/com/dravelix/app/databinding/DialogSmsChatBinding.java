/*
 * Wraps the views of the dialog_sms_chat layout in one object of typed, final fields, so callers
 * reach the warning text, both buttons, the progress bar, the scroll view and the messages
 * container without their own lookups. Either inflate method builds the view tree and hands its
 * root to bind. bind looks up each child by id and calls the private constructor only after every
 * lookup has succeeded. The resulting instance holds references and no other state.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Implements ViewBinding so generic code can get the top view through getRoot without knowing the
 * concrete layout.
 */
public final class DialogSmsChatBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the root it is given to that type; kept private and
   * reached only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView smsChatCapabilityWarning;

  @NonNull
  public final Button smsChatCloseButton;

  @NonNull
  public final LinearLayout smsChatMessagesContainer;

  @NonNull
  public final ProgressBar smsChatProgress;

  @NonNull
  public final ScrollView smsChatScrollView;

  @NonNull
  public final Button smsChatSendButton;

  private DialogSmsChatBinding(@NonNull FrameLayout rootView,
      @NonNull TextView smsChatCapabilityWarning, @NonNull Button smsChatCloseButton,
      @NonNull LinearLayout smsChatMessagesContainer, @NonNull ProgressBar smsChatProgress,
      @NonNull ScrollView smsChatScrollView, @NonNull Button smsChatSendButton) {
    this.rootView = rootView;
    this.smsChatCapabilityWarning = smsChatCapabilityWarning;
    this.smsChatCloseButton = smsChatCloseButton;
    this.smsChatMessagesContainer = smsChatMessagesContainer;
    this.smsChatProgress = smsChatProgress;
    this.smsChatScrollView = smsChatScrollView;
    this.smsChatSendButton = smsChatSendButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSmsChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the layout
    // root's layout_ attributes are not applied and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSmsChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here: the parent only supplies layout params, and the addView
    // call below attaches the view once, and only when asked.
    View root = inflater.inflate(R.layout.dialog_sms_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSmsChatBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id left in "id" for the error message.
    int id;
    // Ids are tried in a fixed order, so when several views are missing the message names the
    // first one in that order.
    missingId: {
      id = R.id.smsChatCapabilityWarning;
      TextView smsChatCapabilityWarning = ViewBindings.findChildViewById(rootView, id);
      if (smsChatCapabilityWarning == null) {
        break missingId;
      }

      id = R.id.smsChatCloseButton;
      Button smsChatCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (smsChatCloseButton == null) {
        break missingId;
      }

      id = R.id.smsChatMessagesContainer;
      LinearLayout smsChatMessagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (smsChatMessagesContainer == null) {
        break missingId;
      }

      id = R.id.smsChatProgress;
      ProgressBar smsChatProgress = ViewBindings.findChildViewById(rootView, id);
      if (smsChatProgress == null) {
        break missingId;
      }

      id = R.id.smsChatScrollView;
      ScrollView smsChatScrollView = ViewBindings.findChildViewById(rootView, id);
      if (smsChatScrollView == null) {
        break missingId;
      }

      id = R.id.smsChatSendButton;
      Button smsChatSendButton = ViewBindings.findChildViewById(rootView, id);
      if (smsChatSendButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is handed a root that is not a FrameLayout,
      // such as the root of another layout.
      return new DialogSmsChatBinding((FrameLayout) rootView, smsChatCapabilityWarning,
          smsChatCloseButton, smsChatMessagesContainer, smsChatProgress, smsChatScrollView,
          smsChatSendButton);
    }
    // Only reached through a break, so id always holds the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
