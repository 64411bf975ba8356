/*
 * Gives typed access to the five named views of the geo_alert_item layout. inflate builds that
 * layout and hands its root to bind, which finds the five children by id in declaration order.
 * bind throws a NullPointerException naming the first id it cannot find, and only a complete set
 * reaches the private constructor. getRoot returns the LinearLayout root.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class GeoAlertItemBinding implements ViewBinding {
  /**
   * bind casts the given view to LinearLayout, so the layout root must be one. A different root
   * class fails with ClassCastException after the lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton geoAlertItemDeleteButton;

  @NonNull
  public final LinearLayout geoAlertItemExpanded;

  @NonNull
  public final TextView geoAlertItemName;

  /**
   * Declared EditText, so bind fails with ClassCastException if the layout has a view of another
   * class at this id.
   */
  @NonNull
  public final EditText geoAlertItemRadiusInput;

  @NonNull
  public final ImageButton geoAlertItemUpdateButton;

  private GeoAlertItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton geoAlertItemDeleteButton,
      @NonNull LinearLayout geoAlertItemExpanded, @NonNull TextView geoAlertItemName,
      @NonNull EditText geoAlertItemRadiusInput,
      @NonNull ImageButton geoAlertItemUpdateButton) {
    this.rootView = rootView;
    this.geoAlertItemDeleteButton = geoAlertItemDeleteButton;
    this.geoAlertItemExpanded = geoAlertItemExpanded;
    this.geoAlertItemName = geoAlertItemName;
    this.geoAlertItemRadiusInput = geoAlertItemRadiusInput;
    this.geoAlertItemUpdateButton = geoAlertItemUpdateButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeoAlertItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeoAlertItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.geo_alert_item, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeoAlertItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before each lookup so the error path can name whichever id was not found.
      // Lookups stop at the first missing view, so only that one is reported.
      id = R.id.geoAlertItemDeleteButton;
      ImageButton geoAlertItemDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertItemDeleteButton == null) {
        break missingId;
      }

      id = R.id.geoAlertItemExpanded;
      LinearLayout geoAlertItemExpanded = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertItemExpanded == null) {
        break missingId;
      }

      id = R.id.geoAlertItemName;
      TextView geoAlertItemName = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertItemName == null) {
        break missingId;
      }

      id = R.id.geoAlertItemRadiusInput;
      EditText geoAlertItemRadiusInput = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertItemRadiusInput == null) {
        break missingId;
      }

      id = R.id.geoAlertItemUpdateButton;
      ImageButton geoAlertItemUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertItemUpdateButton == null) {
        break missingId;
      }

      return new GeoAlertItemBinding((LinearLayout) rootView, geoAlertItemDeleteButton,
          geoAlertItemExpanded, geoAlertItemName, geoAlertItemRadiusInput,
          geoAlertItemUpdateButton);
    }
    // For example, "com.dravelix.app:id/geoAlertItemName" when that id is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning keeps bind from ever producing a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
