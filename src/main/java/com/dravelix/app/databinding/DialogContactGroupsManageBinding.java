/*
 * Binds the manage-groups dialog layout, exposing its add and close buttons and a LinearLayout
 * used as the groups list as non-null fields. Inflating goes through bind like every other path.
 * bind either returns a complete binding or throws a NullPointerException naming the first of the
 * three IDs it could not find.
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

public final class DialogContactGroupsManageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button manageGroupsAddButton;

  @NonNull
  public final Button manageGroupsCloseButton;

  @NonNull
  public final LinearLayout manageGroupsList;

  private DialogContactGroupsManageBinding(@NonNull FrameLayout rootView,
      @NonNull Button manageGroupsAddButton, @NonNull Button manageGroupsCloseButton,
      @NonNull LinearLayout manageGroupsList) {
    this.rootView = rootView;
    this.manageGroupsAddButton = manageGroupsAddButton;
    this.manageGroupsCloseButton = manageGroupsCloseButton;
    this.manageGroupsList = manageGroupsList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactGroupsManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactGroupsManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the dialog's root comes back, not the parent; the parent, if any,
    // only lends layout parameters.
    View root = inflater.inflate(R.layout.dialog_contact_groups_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactGroupsManageBinding bind(@NonNull View rootView) {
    int id;
    // Each of the three lookups either continues or breaks out with id set to the view just
    // sought, so the throw below knows which ID failed.
    missingId: {
      id = R.id.manageGroupsAddButton;
      Button manageGroupsAddButton = ViewBindings.findChildViewById(rootView, id);
      if (manageGroupsAddButton == null) {
        break missingId;
      }

      id = R.id.manageGroupsCloseButton;
      Button manageGroupsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (manageGroupsCloseButton == null) {
        break missingId;
      }

      id = R.id.manageGroupsList;
      LinearLayout manageGroupsList = ViewBindings.findChildViewById(rootView, id);
      if (manageGroupsList == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, the type that getRoot promises to return.
      return new DialogContactGroupsManageBinding((FrameLayout) rootView, manageGroupsAddButton,
          manageGroupsCloseButton, manageGroupsList);
    }
    // getResourceName converts the integer ID into its readable resource name; for example, a
    // missing list gives a name ending in id/manageGroupsList.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
