/*
 * Exposes the six child views of the dialog_top_up_balance layout as typed final fields: an amount
 * input, three text views, and close and confirm buttons. inflate builds the view tree and calls
 * bind, which looks up each id under the root and throws, naming the first one it cannot find.
 * Only a full set reaches the private constructor. The binding only holds references; reading the
 * amount or filling the texts is left to the caller.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogTopUpBalanceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText topUpAmountInput;

  @NonNull
  public final TextView topUpBalanceText;

  @NonNull
  public final Button topUpCloseButton;

  @NonNull
  public final Button topUpConfirmButton;

  @NonNull
  public final TextView topUpErrorText;

  @NonNull
  public final TextView topUpHintText;

  /**
   * Private and called only by bind, so every field is set from a lookup already checked against
   * null.
   */
  private DialogTopUpBalanceBinding(@NonNull FrameLayout rootView,
      @NonNull EditText topUpAmountInput, @NonNull TextView topUpBalanceText,
      @NonNull Button topUpCloseButton, @NonNull Button topUpConfirmButton,
      @NonNull TextView topUpErrorText, @NonNull TextView topUpHintText) {
    this.rootView = rootView;
    this.topUpAmountInput = topUpAmountInput;
    this.topUpBalanceText = topUpBalanceText;
    this.topUpCloseButton = topUpCloseButton;
    this.topUpConfirmButton = topUpConfirmButton;
    this.topUpErrorText = topUpErrorText;
    this.topUpHintText = topUpHintText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTopUpBalanceBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the view detached and without parent layout params; callers add getRoot to a
    // container themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTopUpBalanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; whether the view is attached is decided by
    // attachToParent below.
    View root = inflater.inflate(R.layout.dialog_top_up_balance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTopUpBalanceBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id left in "id" for the error message.
    int id;
    // Checks run in the alphabetical order of the id names, so if topUpErrorText and topUpHintText
    // are both missing, the error names topUpErrorText.
    missingId: {
      id = R.id.topUpAmountInput;
      EditText topUpAmountInput = ViewBindings.findChildViewById(rootView, id);
      if (topUpAmountInput == null) {
        break missingId;
      }

      id = R.id.topUpBalanceText;
      TextView topUpBalanceText = ViewBindings.findChildViewById(rootView, id);
      if (topUpBalanceText == null) {
        break missingId;
      }

      id = R.id.topUpCloseButton;
      Button topUpCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (topUpCloseButton == null) {
        break missingId;
      }

      id = R.id.topUpConfirmButton;
      Button topUpConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (topUpConfirmButton == null) {
        break missingId;
      }

      id = R.id.topUpErrorText;
      TextView topUpErrorText = ViewBindings.findChildViewById(rootView, id);
      if (topUpErrorText == null) {
        break missingId;
      }

      id = R.id.topUpHintText;
      TextView topUpHintText = ViewBindings.findChildViewById(rootView, id);
      if (topUpHintText == null) {
        break missingId;
      }

      // The cast needs the layout root to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new DialogTopUpBalanceBinding((FrameLayout) rootView, topUpAmountInput,
          topUpBalanceText, topUpCloseButton, topUpConfirmButton, topUpErrorText, topUpHintText);
    }
    // id still holds the value from the failed lookup, since each lookup sets it first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
