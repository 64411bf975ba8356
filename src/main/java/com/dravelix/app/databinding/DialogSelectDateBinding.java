/*
 * Binds the dialog_select_date layout into one object that holds its FrameLayout root and five
 * child views: three Buttons, a LinearLayout and a TextView. Both inflate methods end in bind, and
 * a caller that already has the inflated root can call bind directly. bind resolves every id
 * before it builds the object, so a returned instance never holds a null view.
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

public final class DialogSelectDateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button selectDateCloseButton;

  @NonNull
  public final Button selectDateDownButton;

  @NonNull
  public final LinearLayout selectDateList;

  @NonNull
  public final TextView selectDateSubtitle;

  @NonNull
  public final Button selectDateUpButton;

  private DialogSelectDateBinding(@NonNull FrameLayout rootView,
      @NonNull Button selectDateCloseButton, @NonNull Button selectDateDownButton,
      @NonNull LinearLayout selectDateList, @NonNull TextView selectDateSubtitle,
      @NonNull Button selectDateUpButton) {
    this.rootView = rootView;
    this.selectDateCloseButton = selectDateCloseButton;
    this.selectDateDownButton = selectDateDownButton;
    this.selectDateList = selectDateList;
    this.selectDateSubtitle = selectDateSubtitle;
    this.selectDateUpButton = selectDateUpButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectDateBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached, and the inflater then ignores the layout params
    // declared on the root element.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always passes false and attaches the root by hand afterwards. With true, the inflater
    // would return the parent instead of the inflated root, and bind would then search under the
    // wrong view. Passing parent still gives the root layout params suited to that container. A
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_select_date, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectDateBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out to the exception below, and id still holds the id that was not
    // found.
    missingId: {
      id = R.id.selectDateCloseButton;
      Button selectDateCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (selectDateCloseButton == null) {
        break missingId;
      }

      id = R.id.selectDateDownButton;
      Button selectDateDownButton = ViewBindings.findChildViewById(rootView, id);
      if (selectDateDownButton == null) {
        break missingId;
      }

      id = R.id.selectDateList;
      LinearLayout selectDateList = ViewBindings.findChildViewById(rootView, id);
      if (selectDateList == null) {
        break missingId;
      }

      id = R.id.selectDateSubtitle;
      TextView selectDateSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (selectDateSubtitle == null) {
        break missingId;
      }

      id = R.id.selectDateUpButton;
      Button selectDateUpButton = ViewBindings.findChildViewById(rootView, id);
      if (selectDateUpButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new DialogSelectDateBinding((FrameLayout) rootView, selectDateCloseButton,
          selectDateDownButton, selectDateList, selectDateSubtitle, selectDateUpButton);
    }
    // This is reached only after a break. getResourceName returns the package:type/entry form, so
    // a missing up button ends the message with ":id/selectDateUpButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
