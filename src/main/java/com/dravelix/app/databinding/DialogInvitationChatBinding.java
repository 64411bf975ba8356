/*
 * Binds the dialog_invitation_chat layout, rooted at a FrameLayout, to its six child views: two
 * buttons, a title, an EditText input, a ScrollView and a LinearLayout message list. Both inflate
 * overloads end in bind. bind resolves each id below the root in turn and either returns a binding
 * with every field set or throws a NullPointerException naming the first id not found.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogInvitationChatBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button invitationChatCloseButton;

  @NonNull
  public final EditText invitationChatInput;

  /**
   * Held as a LinearLayout so callers can add message views to it directly.
   */
  @NonNull
  public final LinearLayout invitationChatMessageList;

  @NonNull
  public final ScrollView invitationChatScrollView;

  @NonNull
  public final Button invitationChatSendButton;

  @NonNull
  public final TextView invitationChatTitle;

  /**
   * Private so every instance is built by bind after all six lookups have succeeded.
   */
  private DialogInvitationChatBinding(@NonNull FrameLayout rootView,
      @NonNull Button invitationChatCloseButton, @NonNull EditText invitationChatInput,
      @NonNull LinearLayout invitationChatMessageList,
      @NonNull ScrollView invitationChatScrollView, @NonNull Button invitationChatSendButton,
      @NonNull TextView invitationChatTitle) {
    this.rootView = rootView;
    this.invitationChatCloseButton = invitationChatCloseButton;
    this.invitationChatInput = invitationChatInput;
    this.invitationChatMessageList = invitationChatMessageList;
    this.invitationChatScrollView = invitationChatScrollView;
    this.invitationChatSendButton = invitationChatSendButton;
    this.invitationChatTitle = invitationChatTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInvitationChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the root stays detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInvitationChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses attachToRoot false so the inflated FrameLayout, not the parent, becomes the binding's
    // root; the parent still shapes its layout params.
    View root = inflater.inflate(R.layout.dialog_invitation_chat, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since this call dereferences it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInvitationChatBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checks go close button, input, message list, scroll view, send button, title; if both the
    // input and the title are absent, id is R.id.invitationChatInput when the block is left, and
    // the later views are never looked up.
    missingId: {
      id = R.id.invitationChatCloseButton;
      Button invitationChatCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (invitationChatCloseButton == null) {
        break missingId;
      }

      id = R.id.invitationChatInput;
      EditText invitationChatInput = ViewBindings.findChildViewById(rootView, id);
      if (invitationChatInput == null) {
        break missingId;
      }

      id = R.id.invitationChatMessageList;
      LinearLayout invitationChatMessageList = ViewBindings.findChildViewById(rootView, id);
      if (invitationChatMessageList == null) {
        break missingId;
      }

      id = R.id.invitationChatScrollView;
      ScrollView invitationChatScrollView = ViewBindings.findChildViewById(rootView, id);
      if (invitationChatScrollView == null) {
        break missingId;
      }

      id = R.id.invitationChatSendButton;
      Button invitationChatSendButton = ViewBindings.findChildViewById(rootView, id);
      if (invitationChatSendButton == null) {
        break missingId;
      }

      id = R.id.invitationChatTitle;
      TextView invitationChatTitle = ViewBindings.findChildViewById(rootView, id);
      if (invitationChatTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root view to be a FrameLayout.
      return new DialogInvitationChatBinding((FrameLayout) rootView, invitationChatCloseButton,
          invitationChatInput, invitationChatMessageList, invitationChatScrollView,
          invitationChatSendButton, invitationChatTitle);
    }
    // Converts the id left by the break into its package-qualified resource name so the exception
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
