/*
 * Binds the fragment_login layout's five child views, plus its LinearLayout root, into one
 * immutable object. inflate inflates without attaching, optionally adds the result to the parent
 * and passes it to bind. bind checks each id in turn and throws a NullPointerException naming the
 * first one absent.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final TextView forgotPasswordLink;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final Button registerLink;

  /**
   * Called only from bind once all five views are known to be non-null.
   */
  private FragmentLoginBinding(@NonNull LinearLayout rootView, @NonNull EditText emailInput,
      @NonNull TextView forgotPasswordLink, @NonNull Button loginButton,
      @NonNull EditText passwordInput, @NonNull Button registerLink) {
    this.rootView = rootView;
    this.emailInput = emailInput;
    this.forgotPasswordLink = forgotPasswordLink;
    this.loginButton = loginButton;
    this.passwordInput = passwordInput;
    this.registerLink = registerLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root that bind expects;
    // attaching, which needs a non-null parent, is done afterwards.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The label lets any failed lookup skip the constructor call and fall through to the throw,
    // with id still naming that lookup.
    missingId: {
      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.forgotPasswordLink;
      TextView forgotPasswordLink = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordLink == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.registerLink;
      Button registerLink = ViewBindings.findChildViewById(rootView, id);
      if (registerLink == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even though all
      // five views were found.
      return new FragmentLoginBinding((LinearLayout) rootView, emailInput, forgotPasswordLink,
          loginButton, passwordInput, registerLink);
    }
    // For example, if passwordInput is missing, the three earlier lookups succeed, id holds
    // R.id.passwordInput and the message ends with id/passwordInput; registerLink is never looked
    // up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
