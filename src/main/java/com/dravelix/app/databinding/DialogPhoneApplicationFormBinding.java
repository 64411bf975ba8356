/*
 * Holds typed, non-null references to the seven child views of the phone application form dialog:
 * four buttons, an error text, a fields container and a progress bar. The inflate overloads create
 * the view hierarchy and hand its root to bind, which can also be called directly on an existing
 * view. bind looks up each child by id and stops at the first that is absent; otherwise it builds
 * the binding through the private constructor.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPhoneApplicationFormBinding implements ViewBinding {
  /**
   * Only returned by getRoot; the child fields are public, so callers reach them without going
   * through the root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button phoneFormAiButton;

  @NonNull
  public final Button phoneFormBackButton;

  @NonNull
  public final Button phoneFormCloseButton;

  @NonNull
  public final TextView phoneFormErrorText;

  @NonNull
  public final LinearLayout phoneFormFieldsContainer;

  @NonNull
  public final ProgressBar phoneFormProgress;

  @NonNull
  public final Button phoneFormSubmitButton;

  /**
   * Private constructor, so instances exist only after bind has found all seven children.
   */
  private DialogPhoneApplicationFormBinding(@NonNull FrameLayout rootView,
      @NonNull Button phoneFormAiButton, @NonNull Button phoneFormBackButton,
      @NonNull Button phoneFormCloseButton, @NonNull TextView phoneFormErrorText,
      @NonNull LinearLayout phoneFormFieldsContainer, @NonNull ProgressBar phoneFormProgress,
      @NonNull Button phoneFormSubmitButton) {
    this.rootView = rootView;
    this.phoneFormAiButton = phoneFormAiButton;
    this.phoneFormBackButton = phoneFormBackButton;
    this.phoneFormCloseButton = phoneFormCloseButton;
    this.phoneFormErrorText = phoneFormErrorText;
    this.phoneFormFieldsContainer = phoneFormFieldsContainer;
    this.phoneFormProgress = phoneFormProgress;
    this.phoneFormSubmitButton = phoneFormSubmitButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhoneApplicationFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhoneApplicationFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the new view itself. When
    // attachToParent is true, the view is added by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_phone_application_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhoneApplicationFormBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its resource name.
    int id;
    // Each lookup sets id first, so breaking out leaves id pointing at the child that was not
    // found. Checks run in field-name order, so with phoneFormErrorText and phoneFormSubmitButton
    // both absent, the error names phoneFormErrorText.
    missingId: {
      id = R.id.phoneFormAiButton;
      Button phoneFormAiButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneFormAiButton == null) {
        break missingId;
      }

      id = R.id.phoneFormBackButton;
      Button phoneFormBackButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneFormBackButton == null) {
        break missingId;
      }

      id = R.id.phoneFormCloseButton;
      Button phoneFormCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneFormCloseButton == null) {
        break missingId;
      }

      id = R.id.phoneFormErrorText;
      TextView phoneFormErrorText = ViewBindings.findChildViewById(rootView, id);
      if (phoneFormErrorText == null) {
        break missingId;
      }

      id = R.id.phoneFormFieldsContainer;
      LinearLayout phoneFormFieldsContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneFormFieldsContainer == null) {
        break missingId;
      }

      id = R.id.phoneFormProgress;
      ProgressBar phoneFormProgress = ViewBindings.findChildViewById(rootView, id);
      if (phoneFormProgress == null) {
        break missingId;
      }

      id = R.id.phoneFormSubmitButton;
      Button phoneFormSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneFormSubmitButton == null) {
        break missingId;
      }

      // Casting to FrameLayout requires the root view to be one; otherwise ClassCastException is
      // thrown instead of the missing-view error.
      return new DialogPhoneApplicationFormBinding((FrameLayout) rootView, phoneFormAiButton,
          phoneFormBackButton, phoneFormCloseButton, phoneFormErrorText, phoneFormFieldsContainer,
          phoneFormProgress, phoneFormSubmitButton);
    }
    // Only reached by a break; turns the failing id into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
