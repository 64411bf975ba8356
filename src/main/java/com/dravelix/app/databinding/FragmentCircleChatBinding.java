/*
 * Binds the circle chat screen's layout to typed view references. inflate turns
 * R.layout.fragment_circle_chat into a view tree. bind then looks up seventeen views by id below
 * the root and hands them, together with the root, to the private constructor. Callers read the
 * public final fields and getRoot afterwards. If the layout lacks any of those ids, bind throws
 * instead of returning a partial binding, so every field of a built instance is non-null.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Holds the views of exactly one inflated tree and is immutable once built, so inflating the
 * layout again needs a new binding.
 */
public final class FragmentCircleChatBinding implements ViewBinding {
  /**
   * Holds the root passed to bind and is exposed only through getRoot; it is the same object as
   * circleChatRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout circleChatAvatarFrame;

  @NonNull
  public final ImageView circleChatAvatarImage;

  @NonNull
  public final TextView circleChatAvatarPlaceholder;

  @NonNull
  public final ImageButton circleChatBackButton;

  @NonNull
  public final ImageButton circleChatCardButton;

  @NonNull
  public final TextView circleChatEmptyState;

  @NonNull
  public final ImageButton circleChatMapButton;

  @NonNull
  public final TextView circleChatMapShareCountBadge;

  @NonNull
  public final LinearLayout circleChatMembersRow;

  @NonNull
  public final RecyclerView circleChatMessageList;

  @NonNull
  public final ImageButton circleChatPhotoButton;

  /**
   * Not found by id: bind assigns the root view itself here, so this field and getRoot return the
   * same LinearLayout.
   */
  @NonNull
  public final LinearLayout circleChatRoot;

  @NonNull
  public final EditText circleChatScreenInput;

  @NonNull
  public final TextView circleChatScreenName;

  @NonNull
  public final ImageButton circleChatScreenSendButton;

  @NonNull
  public final ImageButton circleChatVoiceButton;

  @NonNull
  public final ImageButton circleChatVoiceInputButton;

  @NonNull
  public final TextView circleChatVoiceParticipantBadge;

