/*
 * Binds the dialog_insufficient_balance layout, rooted at a FrameLayout, to one text view and two
 * buttons held in final fields. inflate builds the view tree and hands it to bind. bind finds the
 * three children by id and builds the binding, or throws with the name of the first id it could
 * not find.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogInsufficientBalanceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView insufficientBalanceAmountText;

  @NonNull
  public final Button insufficientBalanceCloseButton;

  @NonNull
  public final Button insufficientBalanceTopUpButton;

  private DialogInsufficientBalanceBinding(@NonNull FrameLayout rootView,
      @NonNull TextView insufficientBalanceAmountText,
      @NonNull Button insufficientBalanceCloseButton,
      @NonNull Button insufficientBalanceTopUpButton) {
    this.rootView = rootView;
    this.insufficientBalanceAmountText = insufficientBalanceAmountText;
    this.insufficientBalanceCloseButton = insufficientBalanceCloseButton;
    this.insufficientBalanceTopUpButton = insufficientBalanceTopUpButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInsufficientBalanceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInsufficientBalanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches afterwards so the binding's root is always the inflated
    // FrameLayout and not the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_insufficient_balance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInsufficientBalanceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checks run amount text, close button, top-up button; with the close button missing, id is
    // R.id.insufficientBalanceCloseButton at the break and the top-up button is never looked up.
    missingId: {
      id = R.id.insufficientBalanceAmountText;
      TextView insufficientBalanceAmountText = ViewBindings.findChildViewById(rootView, id);
      if (insufficientBalanceAmountText == null) {
        break missingId;
      }

      id = R.id.insufficientBalanceCloseButton;
      Button insufficientBalanceCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (insufficientBalanceCloseButton == null) {
        break missingId;
      }

      id = R.id.insufficientBalanceTopUpButton;
      Button insufficientBalanceTopUpButton = ViewBindings.findChildViewById(rootView, id);
      if (insufficientBalanceTopUpButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout.
      return new DialogInsufficientBalanceBinding((FrameLayout) rootView,
          insufficientBalanceAmountText, insufficientBalanceCloseButton,
          insufficientBalanceTopUpButton);
    }
    // getResourceName gives the package-qualified name of the id, so the message names the view
    // instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
