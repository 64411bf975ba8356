/*
 * Holds typed references to the dialog_circle_manage layout: a root FrameLayout plus thirteen
 * children. They include an avatar, name, subtitle and placeholder texts, active and share
 * Switches, a friends hint and friends list, and close, delete and leave Buttons. Views reach the
 * holder through either inflate method or through bind on a view inflated elsewhere. bind searches
 * for the thirteen children in a fixed order and stops at the first absent one, so an instance
 * exists only when the layout supplies every view and each public field is non-null.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogCircleManageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView circleManageActiveLabel;

  /**
   * A LinearLayout looked up under its own id, separate from the circleManageActiveLabel and
   * circleManageActiveSwitch fields; bind does not check that those two lie inside it.
   */
  @NonNull
  public final LinearLayout circleManageActiveRow;

  @NonNull
  public final Switch circleManageActiveSwitch;

  @NonNull
  public final ImageView circleManageAvatar;

  @NonNull
  public final Button circleManageCloseButton;

  @NonNull
  public final Button circleManageDeleteButton;

  @NonNull
  public final TextView circleManageFriendsHint;

  /**
   * Typed as a plain LinearLayout rather than a list widget, so any rows shown in it are child
   * views added to it directly.
   */
  @NonNull
  public final LinearLayout circleManageFriendsList;

  @NonNull
  public final Button circleManageLeaveButton;

  @NonNull
  public final TextView circleManageName;

  @NonNull
  public final TextView circleManagePlaceholder;

  @NonNull
  public final Switch circleManageShareSwitch;

  @NonNull
  public final TextView circleManageSubtitle;

  /**
   * Private, so bind is the only way to create an instance; the argument order must match what
   * bind passes, because swapping two TextViews or two Switches would still compile.
   */
  private DialogCircleManageBinding(@NonNull FrameLayout rootView,
      @NonNull TextView circleManageActiveLabel, @NonNull LinearLayout circleManageActiveRow,
      @NonNull Switch circleManageActiveSwitch, @NonNull ImageView circleManageAvatar,
      @NonNull Button circleManageCloseButton, @NonNull Button circleManageDeleteButton,
      @NonNull TextView circleManageFriendsHint, @NonNull LinearLayout circleManageFriendsList,
      @NonNull Button circleManageLeaveButton, @NonNull TextView circleManageName,
      @NonNull TextView circleManagePlaceholder, @NonNull Switch circleManageShareSwitch,
      @NonNull TextView circleManageSubtitle) {
    this.rootView = rootView;
    this.circleManageActiveLabel = circleManageActiveLabel;
    this.circleManageActiveRow = circleManageActiveRow;
    this.circleManageActiveSwitch = circleManageActiveSwitch;
    this.circleManageAvatar = circleManageAvatar;
    this.circleManageCloseButton = circleManageCloseButton;
    this.circleManageDeleteButton = circleManageDeleteButton;
    this.circleManageFriendsHint = circleManageFriendsHint;
    this.circleManageFriendsList = circleManageFriendsList;
    this.circleManageLeaveButton = circleManageLeaveButton;
    this.circleManageName = circleManageName;
    this.circleManagePlaceholder = circleManagePlaceholder;
    this.circleManageShareSwitch = circleManageShareSwitch;
    this.circleManageSubtitle = circleManageSubtitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, which leaves the root detached and without
   * parent-derived layout params.
   */
  @NonNull
  public static DialogCircleManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCircleManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only shapes the root's layout params here; the explicit add below needs
    // a non-null parent once attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_circle_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCircleManageBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id so the error can name it.
    int id;
    // Thirteen lookups run in field order: if circleManageAvatar and circleManageSubtitle are both
    // absent, id is still R.id.circleManageAvatar at the break, so only the avatar is named.
    missingId: {
      id = R.id.circleManageActiveLabel;
      TextView circleManageActiveLabel = ViewBindings.findChildViewById(rootView, id);
      if (circleManageActiveLabel == null) {
        break missingId;
      }

      id = R.id.circleManageActiveRow;
      LinearLayout circleManageActiveRow = ViewBindings.findChildViewById(rootView, id);
      if (circleManageActiveRow == null) {
        break missingId;
      }

      id = R.id.circleManageActiveSwitch;
      Switch circleManageActiveSwitch = ViewBindings.findChildViewById(rootView, id);
      if (circleManageActiveSwitch == null) {
        break missingId;
      }

      id = R.id.circleManageAvatar;
      ImageView circleManageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (circleManageAvatar == null) {
        break missingId;
      }

      id = R.id.circleManageCloseButton;
      Button circleManageCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (circleManageCloseButton == null) {
        break missingId;
      }

      id = R.id.circleManageDeleteButton;
      Button circleManageDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (circleManageDeleteButton == null) {
        break missingId;
      }

      id = R.id.circleManageFriendsHint;
      TextView circleManageFriendsHint = ViewBindings.findChildViewById(rootView, id);
      if (circleManageFriendsHint == null) {
        break missingId;
      }

      id = R.id.circleManageFriendsList;
      LinearLayout circleManageFriendsList = ViewBindings.findChildViewById(rootView, id);
      if (circleManageFriendsList == null) {
        break missingId;
      }

      id = R.id.circleManageLeaveButton;
      Button circleManageLeaveButton = ViewBindings.findChildViewById(rootView, id);
      if (circleManageLeaveButton == null) {
        break missingId;
      }

      id = R.id.circleManageName;
      TextView circleManageName = ViewBindings.findChildViewById(rootView, id);
      if (circleManageName == null) {
        break missingId;
      }

      id = R.id.circleManagePlaceholder;
      TextView circleManagePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (circleManagePlaceholder == null) {
        break missingId;
      }

      id = R.id.circleManageShareSwitch;
      Switch circleManageShareSwitch = ViewBindings.findChildViewById(rootView, id);
      if (circleManageShareSwitch == null) {
        break missingId;
      }

      id = R.id.circleManageSubtitle;
      TextView circleManageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (circleManageSubtitle == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the FrameLayout cast runs only after
      // all thirteen lookups, so a wrong root type throws ClassCastException rather than the
      // missing-view error.
      return new DialogCircleManageBinding((FrameLayout) rootView, circleManageActiveLabel,
          circleManageActiveRow, circleManageActiveSwitch, circleManageAvatar,
          circleManageCloseButton, circleManageDeleteButton, circleManageFriendsHint,
          circleManageFriendsList, circleManageLeaveButton, circleManageName,
          circleManagePlaceholder, circleManageShareSwitch, circleManageSubtitle);
    }
    // id here is the first id whose lookup came back null, never a later one, because every null
    // check breaks out at once.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
