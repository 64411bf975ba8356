/*
 * Gives typed access to the bubble and meta TextViews of the chat_message_item layout, whose root
 * is a LinearLayout. inflate builds the layout and passes the root to bind. bind finds both views
 * by id and throws a NullPointerException naming the first one it cannot find.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class ChatMessageItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both children are held as TextViews, so a view of another type under either id fails with
   * ClassCastException when assigned in bind.
   */
  @NonNull
  public final TextView messageBubble;

  @NonNull
  public final TextView messageMeta;

  private ChatMessageItemBinding(@NonNull LinearLayout rootView, @NonNull TextView messageBubble,
      @NonNull TextView messageMeta) {
    this.rootView = rootView;
    this.messageBubble = messageBubble;
    this.messageMeta = messageMeta;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_message_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageItemBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks to the error path with id still set to it, so messageMeta is not
    // searched when messageBubble is absent.
    missingId: {
      id = R.id.messageBubble;
      TextView messageBubble = ViewBindings.findChildViewById(rootView, id);
      if (messageBubble == null) {
        break missingId;
      }

      id = R.id.messageMeta;
      TextView messageMeta = ViewBindings.findChildViewById(rootView, id);
      if (messageMeta == null) {
        break missingId;
      }

      return new ChatMessageItemBinding((LinearLayout) rootView, messageBubble, messageMeta);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
