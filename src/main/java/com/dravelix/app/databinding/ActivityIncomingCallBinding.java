/*
 * Gives typed access to the views of the activity_incoming_call layout so callers reach them
 * without repeated lookups. inflate builds the layout and hands its root to bind. bind searches
 * for the required child views by id one after another. It either returns a binding holding all of
 * them or throws, naming the first id it could not find. The root ConstraintLayout is kept twice,
 * as the value of getRoot and as incomingCallRoot.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class ActivityIncomingCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton incomingCallAcceptButton;

  @NonNull
  public final ImageView incomingCallAvatar;

  @NonNull
  public final ImageButton incomingCallDeclineButton;

  @NonNull
  public final TextView incomingCallInviteEmail;

  @NonNull
  public final ImageView incomingCallLanguageFlag;

  @NonNull
  public final TextView incomingCallLanguageName;

  @NonNull
  public final LinearLayout incomingCallLanguageRow;

  @NonNull
  public final TextView incomingCallName;

  /**
   * Not searched by id in bind: it is the root view cast to ConstraintLayout, so it is the same
   * object getRoot returns.
   */
  @NonNull
  public final ConstraintLayout incomingCallRoot;

  @NonNull
  public final TextView incomingCallSourceBadge;

  @NonNull
  public final TextView incomingCallTitle;

  /**
   * Private, so instances only come from bind after every lookup has succeeded, which is what lets
   * every field be marked NonNull.
   */
  private ActivityIncomingCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton incomingCallAcceptButton, @NonNull ImageView incomingCallAvatar,
      @NonNull ImageButton incomingCallDeclineButton, @NonNull TextView incomingCallInviteEmail,
      @NonNull ImageView incomingCallLanguageFlag, @NonNull TextView incomingCallLanguageName,
      @NonNull LinearLayout incomingCallLanguageRow, @NonNull TextView incomingCallName,
      @NonNull ConstraintLayout incomingCallRoot, @NonNull TextView incomingCallSourceBadge,
      @NonNull TextView incomingCallTitle) {
    this.rootView = rootView;
    this.incomingCallAcceptButton = incomingCallAcceptButton;
    this.incomingCallAvatar = incomingCallAvatar;
    this.incomingCallDeclineButton = incomingCallDeclineButton;
    this.incomingCallInviteEmail = incomingCallInviteEmail;
    this.incomingCallLanguageFlag = incomingCallLanguageFlag;
    this.incomingCallLanguageName = incomingCallLanguageName;
    this.incomingCallLanguageRow = incomingCallLanguageRow;
    this.incomingCallName = incomingCallName;
    this.incomingCallRoot = incomingCallRoot;
    this.incomingCallSourceBadge = incomingCallSourceBadge;
    this.incomingCallTitle = incomingCallTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to build layout params for the root, so layout_
    // sizes on the root element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and attaches by hand afterwards; passing parent still lets the root
    // get layout params from it. A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncomingCallBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so a break out of this labeled block leaves id
    // naming the view that was not found. Lookups stop at the first miss, so only one missing id
    // is ever reported.
    missingId: {
      id = R.id.incomingCallAcceptButton;
      ImageButton incomingCallAcceptButton = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallAcceptButton == null) {
        break missingId;
      }

      id = R.id.incomingCallAvatar;
      ImageView incomingCallAvatar = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallAvatar == null) {
        break missingId;
      }

      id = R.id.incomingCallDeclineButton;
      ImageButton incomingCallDeclineButton = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallDeclineButton == null) {
        break missingId;
      }

      id = R.id.incomingCallInviteEmail;
      TextView incomingCallInviteEmail = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallInviteEmail == null) {
        break missingId;
      }

      id = R.id.incomingCallLanguageFlag;
      ImageView incomingCallLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallLanguageFlag == null) {
        break missingId;
      }

      id = R.id.incomingCallLanguageName;
      TextView incomingCallLanguageName = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallLanguageName == null) {
        break missingId;
      }

      id = R.id.incomingCallLanguageRow;
      LinearLayout incomingCallLanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallLanguageRow == null) {
        break missingId;
      }

      id = R.id.incomingCallName;
      TextView incomingCallName = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallName == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException, not the missing-view error, if the layout's
      // top element is some other type.
      ConstraintLayout incomingCallRoot = (ConstraintLayout) rootView;

      id = R.id.incomingCallSourceBadge;
      TextView incomingCallSourceBadge = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallSourceBadge == null) {
        break missingId;
      }

      id = R.id.incomingCallTitle;
      TextView incomingCallTitle = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallTitle == null) {
        break missingId;
      }

      // Reached only after all ten child lookups returned a view.
      return new ActivityIncomingCallBinding((ConstraintLayout) rootView, incomingCallAcceptButton,
          incomingCallAvatar, incomingCallDeclineButton, incomingCallInviteEmail,
          incomingCallLanguageFlag, incomingCallLanguageName, incomingCallLanguageRow,
          incomingCallName, incomingCallRoot, incomingCallSourceBadge, incomingCallTitle);
    }
    // getResourceName turns the numeric id into a readable resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
