/*
 * Gives typed access to the image and meta text of the chat_image_message_item layout, whose root
 * is a LinearLayout. inflate creates the layout and passes its root to bind. bind finds both
 * children by id and throws, naming the first one missing.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class ChatImageMessageItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView messageImage;

  @NonNull
  public final TextView messageMeta;

  private ChatImageMessageItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView messageImage, @NonNull TextView messageMeta) {
    this.rootView = rootView;
    this.messageImage = messageImage;
    this.messageMeta = messageMeta;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatImageMessageItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller must add the returned root to a
    // view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatImageMessageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chat_image_message_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatImageMessageItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order decides which id is reported when both are missing: messageImage is checked
    // before messageMeta.
    missingId: {
      id = R.id.messageImage;
      ImageView messageImage = ViewBindings.findChildViewById(rootView, id);
      if (messageImage == null) {
        break missingId;
      }

      id = R.id.messageMeta;
      TextView messageMeta = ViewBindings.findChildViewById(rootView, id);
      if (messageMeta == null) {
        break missingId;
      }

      // Casting the root assumes the layout's top element is a LinearLayout.
      return new ChatImageMessageItemBinding((LinearLayout) rootView, messageImage, messageMeta);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
