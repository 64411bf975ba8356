/*
 * Holds typed references to the circle_card_item layout: an avatar ImageView, a dots row, texts
 * for last message time, name, placeholder and subtitle, and the root LinearLayout. Views come
 * from either inflate method or from an existing view passed to bind, which searches for six
 * children and fails on the first one that is absent. circleCardRoot is never searched for; bind
 * uses the root itself, so circleCardRoot and getRoot() return the same object.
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

public final class CircleCardItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView circleCardAvatar;

  @NonNull
  public final LinearLayout circleCardDotsRow;

  @NonNull
  public final TextView circleCardLastMessageTime;

  @NonNull
  public final TextView circleCardName;

  @NonNull
  public final TextView circleCardPlaceholder;

  /**
   * Same object as rootView, so changes made through either reference act on one view.
   */
  @NonNull
  public final LinearLayout circleCardRoot;

  @NonNull
  public final TextView circleCardSubtitle;

  private CircleCardItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView circleCardAvatar, @NonNull LinearLayout circleCardDotsRow,
      @NonNull TextView circleCardLastMessageTime, @NonNull TextView circleCardName,
      @NonNull TextView circleCardPlaceholder, @NonNull LinearLayout circleCardRoot,
      @NonNull TextView circleCardSubtitle) {
    this.rootView = rootView;
    this.circleCardAvatar = circleCardAvatar;
    this.circleCardDotsRow = circleCardDotsRow;
    this.circleCardLastMessageTime = circleCardLastMessageTime;
    this.circleCardName = circleCardName;
    this.circleCardPlaceholder = circleCardPlaceholder;
    this.circleCardRoot = circleCardRoot;
    this.circleCardSubtitle = circleCardSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent and no attach, the root comes back detached and without parent-derived layout
   * params.
   */
  @NonNull
  public static CircleCardItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CircleCardItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach false lets parent shape the root's layout params; the
    // add then happens only when asked, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.circle_card_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CircleCardItemBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so the error can name it.
    int id;
    // Lookups follow field order: if the name and the subtitle are both absent, id is still
    // R.id.circleCardName when the block breaks, so only the name is reported.
    missingId: {
      id = R.id.circleCardAvatar;
      ImageView circleCardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (circleCardAvatar == null) {
        break missingId;
      }

      id = R.id.circleCardDotsRow;
      LinearLayout circleCardDotsRow = ViewBindings.findChildViewById(rootView, id);
      if (circleCardDotsRow == null) {
        break missingId;
      }

      id = R.id.circleCardLastMessageTime;
      TextView circleCardLastMessageTime = ViewBindings.findChildViewById(rootView, id);
      if (circleCardLastMessageTime == null) {
        break missingId;
      }

      id = R.id.circleCardName;
      TextView circleCardName = ViewBindings.findChildViewById(rootView, id);
      if (circleCardName == null) {
        break missingId;
      }

      id = R.id.circleCardPlaceholder;
      TextView circleCardPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (circleCardPlaceholder == null) {
        break missingId;
      }

      // This cast runs before the subtitle lookup, so a root that is not a LinearLayout throws
      // ClassCastException even when circleCardSubtitle is also missing.
      LinearLayout circleCardRoot = (LinearLayout) rootView;

      id = R.id.circleCardSubtitle;
      TextView circleCardSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (circleCardSubtitle == null) {
        break missingId;
      }

      // The first and sixth constructor arguments are the same root view, cast the same way.
      return new CircleCardItemBinding((LinearLayout) rootView, circleCardAvatar,
          circleCardDotsRow, circleCardLastMessageTime, circleCardName, circleCardPlaceholder,
          circleCardRoot, circleCardSubtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
