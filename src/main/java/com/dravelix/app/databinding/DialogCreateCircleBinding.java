/*
 * Binds the create-circle dialog layout: name and comment inputs, a friends list container, a
 * no-friends text, a progress bar, and close and save buttons. Callers get an instance through
 * inflate or bind; inflate builds the view tree and passes its root to bind. bind checks all seven
 * children before calling the private constructor. An instance therefore never holds a null view,
 * and because the fields are final, one binding refers to the same view objects for its whole
 * life.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogCreateCircleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button createCircleCloseButton;

  @NonNull
  public final EditText createCircleCommentInput;

  @NonNull
  public final LinearLayout createCircleFriendsList;

  @NonNull
  public final EditText createCircleNameInput;

  @NonNull
  public final TextView createCircleNoFriendsText;

  @NonNull
  public final ProgressBar createCircleProgress;

  @NonNull
  public final Button createCircleSaveButton;

  /**
   * Stores the references bind passes in. The argument order must match bind's call: the two
   * EditTexts and the two Buttons share types, so a swap would compile and wire the wrong fields.
   */
  private DialogCreateCircleBinding(@NonNull FrameLayout rootView,
      @NonNull Button createCircleCloseButton, @NonNull EditText createCircleCommentInput,
      @NonNull LinearLayout createCircleFriendsList, @NonNull EditText createCircleNameInput,
      @NonNull TextView createCircleNoFriendsText, @NonNull ProgressBar createCircleProgress,
      @NonNull Button createCircleSaveButton) {
    this.rootView = rootView;
    this.createCircleCloseButton = createCircleCloseButton;
    this.createCircleCommentInput = createCircleCommentInput;
    this.createCircleFriendsList = createCircleFriendsList;
    this.createCircleNameInput = createCircleNameInput;
    this.createCircleNoFriendsText = createCircleNoFriendsText;
    this.createCircleProgress = createCircleProgress;
    this.createCircleSaveButton = createCircleSaveButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreateCircleBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attaching off, the only combination of the three-argument form
    // that works without a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateCircleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_create_circle, parent, false);
    // A true flag requires a non-null parent, because the root is added to it by hand here rather
    // than by the inflater.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateCircleBinding bind(@NonNull View rootView) {
    int id;
    // The seven lookups below share one failure exit; a null result jumps past the return to the
    // code that builds the error message.
    missingId: {
      id = R.id.createCircleCloseButton;
      Button createCircleCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (createCircleCloseButton == null) {
        break missingId;
      }

      id = R.id.createCircleCommentInput;
      EditText createCircleCommentInput = ViewBindings.findChildViewById(rootView, id);
      if (createCircleCommentInput == null) {
        break missingId;
      }

      id = R.id.createCircleFriendsList;
      LinearLayout createCircleFriendsList = ViewBindings.findChildViewById(rootView, id);
      if (createCircleFriendsList == null) {
        break missingId;
      }

      id = R.id.createCircleNameInput;
      EditText createCircleNameInput = ViewBindings.findChildViewById(rootView, id);
      if (createCircleNameInput == null) {
        break missingId;
      }

      id = R.id.createCircleNoFriendsText;
      TextView createCircleNoFriendsText = ViewBindings.findChildViewById(rootView, id);
      if (createCircleNoFriendsText == null) {
        break missingId;
      }

      id = R.id.createCircleProgress;
      ProgressBar createCircleProgress = ViewBindings.findChildViewById(rootView, id);
      if (createCircleProgress == null) {
        break missingId;
      }

      id = R.id.createCircleSaveButton;
      Button createCircleSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (createCircleSaveButton == null) {
        break missingId;
      }

      // All seven views were found at this point; the cast requires the layout's root to be a
      // FrameLayout.
      return new DialogCreateCircleBinding((FrameLayout) rootView, createCircleCloseButton,
          createCircleCommentInput, createCircleFriendsList, createCircleNameInput,
          createCircleNoFriendsText, createCircleProgress, createCircleSaveButton);
    }
    // Example: lookups run close, comment, friends list, name, no-friends text, progress, save. If
    // the progress bar is missing, the first five pass and id stays at R.id.createCircleProgress.
    // The save button is never looked up, and the message ends in id/createCircleProgress.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so bind's @NonNull result holds for every caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
