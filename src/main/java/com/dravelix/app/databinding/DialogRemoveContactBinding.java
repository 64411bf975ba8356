/*
 * Binds the cancel and confirm buttons of the dialog_remove_contact layout, whose root is a
 * LinearLayout. Both inflate overloads pass through bind, which requires both buttons and throws
 * naming the first one missing. The two references are final once the instance is built.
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

public final class DialogRemoveContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button removeContactCancelButton;

  @NonNull
  public final Button removeContactConfirmButton;

  /**
   * Private, so both buttons are guaranteed non-null because bind checks them before calling it.
   */
  private DialogRemoveContactBinding(@NonNull LinearLayout rootView,
      @NonNull Button removeContactCancelButton, @NonNull Button removeContactConfirmButton) {
    this.rootView = rootView;
    this.removeContactCancelButton = removeContactCancelButton;
    this.removeContactConfirmButton = removeContactConfirmButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRemoveContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRemoveContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attaching is done below, so bind receives the inflated root,
    // and a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_remove_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRemoveContactBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup; if the cancel button is missing, the break leaves its id
    // and the confirm button is never looked up.
    missingId: {
      id = R.id.removeContactCancelButton;
      Button removeContactCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (removeContactCancelButton == null) {
        break missingId;
      }

      id = R.id.removeContactConfirmButton;
      Button removeContactConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (removeContactConfirmButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, even when both buttons are
      // present.
      return new DialogRemoveContactBinding((LinearLayout) rootView, removeContactCancelButton,
          removeContactConfirmButton);
    }
    // Reports the missing view by full resource name, for example
    // com.dravelix.app:id/removeContactConfirmButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
