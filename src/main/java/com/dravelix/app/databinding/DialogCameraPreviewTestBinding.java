/*
 * Holds typed references to the dialog_camera_preview_test layout: its root FrameLayout, a close
 * Button, an org.webrtc SurfaceViewRenderer and a status TextView. Either inflate method, or bind
 * on an existing view, leads to the same lookups, and a holder is built only when all three
 * children exist. bind only locates the renderer and calls nothing on it, so nothing here prepares
 * it to draw frames.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

import org.webrtc.SurfaceViewRenderer;

public final class DialogCameraPreviewTestBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cameraTestCloseButton;

  @NonNull
  public final SurfaceViewRenderer cameraTestRenderer;

  @NonNull
  public final TextView cameraTestStatusText;

  private DialogCameraPreviewTestBinding(@NonNull FrameLayout rootView,
      @NonNull Button cameraTestCloseButton, @NonNull SurfaceViewRenderer cameraTestRenderer,
      @NonNull TextView cameraTestStatusText) {
    this.rootView = rootView;
    this.cameraTestCloseButton = cameraTestCloseButton;
    this.cameraTestRenderer = cameraTestRenderer;
    this.cameraTestStatusText = cameraTestStatusText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and without parent-derived layout params.
   */
  @NonNull
  public static DialogCameraPreviewTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCameraPreviewTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching is done by hand below and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_camera_preview_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCameraPreviewTestBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.cameraTestCloseButton;
      Button cameraTestCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraTestCloseButton == null) {
        break missingId;
      }

      // The renderer is found like any other view; a root that lacks it fails here with its id,
      // even if the status text is also missing.
      id = R.id.cameraTestRenderer;
      SurfaceViewRenderer cameraTestRenderer = ViewBindings.findChildViewById(rootView, id);
      if (cameraTestRenderer == null) {
        break missingId;
      }

      id = R.id.cameraTestStatusText;
      TextView cameraTestStatusText = ViewBindings.findChildViewById(rootView, id);
      if (cameraTestStatusText == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException after all lookups
      // succeed.
      return new DialogCameraPreviewTestBinding((FrameLayout) rootView, cameraTestCloseButton,
          cameraTestRenderer, cameraTestStatusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
