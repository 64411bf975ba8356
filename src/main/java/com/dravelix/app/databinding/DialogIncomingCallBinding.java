/*
 * Binds the views of the dialog_incoming_call layout, whose root is a LinearLayout, to typed
 * fields so callers reach its nine child views without their own lookups. Either inflate overload
 * builds the view tree and passes it to bind. bind looks up every required id below the root and
 * either returns a binding holding all of them or throws. The fields are final and set once in the
 * private constructor, so a binding always refers to the one view tree it was built from.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogIncomingCallBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton incomingCallAcceptButton;

  @NonNull
  public final ImageButton incomingCallCancelButton;

  @NonNull
  public final ImageView incomingCallDialogAvatar;

  @NonNull
  public final ImageView incomingCallDialogLanguageFlag;

  @NonNull
  public final TextView incomingCallDialogLanguageName;

  @NonNull
  public final LinearLayout incomingCallDialogLanguageRow;

  @NonNull
  public final TextView incomingCallDialogName;

  @NonNull
  public final TextView incomingCallDialogSourceBadge;

  @NonNull
  public final TextView incomingCallDialogTitle;

  private DialogIncomingCallBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton incomingCallAcceptButton, @NonNull ImageButton incomingCallCancelButton,
      @NonNull ImageView incomingCallDialogAvatar, @NonNull ImageView incomingCallDialogLanguageFlag,
      @NonNull TextView incomingCallDialogLanguageName,
      @NonNull LinearLayout incomingCallDialogLanguageRow, @NonNull TextView incomingCallDialogName,
      @NonNull TextView incomingCallDialogSourceBadge, @NonNull TextView incomingCallDialogTitle) {
    this.rootView = rootView;
    this.incomingCallAcceptButton = incomingCallAcceptButton;
    this.incomingCallCancelButton = incomingCallCancelButton;
    this.incomingCallDialogAvatar = incomingCallDialogAvatar;
    this.incomingCallDialogLanguageFlag = incomingCallDialogLanguageFlag;
    this.incomingCallDialogLanguageName = incomingCallDialogLanguageName;
    this.incomingCallDialogLanguageRow = incomingCallDialogLanguageRow;
    this.incomingCallDialogName = incomingCallDialogName;
    this.incomingCallDialogSourceBadge = incomingCallDialogSourceBadge;
    this.incomingCallDialogTitle = incomingCallDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a parent and the caller
   * must add getRoot() to a view tree itself.
   */
  @NonNull
  public static DialogIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, because true would make LayoutInflater return the
    // parent instead of the layout's root; the parent is still passed so the root's layout params
    // are built to match it.
    View root = inflater.inflate(R.layout.dialog_incoming_call, parent, false);
    // Attaching by hand keeps the binding rooted at the inflated view; a true flag with a null
    // parent fails on the next line with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogIncomingCallBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup uses ViewBindings.findChildViewById, which searches below the root, and the
    // checks run in the order written; if the avatar and the title were both absent, id would hold
    // R.id.incomingCallDialogAvatar at the break, so only that one is reported.
    missingId: {
      id = R.id.incomingCallAcceptButton;
      ImageButton incomingCallAcceptButton = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallAcceptButton == null) {
        break missingId;
      }

      id = R.id.incomingCallCancelButton;
      ImageButton incomingCallCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallCancelButton == null) {
        break missingId;
      }

      id = R.id.incomingCallDialogAvatar;
      ImageView incomingCallDialogAvatar = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallDialogAvatar == null) {
        break missingId;
      }

      id = R.id.incomingCallDialogLanguageFlag;
      ImageView incomingCallDialogLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallDialogLanguageFlag == null) {
        break missingId;
      }

      id = R.id.incomingCallDialogLanguageName;
      TextView incomingCallDialogLanguageName = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallDialogLanguageName == null) {
        break missingId;
      }

      id = R.id.incomingCallDialogLanguageRow;
      LinearLayout incomingCallDialogLanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallDialogLanguageRow == null) {
        break missingId;
      }

      id = R.id.incomingCallDialogName;
      TextView incomingCallDialogName = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallDialogName == null) {
        break missingId;
      }

      id = R.id.incomingCallDialogSourceBadge;
      TextView incomingCallDialogSourceBadge = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallDialogSourceBadge == null) {
        break missingId;
      }

      id = R.id.incomingCallDialogTitle;
      TextView incomingCallDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallDialogTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; the cast requires the layout's root to be a
      // LinearLayout and throws ClassCastException for any other root type.
      return new DialogIncomingCallBinding((LinearLayout) rootView, incomingCallAcceptButton,
          incomingCallCancelButton, incomingCallDialogAvatar, incomingCallDialogLanguageFlag,
          incomingCallDialogLanguageName, incomingCallDialogLanguageRow, incomingCallDialogName,
          incomingCallDialogSourceBadge, incomingCallDialogTitle);
    }
    // Turns the numeric id into its resource name, e.g.
    // "com.dravelix.app:id/incomingCallDialogTitle", so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a mismatch between layout and binding at bind time instead of leaving a null field
    // to fail later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