  /**
   * Private, so bind is the only way to build an instance; it stores references without checking
   * them and relies on bind having rejected any null lookup.
   */
  private FragmentCircleChatBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout circleChatAvatarFrame, @NonNull ImageView circleChatAvatarImage,
      @NonNull TextView circleChatAvatarPlaceholder, @NonNull ImageButton circleChatBackButton,
      @NonNull ImageButton circleChatCardButton, @NonNull TextView circleChatEmptyState,
      @NonNull ImageButton circleChatMapButton, @NonNull TextView circleChatMapShareCountBadge,
      @NonNull LinearLayout circleChatMembersRow, @NonNull RecyclerView circleChatMessageList,
      @NonNull ImageButton circleChatPhotoButton, @NonNull LinearLayout circleChatRoot,
      @NonNull EditText circleChatScreenInput, @NonNull TextView circleChatScreenName,
      @NonNull ImageButton circleChatScreenSendButton, @NonNull ImageButton circleChatVoiceButton,
      @NonNull ImageButton circleChatVoiceInputButton,
      @NonNull TextView circleChatVoiceParticipantBadge) {
    this.rootView = rootView;
    this.circleChatAvatarFrame = circleChatAvatarFrame;
    this.circleChatAvatarImage = circleChatAvatarImage;
    this.circleChatAvatarPlaceholder = circleChatAvatarPlaceholder;
    this.circleChatBackButton = circleChatBackButton;
    this.circleChatCardButton = circleChatCardButton;
    this.circleChatEmptyState = circleChatEmptyState;
    this.circleChatMapButton = circleChatMapButton;
    this.circleChatMapShareCountBadge = circleChatMapShareCountBadge;
    this.circleChatMembersRow = circleChatMembersRow;
    this.circleChatMessageList = circleChatMessageList;
    this.circleChatPhotoButton = circleChatPhotoButton;
    this.circleChatRoot = circleChatRoot;
    this.circleChatScreenInput = circleChatScreenInput;
    this.circleChatScreenName = circleChatScreenName;
    this.circleChatScreenSendButton = circleChatScreenSendButton;
    this.circleChatVoiceButton = circleChatVoiceButton;
    this.circleChatVoiceInputButton = circleChatVoiceInputButton;
    this.circleChatVoiceParticipantBadge = circleChatVoiceParticipantBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Narrows the ViewBinding return type to LinearLayout, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static FragmentCircleChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCircleChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and attaches by hand below; passing parent still lets the inflater
    // build the root's layout params from it. When attachToParent is true, parent must be
    // non-null, because addView is then called on it.
    View root = inflater.inflate(R.layout.fragment_circle_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs on the root whether or not it was attached, and throws if the inflated layout lacks a
    // required id.
    return bind(root);
  }

  @NonNull
  public static FragmentCircleChatBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported after the block.
    int id;
    // Each lookup writes its id into id first, so after a break that variable names the view that
    // was not found. For example, if the avatar frame and image resolve but
    // circleChatAvatarPlaceholder returns null, the break leaves id equal to
    // R.id.circleChatAvatarPlaceholder and no later lookup runs.
    missingId: {
      id = R.id.circleChatAvatarFrame;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when nothing matches. A view with this id but a different type would fail with
      // ClassCastException at this assignment.
      FrameLayout circleChatAvatarFrame = ViewBindings.findChildViewById(rootView, id);
      if (circleChatAvatarFrame == null) {
        break missingId;
      }

      id = R.id.circleChatAvatarImage;
      ImageView circleChatAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (circleChatAvatarImage == null) {
        break missingId;
      }

      id = R.id.circleChatAvatarPlaceholder;
      TextView circleChatAvatarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (circleChatAvatarPlaceholder == null) {
        break missingId;
      }

      id = R.id.circleChatBackButton;
      ImageButton circleChatBackButton = ViewBindings.findChildViewById(rootView, id);
      if (circleChatBackButton == null) {
        break missingId;
      }

      id = R.id.circleChatCardButton;
      ImageButton circleChatCardButton = ViewBindings.findChildViewById(rootView, id);
      if (circleChatCardButton == null) {
        break missingId;
      }

      id = R.id.circleChatEmptyState;
      TextView circleChatEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (circleChatEmptyState == null) {
        break missingId;
      }

      id = R.id.circleChatMapButton;
      ImageButton circleChatMapButton = ViewBindings.findChildViewById(rootView, id);
      if (circleChatMapButton == null) {
        break missingId;
      }

      id = R.id.circleChatMapShareCountBadge;
      TextView circleChatMapShareCountBadge = ViewBindings.findChildViewById(rootView, id);
      if (circleChatMapShareCountBadge == null) {
        break missingId;
      }

      id = R.id.circleChatMembersRow;
      LinearLayout circleChatMembersRow = ViewBindings.findChildViewById(rootView, id);
      if (circleChatMembersRow == null) {
        break missingId;
      }

      id = R.id.circleChatMessageList;
      RecyclerView circleChatMessageList = ViewBindings.findChildViewById(rootView, id);
      if (circleChatMessageList == null) {
        break missingId;
      }

      id = R.id.circleChatPhotoButton;
      ImageButton circleChatPhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (circleChatPhotoButton == null) {
        break missingId;
      }

      // Uses the root directly rather than looking it up by id. This cast throws
      // ClassCastException if the layout's outermost view is not a LinearLayout.
      LinearLayout circleChatRoot = (LinearLayout) rootView;

      id = R.id.circleChatScreenInput;
      EditText circleChatScreenInput = ViewBindings.findChildViewById(rootView, id);
      if (circleChatScreenInput == null) {
        break missingId;
      }

      id = R.id.circleChatScreenName;
      TextView circleChatScreenName = ViewBindings.findChildViewById(rootView, id);
      if (circleChatScreenName == null) {
        break missingId;
      }

      id = R.id.circleChatScreenSendButton;
      ImageButton circleChatScreenSendButton = ViewBindings.findChildViewById(rootView, id);
      if (circleChatScreenSendButton == null) {
        break missingId;
      }

      id = R.id.circleChatVoiceButton;
      ImageButton circleChatVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (circleChatVoiceButton == null) {
        break missingId;
      }

      id = R.id.circleChatVoiceInputButton;
      ImageButton circleChatVoiceInputButton = ViewBindings.findChildViewById(rootView, id);
      if (circleChatVoiceInputButton == null) {
        break missingId;
      }

      id = R.id.circleChatVoiceParticipantBadge;
      TextView circleChatVoiceParticipantBadge = ViewBindings.findChildViewById(rootView, id);
      if (circleChatVoiceParticipantBadge == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups have succeeded; the root is cast again for the
      // private rootView field.
      return new FragmentCircleChatBinding((LinearLayout) rootView, circleChatAvatarFrame,
          circleChatAvatarImage, circleChatAvatarPlaceholder, circleChatBackButton,
          circleChatCardButton, circleChatEmptyState, circleChatMapButton,
          circleChatMapShareCountBadge, circleChatMembersRow, circleChatMessageList,
          circleChatPhotoButton, circleChatRoot, circleChatScreenInput, circleChatScreenName,
          circleChatScreenSendButton, circleChatVoiceButton, circleChatVoiceInputButton,
          circleChatVoiceParticipantBadge);
    }
    // getResourceName expands the int id into its full name of the form package:id/entry, so the
    // message ends with, for example, id/circleChatAvatarPlaceholder.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
