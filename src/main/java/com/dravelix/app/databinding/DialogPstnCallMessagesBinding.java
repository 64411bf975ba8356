/*
 * Holds typed references to the four required views of the dialog_pstn_call_messages layout under
 * a FrameLayout root: a close button, a LinearLayout container, a progress bar and a title text.
 * Both inflate overloads reach bind. bind finds the views in order, throws naming the first
 * missing id, and otherwise builds an instance whose references stay fixed.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPstnCallMessagesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button pstnMessagesCloseButton;

  @NonNull
  public final LinearLayout pstnMessagesContainer;

  @NonNull
  public final ProgressBar pstnMessagesProgress;

  @NonNull
  public final TextView pstnMessagesTitle;

  private DialogPstnCallMessagesBinding(@NonNull FrameLayout rootView,
      @NonNull Button pstnMessagesCloseButton, @NonNull LinearLayout pstnMessagesContainer,
      @NonNull ProgressBar pstnMessagesProgress, @NonNull TextView pstnMessagesTitle) {
    this.rootView = rootView;
    this.pstnMessagesCloseButton = pstnMessagesCloseButton;
    this.pstnMessagesContainer = pstnMessagesContainer;
    this.pstnMessagesProgress = pstnMessagesProgress;
    this.pstnMessagesTitle = pstnMessagesTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPstnCallMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root's XML layout_ attributes unapplied, so it gets default layout
    // params when added later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPstnCallMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so bind always gets the layout's own root; when attachToParent is
    // true, the parent must be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_pstn_call_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPstnCallMessagesBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break carries the id of the first view not found and
    // skips the rest; if the container is missing, the progress bar and title are not checked.
    missingId: {
      id = R.id.pstnMessagesCloseButton;
      Button pstnMessagesCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (pstnMessagesCloseButton == null) {
        break missingId;
      }

      id = R.id.pstnMessagesContainer;
      LinearLayout pstnMessagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (pstnMessagesContainer == null) {
        break missingId;
      }

      id = R.id.pstnMessagesProgress;
      ProgressBar pstnMessagesProgress = ViewBindings.findChildViewById(rootView, id);
      if (pstnMessagesProgress == null) {
        break missingId;
      }

      id = R.id.pstnMessagesTitle;
      TextView pstnMessagesTitle = ViewBindings.findChildViewById(rootView, id);
      if (pstnMessagesTitle == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException even when all
      // four children exist.
      return new DialogPstnCallMessagesBinding((FrameLayout) rootView, pstnMessagesCloseButton,
          pstnMessagesContainer, pstnMessagesProgress, pstnMessagesTitle);
    }
    // Converts the failing id to package:type/entry form, for example
    // com.dravelix.app:id/pstnMessagesTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
