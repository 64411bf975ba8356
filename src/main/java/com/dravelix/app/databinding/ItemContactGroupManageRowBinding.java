/*
 * Holds the root LinearLayout, the cover ImageView and two TextViews of the
 * item_contact_group_manage_row layout. Both inflate overloads build the tree and route it through
 * bind. bind resolves the three children by id in a fixed order and builds the instance only if
 * all are present; otherwise it throws, naming the missing id.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class ItemContactGroupManageRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView manageRowCover;

  @NonNull
  public final TextView manageRowName;

  @NonNull
  public final TextView manageRowPresetLabel;

  private ItemContactGroupManageRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView manageRowCover, @NonNull TextView manageRowName,
      @NonNull TextView manageRowPresetLabel) {
    this.rootView = rootView;
    this.manageRowCover = manageRowCover;
    this.manageRowName = manageRowName;
    this.manageRowPresetLabel = manageRowPresetLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactGroupManageRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactGroupManageRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot true the inflater would return parent rather than the new row, and bind
    // would search the wrong tree. Attachment is therefore left to addView, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_contact_group_manage_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactGroupManageRowBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out to the throw below with id still set to the failed lookup. For
    // example, a layout lacking manageRowPresetLabel yields a message naming that id after the
    // cover and name succeed.
    missingId: {
      id = R.id.manageRowCover;
      ImageView manageRowCover = ViewBindings.findChildViewById(rootView, id);
      if (manageRowCover == null) {
        break missingId;
      }

      id = R.id.manageRowName;
      TextView manageRowName = ViewBindings.findChildViewById(rootView, id);
      if (manageRowName == null) {
        break missingId;
      }

      id = R.id.manageRowPresetLabel;
      TextView manageRowPresetLabel = ViewBindings.findChildViewById(rootView, id);
      if (manageRowPresetLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is given a root that is not a LinearLayout.
      return new ItemContactGroupManageRowBinding((LinearLayout) rootView, manageRowCover,
          manageRowName, manageRowPresetLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
