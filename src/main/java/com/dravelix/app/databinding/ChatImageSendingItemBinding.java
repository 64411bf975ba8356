/*
 * Gives typed access to the preview image, progress bar and size text of the
 * chat_image_sending_item layout under a LinearLayout root. bind fetches the three children by id
 * in turn. It returns a binding when all are present and otherwise throws a NullPointerException
 * with the resource name of the first missing id. Both inflate overloads end in bind.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class ChatImageSendingItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView sendingImagePreview;

  /**
   * Held as a ProgressBar, so the view with this id in the layout must be a ProgressBar or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ProgressBar sendingImageProgress;

  @NonNull
  public final TextView sendingImageSizeText;

  private ChatImageSendingItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView sendingImagePreview, @NonNull ProgressBar sendingImageProgress,
      @NonNull TextView sendingImageSizeText) {
    this.rootView = rootView;
    this.sendingImagePreview = sendingImagePreview;
    this.sendingImageProgress = sendingImageProgress;
    this.sendingImageSizeText = sendingImageSizeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatImageSendingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatImageSendingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent needs a non-null parent, since the root is added to it by hand after
    // inflating detached.
    View root = inflater.inflate(R.layout.chat_image_sending_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatImageSendingItemBinding bind(@NonNull View rootView) {
    int id;
    // Each null result breaks out here with id naming the absent view, skipping the constructor
    // call.
    missingId: {
      id = R.id.sendingImagePreview;
      ImageView sendingImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (sendingImagePreview == null) {
        break missingId;
      }

      id = R.id.sendingImageProgress;
      ProgressBar sendingImageProgress = ViewBindings.findChildViewById(rootView, id);
      if (sendingImageProgress == null) {
        break missingId;
      }

      id = R.id.sendingImageSizeText;
      TextView sendingImageSizeText = ViewBindings.findChildViewById(rootView, id);
      if (sendingImageSizeText == null) {
        break missingId;
      }

      return new ChatImageSendingItemBinding((LinearLayout) rootView, sendingImagePreview,
          sendingImageProgress, sendingImageSizeText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
