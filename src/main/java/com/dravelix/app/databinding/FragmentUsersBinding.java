/*
 * Binds the views of the R.layout.fragment_users layout to typed fields so that callers can reach
 * each child without calling findViewById themselves. Callers call inflate to build the layout and
 * bind it in one step, or call bind on a view that already exists. bind checks each required child
 * in a fixed order and passes all of them to the private constructor. If a child is missing it
 * throws, so a returned binding always holds every view. The binding keeps only references and
 * holds no other state.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;
import com.dravelix.app.ui.common.OutlinedTextView;

/**
 * Instances come only from bind, because the constructor is private, so every instance has passed
 * the full set of null checks.
 */
public final class FragmentUsersBinding implements ViewBinding {
  /**
   * This is the top view of the layout, and it is exposed through getRoot rather than as a public
   * field. bind casts it to LinearLayout, so the layout's root must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView brandLogo;

  @NonNull
  public final LinearLayout brandNameBlock;

  @NonNull
  public final OutlinedTextView brandNameText;

  @NonNull
  public final ImageView currentUserAvatar;

  @NonNull
  public final ImageView currentUserLanguageFlag;

  @NonNull
  public final LinearLayout currentUserPanel;

  @NonNull
  public final OutlinedTextView currentUserText;

  @NonNull
  public final ImageButton exitAppButton;

  @NonNull
  public final Button findFriendsButton;

  @NonNull
  public final ImageView groupCoverImageView;

  @NonNull
  public final ImageView groupCoverImageViewNext;

  @NonNull
  public final RecyclerView groupFilterRecyclerView;

  @NonNull
  public final View heroBottomFadeScrim;

  @NonNull
  public final View heroBottomFadeSolid;

  @NonNull
  public final FrameLayout heroContainer;

  @NonNull
  public final Button inviteExtButton;

  @NonNull
  public final LinearLayout pendingUserList;

  @NonNull
  public final Button phoneCallButton;

  @NonNull
  public final ImageButton selfTranslationHomeButton;

  @NonNull
  public final View serverStatusDot;

  @NonNull
  public final LinearLayout userList;

  @NonNull
  public final LinearLayout usersCircleInvitesList;

  @NonNull
  public final LinearLayout usersEmptyState;

  @NonNull
  public final Button usersEmptyStateFindFriendsButton;

  @NonNull
  public final FrameLayout usersListContainer;

  @NonNull
  public final ProgressBar usersLoadingIndicator;

  /**
   * Stores the views exactly as bind passes them, in the same order as its argument list. Adding a
   * view means changing this signature, the field list and the call in bind together.
   */
  private FragmentUsersBinding(@NonNull LinearLayout rootView, @NonNull ImageView brandLogo,
      @NonNull LinearLayout brandNameBlock, @NonNull OutlinedTextView brandNameText,
      @NonNull ImageView currentUserAvatar, @NonNull ImageView currentUserLanguageFlag,
      @NonNull LinearLayout currentUserPanel, @NonNull OutlinedTextView currentUserText,
      @NonNull ImageButton exitAppButton, @NonNull Button findFriendsButton,
      @NonNull ImageView groupCoverImageView, @NonNull ImageView groupCoverImageViewNext,
      @NonNull RecyclerView groupFilterRecyclerView, @NonNull View heroBottomFadeScrim,
      @NonNull View heroBottomFadeSolid, @NonNull FrameLayout heroContainer,
      @NonNull Button inviteExtButton, @NonNull LinearLayout pendingUserList,
      @NonNull Button phoneCallButton, @NonNull ImageButton selfTranslationHomeButton,
      @NonNull View serverStatusDot, @NonNull LinearLayout userList,
      @NonNull LinearLayout usersCircleInvitesList, @NonNull LinearLayout usersEmptyState,
      @NonNull Button usersEmptyStateFindFriendsButton, @NonNull FrameLayout usersListContainer,
      @NonNull ProgressBar usersLoadingIndicator) {
    this.rootView = rootView;
    this.brandLogo = brandLogo;
    this.brandNameBlock = brandNameBlock;
    this.brandNameText = brandNameText;
    this.currentUserAvatar = currentUserAvatar;
    this.currentUserLanguageFlag = currentUserLanguageFlag;
    this.currentUserPanel = currentUserPanel;
    this.currentUserText = currentUserText;
    this.exitAppButton = exitAppButton;
    this.findFriendsButton = findFriendsButton;
    this.groupCoverImageView = groupCoverImageView;
    this.groupCoverImageViewNext = groupCoverImageViewNext;
    this.groupFilterRecyclerView = groupFilterRecyclerView;
    this.heroBottomFadeScrim = heroBottomFadeScrim;
    this.heroBottomFadeSolid = heroBottomFadeSolid;
    this.heroContainer = heroContainer;
    this.inviteExtButton = inviteExtButton;
    this.pendingUserList = pendingUserList;
    this.phoneCallButton = phoneCallButton;
    this.selfTranslationHomeButton = selfTranslationHomeButton;
    this.serverStatusDot = serverStatusDot;
    this.userList = userList;
    this.usersCircleInvitesList = usersCircleInvitesList;
    this.usersEmptyState = usersEmptyState;
    this.usersEmptyStateFindFriendsButton = usersEmptyStateFindFriendsButton;
    this.usersListContainer = usersListContainer;
    this.usersLoadingIndicator = usersLoadingIndicator;
  }

