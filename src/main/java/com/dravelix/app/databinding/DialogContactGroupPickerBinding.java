/*
 * Binds the contact group picker dialog layout, giving typed access to its title, its close and
 * save buttons, and a LinearLayout used as the group list. Both inflate methods end in bind, which
 * resolves the four child views by ID. It builds the binding only when all four are present;
 * otherwise it throws a NullPointerException naming the first missing ID.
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

public final class DialogContactGroupPickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button groupPickerCloseButton;

  @NonNull
  public final LinearLayout groupPickerList;

  @NonNull
  public final Button groupPickerSaveButton;

  @NonNull
  public final TextView groupPickerTitle;

  private DialogContactGroupPickerBinding(@NonNull FrameLayout rootView,
      @NonNull Button groupPickerCloseButton, @NonNull LinearLayout groupPickerList,
      @NonNull Button groupPickerSaveButton, @NonNull TextView groupPickerTitle) {
    this.rootView = rootView;
    this.groupPickerCloseButton = groupPickerCloseButton;
    this.groupPickerList = groupPickerList;
    this.groupPickerSaveButton = groupPickerSaveButton;
    this.groupPickerTitle = groupPickerTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactGroupPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactGroupPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the picker's own root; attaching,
    // when requested, happens in the next step and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_contact_group_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactGroupPickerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go close button, list, save button, title; a null at any step breaks out with id
    // naming that view, and later views are not looked up.
    missingId: {
      id = R.id.groupPickerCloseButton;
      Button groupPickerCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (groupPickerCloseButton == null) {
        break missingId;
      }

      id = R.id.groupPickerList;
      LinearLayout groupPickerList = ViewBindings.findChildViewById(rootView, id);
      if (groupPickerList == null) {
        break missingId;
      }

      id = R.id.groupPickerSaveButton;
      Button groupPickerSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (groupPickerSaveButton == null) {
        break missingId;
      }

      id = R.id.groupPickerTitle;
      TextView groupPickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupPickerTitle == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the root must be a FrameLayout for this cast
      // to work.
      return new DialogContactGroupPickerBinding((FrameLayout) rootView, groupPickerCloseButton,
          groupPickerList, groupPickerSaveButton, groupPickerTitle);
    }
    // Example: if the layout has no save button, the close button and list are found, the break
    // leaves id on R.id.groupPickerSaveButton, and the message ends in id/groupPickerSaveButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
