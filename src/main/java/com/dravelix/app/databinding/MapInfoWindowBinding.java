/*
 * Gives direct access to the root LinearLayout of map_info_window and its two text views. The
 * inflate overloads create the tree and pass it to bind. bind looks up the snippet, then the
 * title, and either returns a populated binding or throws a NullPointerException with the missing
 * view's resource name.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * View binding for {@code map_info_window.xml}: a title and a snippet text view.
 */
public final class MapInfoWindowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mapInfoWindowSnippet;

  @NonNull
  public final TextView mapInfoWindowTitle;

  private MapInfoWindowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mapInfoWindowSnippet, @NonNull TextView mapInfoWindowTitle) {
    this.rootView = rootView;
    this.mapInfoWindowSnippet = mapInfoWindowSnippet;
    this.mapInfoWindowTitle = mapInfoWindowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapInfoWindowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapInfoWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.map_info_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapInfoWindowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run snippet first, then title. If both are absent the message names the snippet id,
    // since the first break stops further checks.
    missingId: {
      id = R.id.mapInfoWindowSnippet;
      TextView mapInfoWindowSnippet = ViewBindings.findChildViewById(rootView, id);
      if (mapInfoWindowSnippet == null) {
        break missingId;
      }

      id = R.id.mapInfoWindowTitle;
      TextView mapInfoWindowTitle = ViewBindings.findChildViewById(rootView, id);
      if (mapInfoWindowTitle == null) {
        break missingId;
      }

      return new MapInfoWindowBinding((LinearLayout) rootView, mapInfoWindowSnippet,
          mapInfoWindowTitle);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
