/*
 * Maps the phone country picker dialog layout onto five typed fields under a FrameLayout root:
 * close and continue buttons, an error text, a progress bar and a Spinner. inflate builds the view
 * tree and passes its root to bind; bind can also wrap a view inflated elsewhere. bind finds each
 * child by id in declaration order. It either returns a complete binding or throws, naming the
 * first missing child.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPhoneCountryPickerBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as FrameLayout, so callers that need the container type avoid a
   * cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button phoneCountryPickerCloseButton;

  @NonNull
  public final Button phoneCountryPickerContinueButton;

  @NonNull
  public final TextView phoneCountryPickerErrorText;

  @NonNull
  public final ProgressBar phoneCountryPickerProgress;

  @NonNull
  public final Spinner phoneCountryPickerSpinner;

  /**
   * Reached only from bind once every child lookup has succeeded, which is why all parameters are
   * non-null.
   */
  private DialogPhoneCountryPickerBinding(@NonNull FrameLayout rootView,
      @NonNull Button phoneCountryPickerCloseButton,
      @NonNull Button phoneCountryPickerContinueButton,
      @NonNull TextView phoneCountryPickerErrorText,
      @NonNull ProgressBar phoneCountryPickerProgress, @NonNull Spinner phoneCountryPickerSpinner) {
    this.rootView = rootView;
    this.phoneCountryPickerCloseButton = phoneCountryPickerCloseButton;
    this.phoneCountryPickerContinueButton = phoneCountryPickerContinueButton;
    this.phoneCountryPickerErrorText = phoneCountryPickerErrorText;
    this.phoneCountryPickerProgress = phoneCountryPickerProgress;
    this.phoneCountryPickerSpinner = phoneCountryPickerSpinner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhoneCountryPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the new view has no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhoneCountryPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching and makes it return the inflated root.
    // Attaching, if requested, is done by addView and requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_phone_country_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhoneCountryPickerBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its resource name.
    int id;
    // On each failed lookup, control leaves the block with id still set to that lookup's id. For
    // example, if phoneCountryPickerProgress and phoneCountryPickerSpinner are both missing, the
    // error names phoneCountryPickerProgress only.
    missingId: {
      id = R.id.phoneCountryPickerCloseButton;
      Button phoneCountryPickerCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneCountryPickerCloseButton == null) {
        break missingId;
      }

      id = R.id.phoneCountryPickerContinueButton;
      Button phoneCountryPickerContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneCountryPickerContinueButton == null) {
        break missingId;
      }

      id = R.id.phoneCountryPickerErrorText;
      TextView phoneCountryPickerErrorText = ViewBindings.findChildViewById(rootView, id);
      if (phoneCountryPickerErrorText == null) {
        break missingId;
      }

      id = R.id.phoneCountryPickerProgress;
      ProgressBar phoneCountryPickerProgress = ViewBindings.findChildViewById(rootView, id);
      if (phoneCountryPickerProgress == null) {
        break missingId;
      }

      id = R.id.phoneCountryPickerSpinner;
      Spinner phoneCountryPickerSpinner = ViewBindings.findChildViewById(rootView, id);
      if (phoneCountryPickerSpinner == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout root is not a FrameLayout.
      return new DialogPhoneCountryPickerBinding((FrameLayout) rootView, phoneCountryPickerCloseButton,
          phoneCountryPickerContinueButton, phoneCountryPickerErrorText, phoneCountryPickerProgress,
          phoneCountryPickerSpinner);
    }
    // Only reached by break; the resource name makes the error identify the view rather than show
    // a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
