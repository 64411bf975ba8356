/*
 * Holds typed references to the dialog_buy_phone_number layout: its root FrameLayout, a close
 * Button, a continue Button and a country Spinner. Inflating through either inflate method and
 * wrapping an existing view with bind both run the same child lookups. An instance exists only
 * when all three children were found.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogBuyPhoneNumberBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buyNumberCloseButton;

  @NonNull
  public final Button buyNumberContinueButton;

  @NonNull
  public final Spinner buyNumberCountrySpinner;

  private DialogBuyPhoneNumberBinding(@NonNull FrameLayout rootView,
      @NonNull Button buyNumberCloseButton, @NonNull Button buyNumberContinueButton,
      @NonNull Spinner buyNumberCountrySpinner) {
    this.rootView = rootView;
    this.buyNumberCloseButton = buyNumberCloseButton;
    this.buyNumberContinueButton = buyNumberContinueButton;
    this.buyNumberCountrySpinner = buyNumberCountrySpinner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root is detached and has no parent-derived layout params.
   */
  @NonNull
  public static DialogBuyPhoneNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBuyPhoneNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only to compute layout params; the add below is done by hand and requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_buy_phone_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBuyPhoneNumberBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so the error can name it.
    int id;
    // Children are checked in the order close, continue, spinner; if the spinner and the continue
    // button are both missing, the error reports buyNumberContinueButton.
    missingId: {
      id = R.id.buyNumberCloseButton;
      Button buyNumberCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (buyNumberCloseButton == null) {
        break missingId;
      }

      id = R.id.buyNumberContinueButton;
      Button buyNumberContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (buyNumberContinueButton == null) {
        break missingId;
      }

      id = R.id.buyNumberCountrySpinner;
      Spinner buyNumberCountrySpinner = ViewBindings.findChildViewById(rootView, id);
      if (buyNumberCountrySpinner == null) {
        break missingId;
      }

      // The root must be a FrameLayout; otherwise this cast throws ClassCastException once every
      // child has been found.
      return new DialogBuyPhoneNumberBinding((FrameLayout) rootView, buyNumberCloseButton,
          buyNumberContinueButton, buyNumberCountrySpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
