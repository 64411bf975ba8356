/*
 * Binds the circle map screen's layout, R.layout.fragment_circle_map, to typed view references.
 * inflate builds the tree, and bind resolves seven views by id beneath the LinearLayout root
 * before calling the private constructor. If any of those ids is absent, bind throws with that
 * id's resource name, so no instance ever holds a null field.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;
import com.google.android.gms.maps.MapView;

/**
 * Exposes the root only through getRoot; no public field points at it.
 */
public final class FragmentCircleMapBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton circleMapBackButton;

  @NonNull
  public final ImageButton circleMapReturnToVoiceButton;

  @NonNull
  public final TextView circleMapStatusText;

  @NonNull
  public final TextView circleMapTitle;

  /**
   * Held as a plain reference: this class forwards none of the lifecycle calls that MapView needs
   * from its host to show a map.
   */
  @NonNull
  public final MapView circleMapView;

  @NonNull
  public final LinearLayout circleMapVoiceParticipantsRow;

  @NonNull
  public final HorizontalScrollView circleMapVoiceParticipantsScroll;

  private FragmentCircleMapBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton circleMapBackButton, @NonNull ImageButton circleMapReturnToVoiceButton,
      @NonNull TextView circleMapStatusText, @NonNull TextView circleMapTitle,
      @NonNull MapView circleMapView, @NonNull LinearLayout circleMapVoiceParticipantsRow,
      @NonNull HorizontalScrollView circleMapVoiceParticipantsScroll) {
    this.rootView = rootView;
    this.circleMapBackButton = circleMapBackButton;
    this.circleMapReturnToVoiceButton = circleMapReturnToVoiceButton;
    this.circleMapStatusText = circleMapStatusText;
    this.circleMapTitle = circleMapTitle;
    this.circleMapView = circleMapView;
    this.circleMapVoiceParticipantsRow = circleMapVoiceParticipantsRow;
    this.circleMapVoiceParticipantsScroll = circleMapVoiceParticipantsScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCircleMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCircleMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, so the parent only supplies layout params. parent must be non-null when
    // attachToParent is true, since addView is then called on it.
    View root = inflater.inflate(R.layout.fragment_circle_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCircleMapBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported after the block.
    int id;
    // id is updated before each lookup, so after a break it holds the failing id. For example, if
    // only circleMapView is absent, the first four lookups succeed, id stays R.id.circleMapView
    // and the last two lookups never run.
    missingId: {
      id = R.id.circleMapBackButton;
      ImageButton circleMapBackButton = ViewBindings.findChildViewById(rootView, id);
      if (circleMapBackButton == null) {
        break missingId;
      }

      id = R.id.circleMapReturnToVoiceButton;
      ImageButton circleMapReturnToVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (circleMapReturnToVoiceButton == null) {
        break missingId;
      }

      id = R.id.circleMapStatusText;
      TextView circleMapStatusText = ViewBindings.findChildViewById(rootView, id);
      if (circleMapStatusText == null) {
        break missingId;
      }

      id = R.id.circleMapTitle;
      TextView circleMapTitle = ViewBindings.findChildViewById(rootView, id);
      if (circleMapTitle == null) {
        break missingId;
      }

      id = R.id.circleMapView;
      MapView circleMapView = ViewBindings.findChildViewById(rootView, id);
      if (circleMapView == null) {
        break missingId;
      }

      id = R.id.circleMapVoiceParticipantsRow;
      LinearLayout circleMapVoiceParticipantsRow = ViewBindings.findChildViewById(rootView, id);
      if (circleMapVoiceParticipantsRow == null) {
        break missingId;
      }

      id = R.id.circleMapVoiceParticipantsScroll;
      HorizontalScrollView circleMapVoiceParticipantsScroll = ViewBindings.findChildViewById(rootView, id);
      if (circleMapVoiceParticipantsScroll == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed. The cast throws ClassCastException if the
      // inflated root is not a LinearLayout.
      return new FragmentCircleMapBinding((LinearLayout) rootView, circleMapBackButton,
          circleMapReturnToVoiceButton, circleMapStatusText, circleMapTitle, circleMapView,
          circleMapVoiceParticipantsRow, circleMapVoiceParticipantsScroll);
    }
    // getResourceName turns the int id into a name such as package:id/circleMapView for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
