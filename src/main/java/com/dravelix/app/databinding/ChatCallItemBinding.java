/*
 * Gives typed access to the views of the chat_call_item layout: an outer LinearLayout root, a
 * nested LinearLayout callBubble, an icon and two labels. bind resolves the four children by id in
 * a fixed order and returns a binding only if all of them exist. Otherwise it throws a
 * NullPointerException naming the first missing id. inflate creates the layout and then calls
 * bind.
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

public final class ChatCallItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A separate child found by id inside the root, distinct from rootView although both are
   * LinearLayouts.
   */
  @NonNull
  public final LinearLayout callBubble;

  @NonNull
  public final ImageView callIcon;

  @NonNull
  public final TextView callLabel;

  @NonNull
  public final TextView callMeta;

  private ChatCallItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout callBubble,
      @NonNull ImageView callIcon, @NonNull TextView callLabel, @NonNull TextView callMeta) {
    this.rootView = rootView;
    this.callBubble = callBubble;
    this.callIcon = callIcon;
    this.callLabel = callLabel;
    this.callMeta = callMeta;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatCallItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatCallItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attaching happens below, so bind always
    // receives the layout's own root.
    View root = inflater.inflate(R.layout.chat_call_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatCallItemBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the return and falls through to the error, with id
    // set by the step that failed.
    missingId: {
      id = R.id.callBubble;
      LinearLayout callBubble = ViewBindings.findChildViewById(rootView, id);
      if (callBubble == null) {
        break missingId;
      }

      id = R.id.callIcon;
      ImageView callIcon = ViewBindings.findChildViewById(rootView, id);
      if (callIcon == null) {
        break missingId;
      }

      id = R.id.callLabel;
      TextView callLabel = ViewBindings.findChildViewById(rootView, id);
      if (callLabel == null) {
        break missingId;
      }

      id = R.id.callMeta;
      TextView callMeta = ViewBindings.findChildViewById(rootView, id);
      if (callMeta == null) {
        break missingId;
      }

      return new ChatCallItemBinding((LinearLayout) rootView, callBubble, callIcon, callLabel,
          callMeta);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
