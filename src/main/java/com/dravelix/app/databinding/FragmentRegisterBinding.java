/*
 * Finds the registration layout's four EditText inputs and its create-account button under a
 * LinearLayout root and keeps them in final fields. Both inflate overloads inflate the layout and
 * delegate to bind, which checks each ID in turn and throws naming the first one missing. An
 * instance therefore exists only when all five views are present.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/** Binding for the register screen (fragment_register layout). */
public final class FragmentRegisterBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to that class; any other root type fails
   * with ClassCastException after all lookups pass.
   */
  @NonNull private final LinearLayout rootView;

  /**
   * All five fields are non-null in any instance, since construction happens only after every
   * lookup in bind succeeds.
   */
  public final EditText confirmPasswordInput;
  public final Button createAccountButton;
  public final EditText displayNameInput;
  public final EditText emailInput;
  public final EditText passwordInput;

  private FragmentRegisterBinding(@NonNull LinearLayout rootView,
      EditText confirmPasswordInput, Button createAccountButton, EditText displayNameInput,
      EditText emailInput, EditText passwordInput) {
    this.rootView = rootView;
    this.confirmPasswordInput = confirmPasswordInput;
    this.createAccountButton = createAccountButton;
    this.displayNameInput = displayNameInput;
    this.emailInput = emailInput;
    this.passwordInput = passwordInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here; attaching happens below, so the inflated root,
    // not parent, is what reaches bind.
    View root = inflater.inflate(R.layout.fragment_register, parent, false);
    // parent must be non-null whenever attachToParent is true, and the view is added before bind
    // checks its IDs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegisterBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go in field-name order. If emailInput and passwordInput are both missing, id stops
    // at R.id.emailInput and only that name appears in the error.
    missingId: {
      id = R.id.confirmPasswordInput;
      EditText confirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordInput == null) break missingId;
      id = R.id.createAccountButton;
      Button createAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (createAccountButton == null) break missingId;
      id = R.id.displayNameInput;
      EditText displayNameInput = ViewBindings.findChildViewById(rootView, id);
      if (displayNameInput == null) break missingId;
      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) break missingId;
      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) break missingId;

      return new FragmentRegisterBinding((LinearLayout) rootView, confirmPasswordInput,
          createAccountButton, displayNameInput, emailInput, passwordInput);
    }
    // Reached only through a break, with id holding the ID that failed; the thrown message carries
    // its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
