/*
 * Holds typed references to the root LinearLayout of the chat_shared_list_item layout and to its
 * icon holder, meta text and title text. Both inflate methods end in bind, which can also wrap a
 * view inflated elsewhere. bind builds the holder only once every child is found, so the public
 * fields are never null.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class ChatSharedListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout sharedListCardIconButton;

  @NonNull
  public final TextView sharedListCardMeta;

  @NonNull
  public final TextView sharedListCardTitle;

  private ChatSharedListItemBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout sharedListCardIconButton, @NonNull TextView sharedListCardMeta,
      @NonNull TextView sharedListCardTitle) {
    this.rootView = rootView;
    this.sharedListCardIconButton = sharedListCardIconButton;
    this.sharedListCardMeta = sharedListCardMeta;
    this.sharedListCardTitle = sharedListCardTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the root gets no parent-derived layout params and
   * stays outside any hierarchy until the caller adds it.
   */
  @NonNull
  public static ChatSharedListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatSharedListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false still sizes the root's layout params from parent, while the
    // add is left to the next step; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.chat_shared_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatSharedListItemBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so the error can name it.
    int id;
    // Lookups run in field order, so if both texts are missing only sharedListCardMeta is
    // reported.
    missingId: {
      id = R.id.sharedListCardIconButton;
      FrameLayout sharedListCardIconButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListCardIconButton == null) {
        break missingId;
      }

      id = R.id.sharedListCardMeta;
      TextView sharedListCardMeta = ViewBindings.findChildViewById(rootView, id);
      if (sharedListCardMeta == null) {
        break missingId;
      }

      id = R.id.sharedListCardTitle;
      TextView sharedListCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (sharedListCardTitle == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a root that is not a LinearLayout throws
      // ClassCastException rather than the missing-view error.
      return new ChatSharedListItemBinding((LinearLayout) rootView, sharedListCardIconButton,
          sharedListCardMeta, sharedListCardTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
