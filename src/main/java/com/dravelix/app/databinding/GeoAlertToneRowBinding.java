/*
 * Binds the geo_alert_tone_row layout: inflate builds it and calls bind, which looks up the label,
 * play button and radio by id. bind throws a NullPointerException naming the first of these that
 * is missing. The root LinearLayout is stored twice, as rootView for getRoot and as the public
 * toneRowRoot.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class GeoAlertToneRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView toneRowLabel;

  @NonNull
  public final ImageButton toneRowPlayButton;

  @NonNull
  public final RadioButton toneRowRadio;

  /**
   * Same object as rootView. It is the only field bind does not search for, so it can never be
   * reported missing.
   */
  @NonNull
  public final LinearLayout toneRowRoot;

  private GeoAlertToneRowBinding(@NonNull LinearLayout rootView, @NonNull TextView toneRowLabel,
      @NonNull ImageButton toneRowPlayButton, @NonNull RadioButton toneRowRadio,
      @NonNull LinearLayout toneRowRoot) {
    this.rootView = rootView;
    this.toneRowLabel = toneRowLabel;
    this.toneRowPlayButton = toneRowPlayButton;
    this.toneRowRadio = toneRowRadio;
    this.toneRowRoot = toneRowRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeoAlertToneRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeoAlertToneRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.geo_alert_tone_row, parent, false);
    // When this is true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeoAlertToneRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.toneRowLabel;
      TextView toneRowLabel = ViewBindings.findChildViewById(rootView, id);
      if (toneRowLabel == null) {
        break missingId;
      }

      id = R.id.toneRowPlayButton;
      ImageButton toneRowPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (toneRowPlayButton == null) {
        break missingId;
      }

      id = R.id.toneRowRadio;
      RadioButton toneRowRadio = ViewBindings.findChildViewById(rootView, id);
      if (toneRowRadio == null) {
        break missingId;
      }

      // Taken from the root itself rather than searched for, because findChildViewById skips the
      // view it starts from.
      LinearLayout toneRowRoot = (LinearLayout) rootView;

      return new GeoAlertToneRowBinding((LinearLayout) rootView, toneRowLabel, toneRowPlayButton,
          toneRowRadio, toneRowRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the full resource name of the id held at the failed check, for example
    // "com.dravelix.app:id/toneRowRadio" when the radio button is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
