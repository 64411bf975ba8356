/*
 * Binds the views of the fragment_chat layout to typed final fields. The layout has a LinearLayout
 * root holding a message list, a text input, image buttons, a peer name, avatar and flag images,
 * and a plain view. The inflate overloads build the view tree and pass it to bind, which looks up
 * each required child by id in a fixed order and throws at the first one missing, so a returned
 * binding has all twenty public fields set. chatRoot is the root view itself rather than a child,
 * so it and getRoot return the same object.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class FragmentChatBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; it is the same LinearLayout object as the public
   * chatRoot field, so either reaches the root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton chatBackButton;

  @NonNull
  public final ImageButton chatCallButton;

  @NonNull
  public final ImageButton chatCallListButton;

  @NonNull
  public final ImageButton chatCardButton;

  @NonNull
  public final TextView chatEmptyState;

  @NonNull
  public final ImageButton chatGeoAlertsButton;

  @NonNull
  public final EditText chatInput;

  @NonNull
  public final ImageButton chatLocationButton;

  @NonNull
  public final RecyclerView chatMessageList;

  @NonNull
  public final ImageView chatMyLanguageFlag;

  @NonNull
  public final ImageView chatPeerAvatar;

  @NonNull
  public final ImageView chatPeerLanguageFlag;

  @NonNull
  public final LinearLayout chatPeerLanguageRow;

  /**
   * Typed as a plain View, so only View methods such as visibility or background are available
   * through this field without a cast.
   */
  @NonNull
  public final View chatPeerLocationDot;

  @NonNull
  public final TextView chatPeerName;

  @NonNull
  public final ImageButton chatPhotoButton;

  /**
   * Holds the root layout under its own id; bind fills it by casting rootView instead of a child
   * lookup, so it can never be reported missing.
   */
  @NonNull
  public final LinearLayout chatRoot;

  @NonNull
  public final ImageButton chatSendButton;

  @NonNull
  public final ImageButton chatVideoCallButton;

  @NonNull
  public final ImageButton chatVoiceInputButton;

  /**
   * Private, so bind is the only path that builds an instance, and bind passes references only
   * after all nineteen child lookups succeed.
   */
  private FragmentChatBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton chatBackButton, @NonNull ImageButton chatCallButton,
      @NonNull ImageButton chatCallListButton, @NonNull ImageButton chatCardButton,
      @NonNull TextView chatEmptyState, @NonNull ImageButton chatGeoAlertsButton,
      @NonNull EditText chatInput, @NonNull ImageButton chatLocationButton,
      @NonNull RecyclerView chatMessageList, @NonNull ImageView chatMyLanguageFlag,
      @NonNull ImageView chatPeerAvatar, @NonNull ImageView chatPeerLanguageFlag,
      @NonNull LinearLayout chatPeerLanguageRow, @NonNull View chatPeerLocationDot,
      @NonNull TextView chatPeerName, @NonNull ImageButton chatPhotoButton,
      @NonNull LinearLayout chatRoot, @NonNull ImageButton chatSendButton,
      @NonNull ImageButton chatVideoCallButton, @NonNull ImageButton chatVoiceInputButton) {
    this.rootView = rootView;
    this.chatBackButton = chatBackButton;
    this.chatCallButton = chatCallButton;
    this.chatCallListButton = chatCallListButton;
    this.chatCardButton = chatCardButton;
    this.chatEmptyState = chatEmptyState;
    this.chatGeoAlertsButton = chatGeoAlertsButton;
    this.chatInput = chatInput;
    this.chatLocationButton = chatLocationButton;
    this.chatMessageList = chatMessageList;
    this.chatMyLanguageFlag = chatMyLanguageFlag;
    this.chatPeerAvatar = chatPeerAvatar;
    this.chatPeerLanguageFlag = chatPeerLanguageFlag;
    this.chatPeerLanguageRow = chatPeerLanguageRow;
    this.chatPeerLocationDot = chatPeerLocationDot;
    this.chatPeerName = chatPeerName;
    this.chatPhotoButton = chatPhotoButton;
    this.chatRoot = chatRoot;
    this.chatSendButton = chatSendButton;
    this.chatVideoCallButton = chatVideoCallButton;
    this.chatVoiceInputButton = chatVoiceInputButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument overload with no parent and no attachment; the caller must place
   * getRoot() into a hierarchy itself.
   */
  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout's own root rather than
    // parent, which bind then casts to LinearLayout; parent, when given, only supplies layout
    // parameters.
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    // A null parent with attachToParent set to true throws NullPointerException here, so callers
    // that request attachment must pass a container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view inflated from this layout by any means; a missing child id ends in
   * NullPointerException naming that id.
   */
  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in field order and the first failure wins: if chatInput and chatSendButton are
    // both absent, id still holds chatInput's value when the break fires, since chatInput is
    // checked earlier.
    missingId: {
      id = R.id.chatBackButton;
      ImageButton chatBackButton = ViewBindings.findChildViewById(rootView, id);
      if (chatBackButton == null) {
        break missingId;
      }

      id = R.id.chatCallButton;
      ImageButton chatCallButton = ViewBindings.findChildViewById(rootView, id);
      if (chatCallButton == null) {
        break missingId;
      }

      id = R.id.chatCallListButton;
      ImageButton chatCallListButton = ViewBindings.findChildViewById(rootView, id);
      if (chatCallListButton == null) {
        break missingId;
      }

      id = R.id.chatCardButton;
      ImageButton chatCardButton = ViewBindings.findChildViewById(rootView, id);
      if (chatCardButton == null) {
        break missingId;
      }

      id = R.id.chatEmptyState;
      TextView chatEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (chatEmptyState == null) {
        break missingId;
      }

      id = R.id.chatGeoAlertsButton;
      ImageButton chatGeoAlertsButton = ViewBindings.findChildViewById(rootView, id);
      if (chatGeoAlertsButton == null) {
        break missingId;
      }

      id = R.id.chatInput;
      EditText chatInput = ViewBindings.findChildViewById(rootView, id);
      if (chatInput == null) {
        break missingId;
      }

      id = R.id.chatLocationButton;
      ImageButton chatLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (chatLocationButton == null) {
        break missingId;
      }

      id = R.id.chatMessageList;
      RecyclerView chatMessageList = ViewBindings.findChildViewById(rootView, id);
      if (chatMessageList == null) {
        break missingId;
      }

      id = R.id.chatMyLanguageFlag;
      ImageView chatMyLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (chatMyLanguageFlag == null) {
        break missingId;
      }

      id = R.id.chatPeerAvatar;
      ImageView chatPeerAvatar = ViewBindings.findChildViewById(rootView, id);
      if (chatPeerAvatar == null) {
        break missingId;
      }

      id = R.id.chatPeerLanguageFlag;
      ImageView chatPeerLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (chatPeerLanguageFlag == null) {
        break missingId;
      }

      id = R.id.chatPeerLanguageRow;
      LinearLayout chatPeerLanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (chatPeerLanguageRow == null) {
        break missingId;
      }

      id = R.id.chatPeerLocationDot;
      View chatPeerLocationDot = ViewBindings.findChildViewById(rootView, id);
      if (chatPeerLocationDot == null) {
        break missingId;
      }

      id = R.id.chatPeerName;
      TextView chatPeerName = ViewBindings.findChildViewById(rootView, id);
      if (chatPeerName == null) {
        break missingId;
      }

      id = R.id.chatPhotoButton;
      ImageButton chatPhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (chatPhotoButton == null) {
        break missingId;
      }

      // chatRoot is the root itself, so it is taken straight from rootView by cast; this step
      // writes no id and can never break out of the block. A root of another type throws
      // ClassCastException here, before chatSendButton and the later children are checked.
      LinearLayout chatRoot = (LinearLayout) rootView;

      id = R.id.chatSendButton;
      ImageButton chatSendButton = ViewBindings.findChildViewById(rootView, id);
      if (chatSendButton == null) {
        break missingId;
      }

      id = R.id.chatVideoCallButton;
      ImageButton chatVideoCallButton = ViewBindings.findChildViewById(rootView, id);
      if (chatVideoCallButton == null) {
        break missingId;
      }

      id = R.id.chatVoiceInputButton;
      ImageButton chatVoiceInputButton = ViewBindings.findChildViewById(rootView, id);
      if (chatVoiceInputButton == null) {
        break missingId;
      }

      return new FragmentChatBinding((LinearLayout) rootView, chatBackButton, chatCallButton,
          chatCallListButton, chatCardButton, chatEmptyState, chatGeoAlertsButton, chatInput,
          chatLocationButton, chatMessageList, chatMyLanguageFlag, chatPeerAvatar,
          chatPeerLanguageFlag, chatPeerLanguageRow, chatPeerLocationDot, chatPeerName,
          chatPhotoButton, chatRoot, chatSendButton, chatVideoCallButton, chatVoiceInputButton);
    }
    // Reached only by a break; getResourceName converts the id into a package:type/entry name so
    // the exception message identifies the view. The NullPointerException then propagates to
    // whoever called bind or inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
