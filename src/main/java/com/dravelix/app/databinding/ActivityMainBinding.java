/*
 * Gives typed access to the views of the activity_main layout, whose root is a ConstraintLayout.
 * inflate builds the layout and passes the root to bind. bind finds five required children by id
 * in a fixed order and throws a NullPointerException naming the first one missing.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout detailContainer;

  @NonNull
  public final TextView detailPlaceholder;

  @NonNull
  public final FrameLayout fragmentContainer;

  /**
   * Typed as plain View, so bind accepts a widget of any class under this id.
   */
  @NonNull
  public final View paneDivider;

  @NonNull
  public final LinearLayout paneRow;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout detailContainer, @NonNull TextView detailPlaceholder,
      @NonNull FrameLayout fragmentContainer, @NonNull View paneDivider,
      @NonNull LinearLayout paneRow) {
    this.rootView = rootView;
    this.detailContainer = detailContainer;
    this.detailPlaceholder = detailPlaceholder;
    this.fragmentContainer = fragmentContainer;
    this.paneDivider = paneDivider;
    this.paneRow = paneRow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root afterwards when asked; a true attachToParent
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out with id still holding that view's id, which the code after the
    // block turns into the error message.
    missingId: {
      id = R.id.detailContainer;
      FrameLayout detailContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailContainer == null) {
        break missingId;
      }

      id = R.id.detailPlaceholder;
      TextView detailPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (detailPlaceholder == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.paneDivider;
      View paneDivider = ViewBindings.findChildViewById(rootView, id);
      if (paneDivider == null) {
        break missingId;
      }

      id = R.id.paneRow;
      LinearLayout paneRow = ViewBindings.findChildViewById(rootView, id);
      if (paneRow == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the cast fails with ClassCastException if
      // the root is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, detailContainer,
          detailPlaceholder, fragmentContainer, paneDivider, paneRow);
    }
    // The resource name, not the raw integer, goes into the message so the missing view can be
    // identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
