/*
 * Holds typed references to the circle_invite_item row: its root LinearLayout, a name TextView, a
 * Switch and a second TextView. A row comes from either inflate method or from bind on an existing
 * view. bind looks up all three children before creating the holder, so callers can use every
 * field without null checks.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class CircleInviteItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView circleInviteName;

  @NonNull
  public final Switch circleInviteSwitch;

  @NonNull
  public final TextView circleInviteText;

  private CircleInviteItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView circleInviteName, @NonNull Switch circleInviteSwitch,
      @NonNull TextView circleInviteText) {
    this.rootView = rootView;
    this.circleInviteName = circleInviteName;
    this.circleInviteSwitch = circleInviteSwitch;
    this.circleInviteText = circleInviteText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A detached inflate: with no parent there are no parent-derived layout params, and the caller
   * must add the root itself.
   */
  @NonNull
  public static CircleInviteItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CircleInviteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false in the inflater call, so parent only supplies layout params; the explicit
    // add below needs parent to be non-null.
    View root = inflater.inflate(R.layout.circle_invite_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CircleInviteItemBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so the error can name it.
    int id;
    // Order matters only for reporting: if the name and the switch are both absent, the error
    // names circleInviteName.
    missingId: {
      id = R.id.circleInviteName;
      TextView circleInviteName = ViewBindings.findChildViewById(rootView, id);
      if (circleInviteName == null) {
        break missingId;
      }

      id = R.id.circleInviteSwitch;
      Switch circleInviteSwitch = ViewBindings.findChildViewById(rootView, id);
      if (circleInviteSwitch == null) {
        break missingId;
      }

      id = R.id.circleInviteText;
      TextView circleInviteText = ViewBindings.findChildViewById(rootView, id);
      if (circleInviteText == null) {
        break missingId;
      }

      // A root of the wrong type surfaces here as ClassCastException, after all children were
      // found.
      return new CircleInviteItemBinding((LinearLayout) rootView, circleInviteName,
          circleInviteSwitch, circleInviteText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
