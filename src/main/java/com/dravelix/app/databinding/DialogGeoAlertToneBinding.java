/*
 * Gives typed access to the views of the dialog_geo_alert_tone layout: a FrameLayout root holding
 * two Buttons, a LinearLayout and a TextView. Instances come only from the static methods. inflate
 * builds the view tree and hands its root to bind, and bind can also wrap a tree inflated
 * elsewhere. bind resolves each child by id and throws if one is absent, so every public field of
 * a returned object is non-null.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogGeoAlertToneBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button geoAlertToneCloseButton;

  @NonNull
  public final LinearLayout geoAlertToneList;

  @NonNull
  public final Button geoAlertToneSaveButton;

  @NonNull
  public final TextView geoAlertToneSubtitle;

  private DialogGeoAlertToneBinding(@NonNull FrameLayout rootView,
      @NonNull Button geoAlertToneCloseButton, @NonNull LinearLayout geoAlertToneList,
      @NonNull Button geoAlertToneSaveButton, @NonNull TextView geoAlertToneSubtitle) {
    this.rootView = rootView;
    this.geoAlertToneCloseButton = geoAlertToneCloseButton;
    this.geoAlertToneList = geoAlertToneList;
    this.geoAlertToneSaveButton = geoAlertToneSaveButton;
    this.geoAlertToneSubtitle = geoAlertToneSubtitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGeoAlertToneBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout parameters from a container and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGeoAlertToneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so it returns the layout's own root rather than the parent, and a
    // non-null parent only supplies layout parameters. With attachToParent true, parent must be
    // non-null because addView is called on it.
    View root = inflater.inflate(R.layout.dialog_geo_alert_tone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGeoAlertToneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it holding the first absent id, checked in
    // the order close button, list, save button, subtitle.
    missingId: {
      id = R.id.geoAlertToneCloseButton;
      Button geoAlertToneCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertToneCloseButton == null) {
        break missingId;
      }

      id = R.id.geoAlertToneList;
      LinearLayout geoAlertToneList = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertToneList == null) {
        break missingId;
      }

      id = R.id.geoAlertToneSaveButton;
      Button geoAlertToneSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertToneSaveButton == null) {
        break missingId;
      }

      id = R.id.geoAlertToneSubtitle;
      TextView geoAlertToneSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertToneSubtitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new DialogGeoAlertToneBinding((FrameLayout) rootView, geoAlertToneCloseButton,
          geoAlertToneList, geoAlertToneSaveButton, geoAlertToneSubtitle);
    }
    // Reached only by a break; getResourceName turns the numeric id into its readable resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
