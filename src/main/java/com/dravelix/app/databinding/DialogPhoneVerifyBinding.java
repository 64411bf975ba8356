/*
 * Holds typed references to the seven child views of the dialog_phone_verify layout, whose root is
 * a LinearLayout: a title, a message, an input field, an error text and three buttons. Both
 * inflate overloads end in bind. bind looks up each child by id, throws on the first one that is
 * absent, and otherwise hands all seven to the private constructor. The references are final, so a
 * bound instance always points at the same views, and getRoot returns the view that holds them.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPhoneVerifyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button phoneVerifyCancel;

  @NonNull
  public final TextView phoneVerifyError;

  @NonNull
  public final EditText phoneVerifyInput;

  @NonNull
  public final TextView phoneVerifyMessage;

  @NonNull
  public final Button phoneVerifyPrimary;

  @NonNull
  public final Button phoneVerifySecondary;

  @NonNull
  public final TextView phoneVerifyTitle;

  /**
   * Private, so instances come only from bind after every lookup has succeeded, which keeps each
   * public field non-null.
   */
  private DialogPhoneVerifyBinding(@NonNull LinearLayout rootView,
      @NonNull Button phoneVerifyCancel, @NonNull TextView phoneVerifyError,
      @NonNull EditText phoneVerifyInput, @NonNull TextView phoneVerifyMessage,
      @NonNull Button phoneVerifyPrimary, @NonNull Button phoneVerifySecondary,
      @NonNull TextView phoneVerifyTitle) {
    this.rootView = rootView;
    this.phoneVerifyCancel = phoneVerifyCancel;
    this.phoneVerifyError = phoneVerifyError;
    this.phoneVerifyInput = phoneVerifyInput;
    this.phoneVerifyMessage = phoneVerifyMessage;
    this.phoneVerifyPrimary = phoneVerifyPrimary;
    this.phoneVerifySecondary = phoneVerifySecondary;
    this.phoneVerifyTitle = phoneVerifyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhoneVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes from the XML are not turned into layout
    // params, so the root gets default params when it is later added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhoneVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater never attaches, while the parent still lets the root's
    // layout attributes be resolved; attaching is done below, and with attachToParent true a null
    // parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_phone_verify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhoneVerifyBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so a break leaves id on the first view that was
    // not found and skips the lookups after it.
    missingId: {
      id = R.id.phoneVerifyCancel;
      Button phoneVerifyCancel = ViewBindings.findChildViewById(rootView, id);
      if (phoneVerifyCancel == null) {
        break missingId;
      }

      id = R.id.phoneVerifyError;
      TextView phoneVerifyError = ViewBindings.findChildViewById(rootView, id);
      if (phoneVerifyError == null) {
        break missingId;
      }

      id = R.id.phoneVerifyInput;
      EditText phoneVerifyInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneVerifyInput == null) {
        break missingId;
      }

      id = R.id.phoneVerifyMessage;
      TextView phoneVerifyMessage = ViewBindings.findChildViewById(rootView, id);
      if (phoneVerifyMessage == null) {
        break missingId;
      }

      id = R.id.phoneVerifyPrimary;
      Button phoneVerifyPrimary = ViewBindings.findChildViewById(rootView, id);
      if (phoneVerifyPrimary == null) {
        break missingId;
      }

      id = R.id.phoneVerifySecondary;
      Button phoneVerifySecondary = ViewBindings.findChildViewById(rootView, id);
      if (phoneVerifySecondary == null) {
        break missingId;
      }

      id = R.id.phoneVerifyTitle;
      TextView phoneVerifyTitle = ViewBindings.findChildViewById(rootView, id);
      if (phoneVerifyTitle == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type throws ClassCastException
      // here even when all seven children exist.
      return new DialogPhoneVerifyBinding((LinearLayout) rootView, phoneVerifyCancel,
          phoneVerifyError, phoneVerifyInput, phoneVerifyMessage, phoneVerifyPrimary,
          phoneVerifySecondary, phoneVerifyTitle);
    }
    // getResourceName returns the package:type/entry form, so a missing title yields "Missing
    // required view with ID: com.dravelix.app:id/phoneVerifyTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
