/*
 * Binds the location-access dialog layout, which has a close button, a contacts container and an
 * empty-state text, to final fields. inflate inflates the tree unattached and passes the root to
 * bind. bind checks the three ids in order and either builds the binding or throws, naming the
 * first id it could not find.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogLocationAccessBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button locationAccessCloseButton;

  @NonNull
  public final LinearLayout locationAccessContactsList;

  @NonNull
  public final TextView locationAccessEmptyText;

  private DialogLocationAccessBinding(@NonNull FrameLayout rootView,
      @NonNull Button locationAccessCloseButton,
      @NonNull LinearLayout locationAccessContactsList,
      @NonNull TextView locationAccessEmptyText) {
    this.rootView = rootView;
    this.locationAccessCloseButton = locationAccessCloseButton;
    this.locationAccessContactsList = locationAccessContactsList;
    this.locationAccessEmptyText = locationAccessEmptyText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLocationAccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater's own attach flag stays false so that the returned view is the layout root.
   * Attaching happens manually afterwards, and that step requires a non-null parent.
   */
  @NonNull
  public static DialogLocationAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_location_access, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLocationAccessBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With three lookups, a failure names the first missing id in the order close button, contacts
    // list, empty text. If the list and the text are both absent, only the list is reported.
    missingId: {
      id = R.id.locationAccessCloseButton;
      Button locationAccessCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (locationAccessCloseButton == null) {
        break missingId;
      }

      id = R.id.locationAccessContactsList;
      LinearLayout locationAccessContactsList = ViewBindings.findChildViewById(rootView, id);
      if (locationAccessContactsList == null) {
        break missingId;
      }

      id = R.id.locationAccessEmptyText;
      TextView locationAccessEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (locationAccessEmptyText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout.
      return new DialogLocationAccessBinding((FrameLayout) rootView, locationAccessCloseButton,
          locationAccessContactsList, locationAccessEmptyText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
