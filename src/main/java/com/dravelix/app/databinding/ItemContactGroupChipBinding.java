/*
 * Wraps the item_contact_group_chip layout, where the single root view also serves as the chip
 * label. inflate builds the view and bind only casts it, with no child lookups.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravelix.app.R;

/**
 * View binding for {@code item_contact_group_chip.xml}, whose root is a {@link android.widget.TextView}.
 */
public final class ItemContactGroupChipBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView groupChipLabel;

  private ItemContactGroupChipBinding(@NonNull TextView rootView,
      @NonNull TextView groupChipLabel) {
    this.rootView = rootView;
    this.groupChipLabel = groupChipLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactGroupChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactGroupChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params. The view is attached by addView below when
    // asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_contact_group_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactGroupChipBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so this check is what stops a null root being stored in both
    // @NonNull fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView groupChipLabel = (TextView) rootView;

    // groupChipLabel and the root are one object.
    return new ItemContactGroupChipBinding((TextView) rootView, groupChipLabel);
  }
}
