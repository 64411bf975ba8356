/*
 * Binds the find-friends dialog layout. It holds a search input and search button, three
 * LinearLayout containers (results, current friends, circle invites), text views for the empty and
 * no-friends states and the invites heading, and buttons for closing, creating a circle and
 * opening phone contacts. Every construction path goes through bind, which looks up the eleven
 * child views in order and builds the binding only when all are found. The root must be a
 * FrameLayout, and getRoot returns it with that type.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogFindFriendsBinding implements ViewBinding {
  /**
   * Held privately and handed out only by getRoot, already typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView findFriendsCircleInvitesHeading;

  @NonNull
  public final LinearLayout findFriendsCircleInvitesList;

  @NonNull
  public final Button findFriendsCloseButton;

  @NonNull
  public final Button findFriendsCreateCircleButton;

  @NonNull
  public final LinearLayout findFriendsCurrentFriendsList;

  @NonNull
  public final TextView findFriendsEmptyText;

  @NonNull
  public final TextView findFriendsNoFriendsText;

  @NonNull
  public final Button findFriendsPhoneContactsButton;

  @NonNull
  public final LinearLayout findFriendsResultsList;

  /**
   * Declared as ImageButton, unlike the other buttons here, so the view under this ID must be an
   * ImageButton or a subclass for bind to succeed.
   */
  @NonNull
  public final ImageButton findFriendsSearchButton;

  @NonNull
  public final EditText findFriendsSearchInput;

  /**
   * Several parameters share a type (three TextViews, three LinearLayouts, three Buttons), so bind
   * must pass them in exactly this order; a swap would compile and quietly assign views to the
   * wrong fields.
   */
  private DialogFindFriendsBinding(@NonNull FrameLayout rootView,
      @NonNull TextView findFriendsCircleInvitesHeading,
      @NonNull LinearLayout findFriendsCircleInvitesList, @NonNull Button findFriendsCloseButton,
      @NonNull Button findFriendsCreateCircleButton,
      @NonNull LinearLayout findFriendsCurrentFriendsList, @NonNull TextView findFriendsEmptyText,
      @NonNull TextView findFriendsNoFriendsText, @NonNull Button findFriendsPhoneContactsButton,
      @NonNull LinearLayout findFriendsResultsList, @NonNull ImageButton findFriendsSearchButton,
      @NonNull EditText findFriendsSearchInput) {
    this.rootView = rootView;
    this.findFriendsCircleInvitesHeading = findFriendsCircleInvitesHeading;
    this.findFriendsCircleInvitesList = findFriendsCircleInvitesList;
    this.findFriendsCloseButton = findFriendsCloseButton;
    this.findFriendsCreateCircleButton = findFriendsCreateCircleButton;
    this.findFriendsCurrentFriendsList = findFriendsCurrentFriendsList;
    this.findFriendsEmptyText = findFriendsEmptyText;
    this.findFriendsNoFriendsText = findFriendsNoFriendsText;
    this.findFriendsPhoneContactsButton = findFriendsPhoneContactsButton;
    this.findFriendsResultsList = findFriendsResultsList;
    this.findFriendsSearchButton = findFriendsSearchButton;
    this.findFriendsSearchInput = findFriendsSearchInput;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFindFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the result is a detached root that the caller
    // places, for example as dialog content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFindFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it supplies layout parameters for the root even though attachToRoot
    // is false.
    View root = inflater.inflate(R.layout.dialog_find_friends, parent, false);
    if (attachToParent) {
      // Attaching separately keeps the return value the dialog root; a true flag must come with a
      // non-null container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFindFriendsBinding bind(@NonNull View rootView) {
    int id;
    // One labeled block covers all eleven lookups: the first null breaks out with id left on that
    // view's ID, and the remaining lookups are skipped.
    missingId: {
      id = R.id.findFriendsCircleInvitesHeading;
      // findChildViewById's generic result is cast to TextView on assignment; if a different view
      // class used this ID, this line would throw ClassCastException instead of reaching the
      // missing-ID message.
      TextView findFriendsCircleInvitesHeading = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsCircleInvitesHeading == null) {
        break missingId;
      }

      id = R.id.findFriendsCircleInvitesList;
      LinearLayout findFriendsCircleInvitesList = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsCircleInvitesList == null) {
        break missingId;
      }

      id = R.id.findFriendsCloseButton;
      Button findFriendsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsCloseButton == null) {
        break missingId;
      }

      id = R.id.findFriendsCreateCircleButton;
      Button findFriendsCreateCircleButton = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsCreateCircleButton == null) {
        break missingId;
      }

      id = R.id.findFriendsCurrentFriendsList;
      LinearLayout findFriendsCurrentFriendsList = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsCurrentFriendsList == null) {
        break missingId;
      }

      id = R.id.findFriendsEmptyText;
      TextView findFriendsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsEmptyText == null) {
        break missingId;
      }

      id = R.id.findFriendsNoFriendsText;
      TextView findFriendsNoFriendsText = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsNoFriendsText == null) {
        break missingId;
      }

      id = R.id.findFriendsPhoneContactsButton;
      Button findFriendsPhoneContactsButton = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsPhoneContactsButton == null) {
        break missingId;
      }

      id = R.id.findFriendsResultsList;
      LinearLayout findFriendsResultsList = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsResultsList == null) {
        break missingId;
      }

      id = R.id.findFriendsSearchButton;
      ImageButton findFriendsSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsSearchButton == null) {
        break missingId;
      }

      id = R.id.findFriendsSearchInput;
      EditText findFriendsSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsSearchInput == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the root cast throws
      // ClassCastException if the layout's root is not a FrameLayout.
      return new DialogFindFriendsBinding((FrameLayout) rootView,
          findFriendsCircleInvitesHeading, findFriendsCircleInvitesList, findFriendsCloseButton,
          findFriendsCreateCircleButton, findFriendsCurrentFriendsList, findFriendsEmptyText,
          findFriendsNoFriendsText, findFriendsPhoneContactsButton, findFriendsResultsList,
          findFriendsSearchButton, findFriendsSearchInput);
    }
    // Example: with the search input absent, the first ten lookups pass, id stays at
    // R.id.findFriendsSearchInput, and the message ends in id/findFriendsSearchInput.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get an exception rather than a partial binding, so no field of a returned instance
    // is ever null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
