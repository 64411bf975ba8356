/*
 * Binds the phone contacts dialog layout to final typed fields: a FrameLayout root holding a close
 * button, a text view, a list container and a search input. Both inflate overloads finish in bind,
 * which resolves the four children by id in a fixed order. bind throws on the first child it
 * cannot find, so callers never see a partly filled binding.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPhoneContactsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button phoneContactsCloseButton;

  @NonNull
  public final TextView phoneContactsEmptyText;

  @NonNull
  public final LinearLayout phoneContactsList;

  @NonNull
  public final EditText phoneContactsSearchInput;

  /**
   * Private; bind is the only caller, after all four lookups have returned non-null views.
   */
  private DialogPhoneContactsBinding(@NonNull FrameLayout rootView,
      @NonNull Button phoneContactsCloseButton, @NonNull TextView phoneContactsEmptyText,
      @NonNull LinearLayout phoneContactsList, @NonNull EditText phoneContactsSearchInput) {
    this.rootView = rootView;
    this.phoneContactsCloseButton = phoneContactsCloseButton;
    this.phoneContactsEmptyText = phoneContactsEmptyText;
    this.phoneContactsList = phoneContactsList;
    this.phoneContactsSearchInput = phoneContactsSearchInput;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhoneContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent set to false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhoneContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; adding to parent happens below, and a null
    // parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.dialog_phone_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhoneContactsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its resource name.
    int id;
    // id is updated before each lookup, so on break it identifies the absent child. For example, a
    // layout lacking only phoneContactsList fails with that view's resource name, and
    // phoneContactsSearchInput is never looked up.
    missingId: {
      id = R.id.phoneContactsCloseButton;
      Button phoneContactsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactsCloseButton == null) {
        break missingId;
      }

      id = R.id.phoneContactsEmptyText;
      TextView phoneContactsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactsEmptyText == null) {
        break missingId;
      }

      id = R.id.phoneContactsList;
      LinearLayout phoneContactsList = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactsList == null) {
        break missingId;
      }

      id = R.id.phoneContactsSearchInput;
      EditText phoneContactsSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneContactsSearchInput == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed, or ClassCastException is thrown.
      return new DialogPhoneContactsBinding((FrameLayout) rootView, phoneContactsCloseButton,
          phoneContactsEmptyText, phoneContactsList, phoneContactsSearchInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
