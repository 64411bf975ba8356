/*
 * Holds typed references to the dialog_confirm_logout layout: its root LinearLayout, a cancel
 * Button and a confirm Button. Both inflate methods end in bind, which can also wrap an existing
 * view and builds the holder only when both buttons are found.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogConfirmLogoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button logoutCancelButton;

  @NonNull
  public final Button logoutConfirmButton;

  private DialogConfirmLogoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button logoutCancelButton, @NonNull Button logoutConfirmButton) {
    this.rootView = rootView;
    this.logoutCancelButton = logoutCancelButton;
    this.logoutConfirmButton = logoutConfirmButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A detached inflate: with no parent there are no parent-derived layout params, and the caller
   * adds the root itself.
   */
  @NonNull
  public static DialogConfirmLogoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfirmLogoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here, so parent only supplies layout params; the add below needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_confirm_logout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConfirmLogoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so the error can name it.
    int id;
    // The cancel button is checked first, so if both buttons are missing the error names
    // logoutCancelButton.
    missingId: {
      id = R.id.logoutCancelButton;
      Button logoutCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutCancelButton == null) {
        break missingId;
      }

      id = R.id.logoutConfirmButton;
      Button logoutConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutConfirmButton == null) {
        break missingId;
      }

      // Because the cast comes last, a root that is not a LinearLayout throws ClassCastException
      // only after both buttons were found.
      return new DialogConfirmLogoutBinding((LinearLayout) rootView, logoutCancelButton,
          logoutConfirmButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
