/*
 * Binds the invite-share dialog layout, which has seven required children, to final fields on an
 * immutable object. Both inflate overloads inflate without attaching, optionally add the root to a
 * parent, and then delegate to bind. bind checks each id in a fixed order and throws at the first
 * missing one, so a returned binding always holds non-null views.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Each public field refers to the view in the inflated tree with the id of the same name.
 */
public final class DialogInviteShareBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button inviteShareCloseButton;

  @NonNull
  public final EditText inviteShareMessageInput;

  @NonNull
  public final ProgressBar inviteShareProgress;

  @NonNull
  public final Button inviteShareSendButton;

  @NonNull
  public final TextView inviteShareStatusText;

  @NonNull
  public final TextView inviteShareSubtitle;

  @NonNull
  public final TextView inviteShareTitle;

  private DialogInviteShareBinding(@NonNull FrameLayout rootView,
      @NonNull Button inviteShareCloseButton, @NonNull EditText inviteShareMessageInput,
      @NonNull ProgressBar inviteShareProgress, @NonNull Button inviteShareSendButton,
      @NonNull TextView inviteShareStatusText, @NonNull TextView inviteShareSubtitle,
      @NonNull TextView inviteShareTitle) {
    this.rootView = rootView;
    this.inviteShareCloseButton = inviteShareCloseButton;
    this.inviteShareMessageInput = inviteShareMessageInput;
    this.inviteShareProgress = inviteShareProgress;
    this.inviteShareSendButton = inviteShareSendButton;
    this.inviteShareStatusText = inviteShareStatusText;
    this.inviteShareSubtitle = inviteShareSubtitle;
    this.inviteShareTitle = inviteShareTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInviteShareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated unattached so that bind receives the layout root rather than parent. When
   * attachToParent is true, parent must be non-null for the addView call.
   */
  @NonNull
  public static DialogInviteShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_invite_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInviteShareBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup leaves the block with id set to the missing view's id. A full pass returns
    // the binding and never reaches the throw below.
    missingId: {
      id = R.id.inviteShareCloseButton;
      Button inviteShareCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteShareCloseButton == null) {
        break missingId;
      }

      id = R.id.inviteShareMessageInput;
      EditText inviteShareMessageInput = ViewBindings.findChildViewById(rootView, id);
      if (inviteShareMessageInput == null) {
        break missingId;
      }

      id = R.id.inviteShareProgress;
      ProgressBar inviteShareProgress = ViewBindings.findChildViewById(rootView, id);
      if (inviteShareProgress == null) {
        break missingId;
      }

      id = R.id.inviteShareSendButton;
      Button inviteShareSendButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteShareSendButton == null) {
        break missingId;
      }

      id = R.id.inviteShareStatusText;
      TextView inviteShareStatusText = ViewBindings.findChildViewById(rootView, id);
      if (inviteShareStatusText == null) {
        break missingId;
      }

      id = R.id.inviteShareSubtitle;
      TextView inviteShareSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (inviteShareSubtitle == null) {
        break missingId;
      }

      id = R.id.inviteShareTitle;
      TextView inviteShareTitle = ViewBindings.findChildViewById(rootView, id);
      if (inviteShareTitle == null) {
        break missingId;
      }

      // rootView must be a FrameLayout; any other type makes this cast throw ClassCastException.
      return new DialogInviteShareBinding((FrameLayout) rootView, inviteShareCloseButton,
          inviteShareMessageInput, inviteShareProgress, inviteShareSendButton, inviteShareStatusText,
          inviteShareSubtitle, inviteShareTitle);
    }
    // For example, a layout without inviteShareSendButton passes the first three checks, fails the
    // fourth, and produces "Missing required view with ID:
    // com.dravelix.app:id/inviteShareSendButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
