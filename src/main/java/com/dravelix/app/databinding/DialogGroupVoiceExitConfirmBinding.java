/*
 * Gives typed access to the dialog_group_voice_exit_confirm layout: a FrameLayout root holding
 * three TextViews, two of them named as cancel and exit buttons. inflate builds the tree and
 * passes its root to bind. bind resolves each TextView by id and throws if any is absent, so a
 * returned object always has all three set.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogGroupVoiceExitConfirmBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as TextView, not Button; bind only requires this id's view to be a TextView or subclass,
   * so a Button in the layout also satisfies it.
   */
  @NonNull
  public final TextView groupVoiceExitConfirmCancelButton;

  @NonNull
  public final TextView groupVoiceExitConfirmExitButton;

  @NonNull
  public final TextView groupVoiceExitConfirmMessage;

  private DialogGroupVoiceExitConfirmBinding(@NonNull FrameLayout rootView,
      @NonNull TextView groupVoiceExitConfirmCancelButton,
      @NonNull TextView groupVoiceExitConfirmExitButton,
      @NonNull TextView groupVoiceExitConfirmMessage) {
    this.rootView = rootView;
    this.groupVoiceExitConfirmCancelButton = groupVoiceExitConfirmCancelButton;
    this.groupVoiceExitConfirmExitButton = groupVoiceExitConfirmExitButton;
    this.groupVoiceExitConfirmMessage = groupVoiceExitConfirmMessage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGroupVoiceExitConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is left detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGroupVoiceExitConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so root is the layout's FrameLayout. Passing attachToParent
    // true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_group_voice_exit_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGroupVoiceExitConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run as cancel, exit, message. The first null stops the block with id still set to
    // that view's id.
    missingId: {
      id = R.id.groupVoiceExitConfirmCancelButton;
      TextView groupVoiceExitConfirmCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceExitConfirmCancelButton == null) {
        break missingId;
      }

      id = R.id.groupVoiceExitConfirmExitButton;
      TextView groupVoiceExitConfirmExitButton = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceExitConfirmExitButton == null) {
        break missingId;
      }

      id = R.id.groupVoiceExitConfirmMessage;
      TextView groupVoiceExitConfirmMessage = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceExitConfirmMessage == null) {
        break missingId;
      }

      // Requires the layout root to be a FrameLayout; any other type throws ClassCastException
      // despite all children being found.
      return new DialogGroupVoiceExitConfirmBinding((FrameLayout) rootView,
          groupVoiceExitConfirmCancelButton, groupVoiceExitConfirmExitButton,
          groupVoiceExitConfirmMessage);
    }
    // Only reached through a break; the resource name makes the message readable instead of
    // showing a bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