  /**
   * Returns the root that was passed to bind, which is what a fragment gives back as its view.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach. Without a parent, LayoutInflater cannot build layout
   * params for the root from a parent, so the root's own layout_ size attributes are not applied
   * until the view is added somewhere.
   */
  @NonNull
  public static FragmentUsersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because parent.addView is then called
   * directly. With a null parent and true, that call throws NullPointerException before bind runs.
   */
  @NonNull
  public static FragmentUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even if the caller wants to attach. With true, LayoutInflater
    // would return the parent instead of the inflated root. The parent is still passed so the root
    // gets layout params generated by that parent.
    View root = inflater.inflate(R.layout.fragment_users, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflating keeps root as the inflated view, so bind below sees the
      // layout's own root and not the caller's container.
      parent.addView(root);
    }
    // The inflated layout goes through the same checks as any view passed to bind from outside.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds the expected IDs, for example one inflated by the system
   * for a fragment. A missing view fails the call; it does not yield a partial binding.
   */
  @NonNull
  public static FragmentUsersBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // The labeled block is left in only two ways: by the return at its end when every lookup
    // succeeds, or by break when a lookup gives null. So the code after the block runs only on
    // failure, and id then holds the ID that failed.
    missingId: {
      // id is assigned before each lookup so that a break leaves it pointing at the view that was
      // not found. For example, if brandLogo exists but brandNameBlock does not, id is
      // R.id.brandNameBlock when the block exits.
      id = R.id.brandLogo;
      // ViewBindings.findChildViewById searches below rootView, not rootView itself. The generic
      // return takes the type of the local variable, so a view with the right ID but the wrong
      // class fails with ClassCastException, not through this null path.
      ImageView brandLogo = ViewBindings.findChildViewById(rootView, id);
      if (brandLogo == null) {
        break missingId;
      }

      id = R.id.brandNameBlock;
      LinearLayout brandNameBlock = ViewBindings.findChildViewById(rootView, id);
      if (brandNameBlock == null) {
        break missingId;
      }

      id = R.id.brandNameText;
      OutlinedTextView brandNameText = ViewBindings.findChildViewById(rootView, id);
      if (brandNameText == null) {
        break missingId;
      }

      id = R.id.currentUserAvatar;
      ImageView currentUserAvatar = ViewBindings.findChildViewById(rootView, id);
      if (currentUserAvatar == null) {
        break missingId;
      }

      id = R.id.currentUserLanguageFlag;
      ImageView currentUserLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (currentUserLanguageFlag == null) {
        break missingId;
      }

      id = R.id.currentUserPanel;
      LinearLayout currentUserPanel = ViewBindings.findChildViewById(rootView, id);
      if (currentUserPanel == null) {
        break missingId;
      }

      id = R.id.currentUserText;
      OutlinedTextView currentUserText = ViewBindings.findChildViewById(rootView, id);
      if (currentUserText == null) {
        break missingId;
      }

      id = R.id.exitAppButton;
      ImageButton exitAppButton = ViewBindings.findChildViewById(rootView, id);
      if (exitAppButton == null) {
        break missingId;
      }

      id = R.id.findFriendsButton;
      Button findFriendsButton = ViewBindings.findChildViewById(rootView, id);
      if (findFriendsButton == null) {
        break missingId;
      }

      id = R.id.groupCoverImageView;
      ImageView groupCoverImageView = ViewBindings.findChildViewById(rootView, id);
      if (groupCoverImageView == null) {
        break missingId;
      }

      id = R.id.groupCoverImageViewNext;
      ImageView groupCoverImageViewNext = ViewBindings.findChildViewById(rootView, id);
      if (groupCoverImageViewNext == null) {
        break missingId;
      }

      id = R.id.groupFilterRecyclerView;
      RecyclerView groupFilterRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (groupFilterRecyclerView == null) {
        break missingId;
      }

      id = R.id.heroBottomFadeScrim;
      View heroBottomFadeScrim = ViewBindings.findChildViewById(rootView, id);
      if (heroBottomFadeScrim == null) {
        break missingId;
      }

      id = R.id.heroBottomFadeSolid;
      View heroBottomFadeSolid = ViewBindings.findChildViewById(rootView, id);
      if (heroBottomFadeSolid == null) {
        break missingId;
      }

      id = R.id.heroContainer;
      FrameLayout heroContainer = ViewBindings.findChildViewById(rootView, id);
      if (heroContainer == null) {
        break missingId;
      }

      id = R.id.inviteExtButton;
      Button inviteExtButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteExtButton == null) {
        break missingId;
      }

