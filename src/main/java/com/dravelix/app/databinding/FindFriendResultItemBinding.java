/*
 * Binds one find_friend_result_item view tree, made of a LinearLayout root holding a Switch, an
 * ImageView and a TextView, to typed final fields. inflate creates the tree, and bind checks all
 * three ids before the private constructor runs. If any is missing, bind throws with the name of
 * the first missing id.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Unlike the dialog bindings, getRoot returns a LinearLayout, since bind casts the root to that
 * type.
 */
public final class FindFriendResultItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch resultAccessSwitch;

  @NonNull
  public final ImageView resultAvatar;

  @NonNull
  public final TextView resultName;

  private FindFriendResultItemBinding(@NonNull LinearLayout rootView,
      @NonNull Switch resultAccessSwitch, @NonNull ImageView resultAvatar,
      @NonNull TextView resultName) {
    this.rootView = rootView;
    this.resultAccessSwitch = resultAccessSwitch;
    this.resultAvatar = resultAvatar;
    this.resultName = resultName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FindFriendResultItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Giving a parent with attachToParent false lets the root take the parent's layout params while
   * leaving it unattached.
   */
  @NonNull
  public static FindFriendResultItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.find_friend_result_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FindFriendResultItemBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id left in "id" for the error message.
    int id;
    // Checked in the order access switch, avatar, name, so if the avatar and the name are both
    // missing, the avatar's id is reported.
    missingId: {
      id = R.id.resultAccessSwitch;
      Switch resultAccessSwitch = ViewBindings.findChildViewById(rootView, id);
      if (resultAccessSwitch == null) {
        break missingId;
      }

      id = R.id.resultAvatar;
      ImageView resultAvatar = ViewBindings.findChildViewById(rootView, id);
      if (resultAvatar == null) {
        break missingId;
      }

      id = R.id.resultName;
      TextView resultName = ViewBindings.findChildViewById(rootView, id);
      if (resultName == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new FindFriendResultItemBinding((LinearLayout) rootView, resultAccessSwitch,
          resultAvatar, resultName);
    }
    // Reached only via break, with id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
