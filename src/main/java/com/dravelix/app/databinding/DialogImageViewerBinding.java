/*
 * Gives typed access to the dialog_image_viewer layout: a FrameLayout root holding a close Button,
 * a download ImageButton, a ZoomableImageView, an info TextView and a ProgressBar. inflate builds
 * the tree and passes its root to bind, which resolves the five children by id and throws if one
 * is missing. A returned object always has all five references set.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;
import com.dravelix.app.ui.common.ZoomableImageView;

public final class DialogImageViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button imageViewerCloseButton;

  @NonNull
  public final ImageButton imageViewerDownloadButton;

  /**
   * Declared with the app's ZoomableImageView type, so the view with this id must be that class or
   * a subclass; a plain ImageView would fail with ClassCastException in bind.
   */
  @NonNull
  public final ZoomableImageView imageViewerImage;

  @NonNull
  public final TextView imageViewerInfo;

  @NonNull
  public final ProgressBar imageViewerProgress;

  private DialogImageViewerBinding(@NonNull FrameLayout rootView,
      @NonNull Button imageViewerCloseButton, @NonNull ImageButton imageViewerDownloadButton,
      @NonNull ZoomableImageView imageViewerImage, @NonNull TextView imageViewerInfo,
      @NonNull ProgressBar imageViewerProgress) {
    this.rootView = rootView;
    this.imageViewerCloseButton = imageViewerCloseButton;
    this.imageViewerDownloadButton = imageViewerDownloadButton;
    this.imageViewerImage = imageViewerImage;
    this.imageViewerInfo = imageViewerInfo;
    this.imageViewerProgress = imageViewerProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is inflated detached and gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here, so root is the layout's FrameLayout. With attachToParent true,
    // parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.dialog_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImageViewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run close, download, image, info, progress. Because id is written before each one, a
    // break leaves it naming the first view that was not found.
    missingId: {
      id = R.id.imageViewerCloseButton;
      Button imageViewerCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerCloseButton == null) {
        break missingId;
      }

      id = R.id.imageViewerDownloadButton;
      ImageButton imageViewerDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerDownloadButton == null) {
        break missingId;
      }

      id = R.id.imageViewerImage;
      ZoomableImageView imageViewerImage = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerImage == null) {
        break missingId;
      }

      id = R.id.imageViewerInfo;
      TextView imageViewerInfo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerInfo == null) {
        break missingId;
      }

      id = R.id.imageViewerProgress;
      ProgressBar imageViewerProgress = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerProgress == null) {
        break missingId;
      }

      // Needs the inflated root to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new DialogImageViewerBinding((FrameLayout) rootView, imageViewerCloseButton,
          imageViewerDownloadButton, imageViewerImage, imageViewerInfo, imageViewerProgress);
    }
    // Reached only by a break; getResourceName makes the reported id readable for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
