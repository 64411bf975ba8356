/*
 * Binds the overlay_geo_alert layout: a FrameLayout root holding a title, a message and two
 * buttons. inflate creates the tree and passes it to bind, which resolves four children by id. The
 * root is exposed twice, as rootView for getRoot() and as geoAlertOverlayRoot. If any lookup
 * fails, bind throws, naming the first missing child.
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

public final class OverlayGeoAlertBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button geoAlertOverlayCloseButton;

  @NonNull
  public final TextView geoAlertOverlayMessage;

  /**
   * Same object as rootView, exposed publicly while rootView stays private.
   */
  @NonNull
  public final FrameLayout geoAlertOverlayRoot;

  @NonNull
  public final TextView geoAlertOverlayTitle;

  @NonNull
  public final Button geoAlertOverlayTrackButton;

  private OverlayGeoAlertBinding(@NonNull FrameLayout rootView,
      @NonNull Button geoAlertOverlayCloseButton, @NonNull TextView geoAlertOverlayMessage,
      @NonNull FrameLayout geoAlertOverlayRoot, @NonNull TextView geoAlertOverlayTitle,
      @NonNull Button geoAlertOverlayTrackButton) {
    this.rootView = rootView;
    this.geoAlertOverlayCloseButton = geoAlertOverlayCloseButton;
    this.geoAlertOverlayMessage = geoAlertOverlayMessage;
    this.geoAlertOverlayRoot = geoAlertOverlayRoot;
    this.geoAlertOverlayTitle = geoAlertOverlayTitle;
    this.geoAlertOverlayTrackButton = geoAlertOverlayTrackButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayGeoAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayGeoAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView so the returned root is the overlay itself. With
    // attachToParent true, a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.overlay_geo_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayGeoAlertBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup jumps past the return with id left at the view that was missing. Checks
    // stop at the first failure, so if both buttons are absent only the close button is named.
    missingId: {
      id = R.id.geoAlertOverlayCloseButton;
      Button geoAlertOverlayCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertOverlayCloseButton == null) {
        break missingId;
      }

      id = R.id.geoAlertOverlayMessage;
      TextView geoAlertOverlayMessage = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertOverlayMessage == null) {
        break missingId;
      }

      // The root is taken by cast rather than searched for, since it is the overlay container
      // itself. A root that is not a FrameLayout throws ClassCastException here, before the title
      // and track button lookups run.
      FrameLayout geoAlertOverlayRoot = (FrameLayout) rootView;

      id = R.id.geoAlertOverlayTitle;
      TextView geoAlertOverlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertOverlayTitle == null) {
        break missingId;
      }

      id = R.id.geoAlertOverlayTrackButton;
      Button geoAlertOverlayTrackButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertOverlayTrackButton == null) {
        break missingId;
      }

      return new OverlayGeoAlertBinding((FrameLayout) rootView, geoAlertOverlayCloseButton,
          geoAlertOverlayMessage, geoAlertOverlayRoot, geoAlertOverlayTitle,
          geoAlertOverlayTrackButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
