/*
 * Gives typed, non-null references to the eight child views of the phone AI assistant dialog
 * layout, whose root is a FrameLayout. Callers either inflate the layout through one of the two
 * inflate overloads or wrap an already inflated view with bind. Both paths end in bind, which
 * resolves every child by id and only then calls the private constructor, so a returned binding
 * never holds a null view.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPhoneAiAssistantBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as FrameLayout rather
   * than plain View; the child views are public fields that callers reach directly.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button phoneAiCloseButton;

  @NonNull
  public final EditText phoneAiInputText;

  @NonNull
  public final LinearLayout phoneAiMessagesContainer;

  @NonNull
  public final ProgressBar phoneAiProgress;

  @NonNull
  public final ScrollView phoneAiScrollView;

  @NonNull
  public final ImageButton phoneAiSendButton;

  @NonNull
  public final TextView phoneAiTitleText;

  @NonNull
  public final ImageButton phoneAiVoiceInputButton;

  /**
   * Private, so every instance comes from bind after all eight lookups have succeeded; it only
   * stores the references it is given.
   */
  private DialogPhoneAiAssistantBinding(@NonNull FrameLayout rootView,
      @NonNull Button phoneAiCloseButton, @NonNull EditText phoneAiInputText,
      @NonNull LinearLayout phoneAiMessagesContainer, @NonNull ProgressBar phoneAiProgress,
      @NonNull ScrollView phoneAiScrollView, @NonNull ImageButton phoneAiSendButton,
      @NonNull TextView phoneAiTitleText, @NonNull ImageButton phoneAiVoiceInputButton) {
    this.rootView = rootView;
    this.phoneAiCloseButton = phoneAiCloseButton;
    this.phoneAiInputText = phoneAiInputText;
    this.phoneAiMessagesContainer = phoneAiMessagesContainer;
    this.phoneAiProgress = phoneAiProgress;
    this.phoneAiScrollView = phoneAiScrollView;
    this.phoneAiSendButton = phoneAiSendButton;
    this.phoneAiTitleText = phoneAiTitleText;
    this.phoneAiVoiceInputButton = phoneAiVoiceInputButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhoneAiAssistantBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout parameters are not resolved against any
    // container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhoneAiAssistantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attaching, so inflate returns the new view itself
    // rather than the parent, and attachment is done by addView below. Parent must therefore be
    // non-null whenever attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_phone_ai_assistant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding right after inflation means a layout lacking any required id fails here, at inflate
    // time.
    return bind(root);
  }

  @NonNull
  public static DialogPhoneAiAssistantBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its resource name.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path. Because id always
    // holds the id of the lookup that just ran, the message names that view. For example, if both
    // phoneAiProgress and phoneAiSendButton were absent, only phoneAiProgress would be reported,
    // because it is checked first.
    missingId: {
      id = R.id.phoneAiCloseButton;
      Button phoneAiCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneAiCloseButton == null) {
        break missingId;
      }

      id = R.id.phoneAiInputText;
      EditText phoneAiInputText = ViewBindings.findChildViewById(rootView, id);
      if (phoneAiInputText == null) {
        break missingId;
      }

      id = R.id.phoneAiMessagesContainer;
      LinearLayout phoneAiMessagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneAiMessagesContainer == null) {
        break missingId;
      }

      id = R.id.phoneAiProgress;
      ProgressBar phoneAiProgress = ViewBindings.findChildViewById(rootView, id);
      if (phoneAiProgress == null) {
        break missingId;
      }

      id = R.id.phoneAiScrollView;
      ScrollView phoneAiScrollView = ViewBindings.findChildViewById(rootView, id);
      if (phoneAiScrollView == null) {
        break missingId;
      }

      id = R.id.phoneAiSendButton;
      ImageButton phoneAiSendButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneAiSendButton == null) {
        break missingId;
      }

      id = R.id.phoneAiTitleText;
      TextView phoneAiTitleText = ViewBindings.findChildViewById(rootView, id);
      if (phoneAiTitleText == null) {
        break missingId;
      }

      id = R.id.phoneAiVoiceInputButton;
      ImageButton phoneAiVoiceInputButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneAiVoiceInputButton == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type raises
      // ClassCastException here, after all child lookups have succeeded.
      return new DialogPhoneAiAssistantBinding((FrameLayout) rootView, phoneAiCloseButton,
          phoneAiInputText, phoneAiMessagesContainer, phoneAiProgress, phoneAiScrollView,
          phoneAiSendButton, phoneAiTitleText, phoneAiVoiceInputButton);
    }
    // Reached only via break; getResourceName turns the numeric id into its package:type/name form
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
