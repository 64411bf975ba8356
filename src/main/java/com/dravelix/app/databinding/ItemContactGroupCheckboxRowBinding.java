/*
 * Wraps the item_contact_group_checkbox_row layout, whose root view is itself the checkbox, so no
 * child lookup is needed. inflate creates the view and hands it to bind, which only casts it.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravelix.app.R;

/**
 * View binding for {@code item_contact_group_checkbox_row.xml}, whose root is a {@link android.widget.CheckBox}.
 */
public final class ItemContactGroupCheckboxRowBinding implements ViewBinding {
  @NonNull
  private final CheckBox rootView;

  @NonNull
  public final CheckBox groupPickerRowCheckbox;

  private ItemContactGroupCheckboxRowBinding(@NonNull CheckBox rootView,
      @NonNull CheckBox groupPickerRowCheckbox) {
    this.rootView = rootView;
    this.groupPickerRowCheckbox = groupPickerRowCheckbox;
  }

  @Override
  @NonNull
  public CheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactGroupCheckboxRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactGroupCheckboxRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_contact_group_checkbox_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactGroupCheckboxRowBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so without this check a null root would be stored in both
    // @NonNull fields. A root that is not a CheckBox instead fails the cast below with
    // ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    CheckBox groupPickerRowCheckbox = (CheckBox) rootView;

    // rootView and groupPickerRowCheckbox end up as the same object, so getRoot() and the field
    // are interchangeable.
    return new ItemContactGroupCheckboxRowBinding((CheckBox) rootView, groupPickerRowCheckbox);
  }
}