      id = R.id.pendingUserList;
      LinearLayout pendingUserList = ViewBindings.findChildViewById(rootView, id);
      if (pendingUserList == null) {
        break missingId;
      }

      id = R.id.phoneCallButton;
      Button phoneCallButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneCallButton == null) {
        break missingId;
      }

      id = R.id.selfTranslationHomeButton;
      ImageButton selfTranslationHomeButton = ViewBindings.findChildViewById(rootView, id);
      if (selfTranslationHomeButton == null) {
        break missingId;
      }

      id = R.id.serverStatusDot;
      View serverStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (serverStatusDot == null) {
        break missingId;
      }

      id = R.id.userList;
      LinearLayout userList = ViewBindings.findChildViewById(rootView, id);
      if (userList == null) {
        break missingId;
      }

      id = R.id.usersCircleInvitesList;
      LinearLayout usersCircleInvitesList = ViewBindings.findChildViewById(rootView, id);
      if (usersCircleInvitesList == null) {
        break missingId;
      }

      id = R.id.usersEmptyState;
      LinearLayout usersEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (usersEmptyState == null) {
        break missingId;
      }

      id = R.id.usersEmptyStateFindFriendsButton;
      Button usersEmptyStateFindFriendsButton = ViewBindings.findChildViewById(rootView, id);
      if (usersEmptyStateFindFriendsButton == null) {
        break missingId;
      }

      id = R.id.usersListContainer;
      FrameLayout usersListContainer = ViewBindings.findChildViewById(rootView, id);
      if (usersListContainer == null) {
        break missingId;
      }

      id = R.id.usersLoadingIndicator;
      ProgressBar usersLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      // This is the last check. Because the checks run in order, when several views are missing
      // only the first in this sequence is reported, for example brandLogo ahead of userList.
      if (usersLoadingIndicator == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after every child is found, so a root of another
      // type throws ClassCastException here and not a missing-view error.
      return new FragmentUsersBinding((LinearLayout) rootView, brandLogo, brandNameBlock,
          brandNameText, currentUserAvatar, currentUserLanguageFlag, currentUserPanel,
          currentUserText, exitAppButton, findFriendsButton, groupCoverImageView,
          groupCoverImageViewNext, groupFilterRecyclerView, heroBottomFadeScrim,
          heroBottomFadeSolid, heroContainer, inviteExtButton, pendingUserList, phoneCallButton,
          selfTranslationHomeButton, serverStatusDot, userList, usersCircleInvitesList,
          usersEmptyState, usersEmptyStateFindFriendsButton, usersListContainer,
          usersLoadingIndicator);
    }
    // Turns the numeric ID into its full resource name, of the form package:id/entry, so the
    // message names the view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is the failure type for a missing view. A caller that wants to survive
    // a mismatched layout must catch it around bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
