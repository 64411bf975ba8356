/*
 * Gives typed access to the two required views of the dialog_pstn_call_details layout under a
 * FrameLayout root: a close button and a LinearLayout container. inflate delegates to bind, which
 * either finds both children or throws naming the first missing one. The references are final once
 * built.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPstnCallDetailsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button pstnDetailsCloseButton;

  @NonNull
  public final LinearLayout pstnDetailsContainer;

  private DialogPstnCallDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull Button pstnDetailsCloseButton, @NonNull LinearLayout pstnDetailsContainer) {
    this.rootView = rootView;
    this.pstnDetailsCloseButton = pstnDetailsCloseButton;
    this.pstnDetailsContainer = pstnDetailsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPstnCallDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPstnCallDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps bind working on the inflated root, and attachment is then done
    // explicitly; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_pstn_call_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPstnCallDetailsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that, after a break, it identifies the missing view; if the
    // close button is absent, the container is not looked up.
    missingId: {
      id = R.id.pstnDetailsCloseButton;
      Button pstnDetailsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (pstnDetailsCloseButton == null) {
        break missingId;
      }

      id = R.id.pstnDetailsContainer;
      LinearLayout pstnDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (pstnDetailsContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout, even when both children exist.
      return new DialogPstnCallDetailsBinding((FrameLayout) rootView, pstnDetailsCloseButton,
          pstnDetailsContainer);
    }
    // getResourceName yields the package:type/entry form, for example
    // com.dravelix.app:id/pstnDetailsContainer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
