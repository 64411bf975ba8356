/*
 * Binds the peer-info dialog layout to twelve final view fields. These include image views, text
 * views, buttons, a container and three SwitchCompat toggles. The inflate overloads inflate the
 * tree without attaching it, optionally add the root to a parent, and then call bind. bind
 * verifies each id in a fixed order before it constructs the binding, so a caller either gets
 * every view non-null or gets a NullPointerException naming the first missing id.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Immutable after construction; callers read the public fields directly to fill in and wire up the
 * dialog.
 */
public final class DialogPeerInfoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView peerInfoAvatar;

  @NonNull
  public final Button peerInfoCloseButton;

  @NonNull
  public final TextView peerInfoCountry;

  /**
   * This and the other two toggles are typed as the AndroidX SwitchCompat, not the platform
   * Switch, so the layout must declare that widget class for these ids.
   */
  @NonNull
  public final SwitchCompat peerInfoEchoSwitch;

  @NonNull
  public final LinearLayout peerInfoGroupList;

  @NonNull
  public final TextView peerInfoLanguage;

  @NonNull
  public final ImageView peerInfoLanguageFlag;

  @NonNull
  public final TextView peerInfoName;

  @NonNull
  public final SwitchCompat peerInfoNoiseSwitch;

  @NonNull
  public final Button peerInfoSaveButton;

  @NonNull
  public final Button peerInfoSelfTranslationButton;

  @NonNull
  public final SwitchCompat peerInfoTextShareSwitch;

  private DialogPeerInfoBinding(@NonNull FrameLayout rootView, @NonNull ImageView peerInfoAvatar,
      @NonNull Button peerInfoCloseButton, @NonNull TextView peerInfoCountry,
      @NonNull SwitchCompat peerInfoEchoSwitch, @NonNull LinearLayout peerInfoGroupList,
      @NonNull TextView peerInfoLanguage, @NonNull ImageView peerInfoLanguageFlag,
      @NonNull TextView peerInfoName, @NonNull SwitchCompat peerInfoNoiseSwitch,
      @NonNull Button peerInfoSaveButton, @NonNull Button peerInfoSelfTranslationButton,
      @NonNull SwitchCompat peerInfoTextShareSwitch) {
    this.rootView = rootView;
    this.peerInfoAvatar = peerInfoAvatar;
    this.peerInfoCloseButton = peerInfoCloseButton;
    this.peerInfoCountry = peerInfoCountry;
    this.peerInfoEchoSwitch = peerInfoEchoSwitch;
    this.peerInfoGroupList = peerInfoGroupList;
    this.peerInfoLanguage = peerInfoLanguage;
    this.peerInfoLanguageFlag = peerInfoLanguageFlag;
    this.peerInfoName = peerInfoName;
    this.peerInfoNoiseSwitch = peerInfoNoiseSwitch;
    this.peerInfoSaveButton = peerInfoSaveButton;
    this.peerInfoSelfTranslationButton = peerInfoSelfTranslationButton;
    this.peerInfoTextShareSwitch = peerInfoTextShareSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPeerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to the inflater keeps the returned view as the layout root. The optional addView
   * afterwards does the attaching, and it needs parent to be non-null.
   */
  @NonNull
  public static DialogPeerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_peer_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPeerInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Twelve sequential lookups share one failure exit. The first null ends the block with id set
    // to that view's id, and later ids are never checked.
    missingId: {
      id = R.id.peerInfoAvatar;
      ImageView peerInfoAvatar = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoAvatar == null) {
        break missingId;
      }

      id = R.id.peerInfoCloseButton;
      Button peerInfoCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoCloseButton == null) {
        break missingId;
      }

      id = R.id.peerInfoCountry;
      TextView peerInfoCountry = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoCountry == null) {
        break missingId;
      }

      // The generic lookup returns the view as SwitchCompat. If the view with this id is a
      // different class, assigning it to this variable throws ClassCastException rather than
      // producing null.
      id = R.id.peerInfoEchoSwitch;
      SwitchCompat peerInfoEchoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoEchoSwitch == null) {
        break missingId;
      }

      id = R.id.peerInfoGroupList;
      LinearLayout peerInfoGroupList = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoGroupList == null) {
        break missingId;
      }

      id = R.id.peerInfoLanguage;
      TextView peerInfoLanguage = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoLanguage == null) {
        break missingId;
      }

      id = R.id.peerInfoLanguageFlag;
      ImageView peerInfoLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoLanguageFlag == null) {
        break missingId;
      }

      id = R.id.peerInfoName;
      TextView peerInfoName = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoName == null) {
        break missingId;
      }

      id = R.id.peerInfoNoiseSwitch;
      SwitchCompat peerInfoNoiseSwitch = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoNoiseSwitch == null) {
        break missingId;
      }

      id = R.id.peerInfoSaveButton;
      Button peerInfoSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoSaveButton == null) {
        break missingId;
      }

      id = R.id.peerInfoSelfTranslationButton;
      Button peerInfoSelfTranslationButton = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoSelfTranslationButton == null) {
        break missingId;
      }

      id = R.id.peerInfoTextShareSwitch;
      SwitchCompat peerInfoTextShareSwitch = ViewBindings.findChildViewById(rootView, id);
      if (peerInfoTextShareSwitch == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed. The cast requires the layout root to be a
      // FrameLayout.
      return new DialogPeerInfoBinding((FrameLayout) rootView, peerInfoAvatar, peerInfoCloseButton,
          peerInfoCountry, peerInfoEchoSwitch, peerInfoGroupList, peerInfoLanguage,
          peerInfoLanguageFlag, peerInfoName, peerInfoNoiseSwitch, peerInfoSaveButton,
          peerInfoSelfTranslationButton, peerInfoTextShareSwitch);
    }
    // For example, if only peerInfoSaveButton is missing, nine lookups pass, the tenth fails, and
    // the message names ":id/peerInfoSaveButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
