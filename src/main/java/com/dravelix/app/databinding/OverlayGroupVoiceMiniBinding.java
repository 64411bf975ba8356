/*
 * Gives typed access to the root LinearLayout of overlay_group_voice_mini and its six child
 * controls. Both inflate overloads route the new tree through bind, which casts the root and then
 * looks up the children by id in declaration order. The binding is built only when all six are
 * found; otherwise a NullPointerException names the first missing id.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * View binding for {@code overlay_group_voice_mini.xml}: speaker toggle, transmit button, volume
 * minus/plus, seek bar and volume value label.
 */
public final class OverlayGroupVoiceMiniBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same LinearLayout as rootView, so it is the whole bar rather than a child of it.
   */
  @NonNull
  public final LinearLayout circleMapVoiceMiniBar;

  @NonNull
  public final ImageButton circleMapVoiceMiniSpeakerButton;

  @NonNull
  public final Button circleMapVoiceMiniTransmitButton;

  @NonNull
  public final TextView circleMapVoiceMiniVolumeMinusButton;

  @NonNull
  public final TextView circleMapVoiceMiniVolumePlusButton;

  @NonNull
  public final SeekBar circleMapVoiceMiniVolumeSeekBar;

  @NonNull
  public final TextView circleMapVoiceMiniVolumeValueText;

  private OverlayGroupVoiceMiniBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout circleMapVoiceMiniBar,
      @NonNull ImageButton circleMapVoiceMiniSpeakerButton,
      @NonNull Button circleMapVoiceMiniTransmitButton,
      @NonNull TextView circleMapVoiceMiniVolumeMinusButton,
      @NonNull TextView circleMapVoiceMiniVolumePlusButton,
      @NonNull SeekBar circleMapVoiceMiniVolumeSeekBar,
      @NonNull TextView circleMapVoiceMiniVolumeValueText) {
    this.rootView = rootView;
    this.circleMapVoiceMiniBar = circleMapVoiceMiniBar;
    this.circleMapVoiceMiniSpeakerButton = circleMapVoiceMiniSpeakerButton;
    this.circleMapVoiceMiniTransmitButton = circleMapVoiceMiniTransmitButton;
    this.circleMapVoiceMiniVolumeMinusButton = circleMapVoiceMiniVolumeMinusButton;
    this.circleMapVoiceMiniVolumePlusButton = circleMapVoiceMiniVolumePlusButton;
    this.circleMapVoiceMiniVolumeSeekBar = circleMapVoiceMiniVolumeSeekBar;
    this.circleMapVoiceMiniVolumeValueText = circleMapVoiceMiniVolumeValueText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayGroupVoiceMiniBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayGroupVoiceMiniBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. addView below attaches the view when asked, and
    // bind gets the row root, not the parent.
    View root = inflater.inflate(R.layout.overlay_group_voice_mini, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayGroupVoiceMiniBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException even if all children exist.
      LinearLayout circleMapVoiceMiniBar = (LinearLayout) rootView;

      // From here id is overwritten before each lookup, so after a break it still holds the failed
      // id for the message below.
      id = R.id.circleMapVoiceMiniSpeakerButton;
      ImageButton circleMapVoiceMiniSpeakerButton = ViewBindings.findChildViewById(rootView, id);
      if (circleMapVoiceMiniSpeakerButton == null) {
        break missingId;
      }

      id = R.id.circleMapVoiceMiniTransmitButton;
      Button circleMapVoiceMiniTransmitButton = ViewBindings.findChildViewById(rootView, id);
      if (circleMapVoiceMiniTransmitButton == null) {
        break missingId;
      }

      id = R.id.circleMapVoiceMiniVolumeMinusButton;
      // The lookup result is assigned to a TextView, so the view under this id must be a TextView
      // or a subclass, or bind fails with ClassCastException.
      TextView circleMapVoiceMiniVolumeMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (circleMapVoiceMiniVolumeMinusButton == null) {
        break missingId;
      }

      id = R.id.circleMapVoiceMiniVolumePlusButton;
      TextView circleMapVoiceMiniVolumePlusButton = ViewBindings.findChildViewById(rootView, id);
      if (circleMapVoiceMiniVolumePlusButton == null) {
        break missingId;
      }

      id = R.id.circleMapVoiceMiniVolumeSeekBar;
      // If this lookup fails after the speaker, transmit, minus and plus views were found, the
      // exception names circleMapVoiceMiniVolumeSeekBar. The value text is never checked.
      SeekBar circleMapVoiceMiniVolumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (circleMapVoiceMiniVolumeSeekBar == null) {
        break missingId;
      }

      id = R.id.circleMapVoiceMiniVolumeValueText;
      TextView circleMapVoiceMiniVolumeValueText = ViewBindings.findChildViewById(rootView, id);
      if (circleMapVoiceMiniVolumeValueText == null) {
        break missingId;
      }

      // rootView is passed twice, once as the private root and once as circleMapVoiceMiniBar.
      return new OverlayGroupVoiceMiniBinding((LinearLayout) rootView, circleMapVoiceMiniBar,
          circleMapVoiceMiniSpeakerButton, circleMapVoiceMiniTransmitButton,
          circleMapVoiceMiniVolumeMinusButton, circleMapVoiceMiniVolumePlusButton,
          circleMapVoiceMiniVolumeSeekBar, circleMapVoiceMiniVolumeValueText);
    }
    // getResourceName gives the full package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
