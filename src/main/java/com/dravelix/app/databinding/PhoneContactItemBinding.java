/*
 * Holds the root LinearLayout of phone_contact_item along with its name text, number text and
 * selection checkbox. Either inflate overload builds the row and sends it to bind. bind finds the
 * three children by id in name, number, checkbox order, then either constructs the binding or
 * throws a NullPointerException naming the first missing one.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class PhoneContactItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView contactName;

  @NonNull
  public final TextView contactNumber;

  @NonNull
  public final CheckBox contactSelectCheckbox;

  private PhoneContactItemBinding(@NonNull LinearLayout rootView, @NonNull TextView contactName,
      @NonNull TextView contactNumber, @NonNull CheckBox contactSelectCheckbox) {
    this.rootView = rootView;
    this.contactName = contactName;
    this.contactNumber = contactNumber;
    this.contactSelectCheckbox = contactSelectCheckbox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhoneContactItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhoneContactItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the row itself. Attaching is done
    // separately, so bind never receives the parent.
    View root = inflater.inflate(R.layout.phone_contact_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhoneContactItemBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks to the throw with id still set. A row lacking only
    // contactSelectCheckbox passes the name and number checks and reports the checkbox id.
    missingId: {
      id = R.id.contactName;
      TextView contactName = ViewBindings.findChildViewById(rootView, id);
      if (contactName == null) {
        break missingId;
      }

      id = R.id.contactNumber;
      TextView contactNumber = ViewBindings.findChildViewById(rootView, id);
      if (contactNumber == null) {
        break missingId;
      }

      id = R.id.contactSelectCheckbox;
      CheckBox contactSelectCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (contactSelectCheckbox == null) {
        break missingId;
      }

      // Casting to LinearLayout fails with ClassCastException if bind is called on another view
      // type.
      return new PhoneContactItemBinding((LinearLayout) rootView, contactName, contactNumber,
          contactSelectCheckbox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
