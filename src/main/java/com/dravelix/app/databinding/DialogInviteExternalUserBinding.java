/*
 * Inflates the invite-an-external-user layout and keeps direct references to its twenty child
 * views, so callers never need to search by id. The flow always ends in bind: the inflate
 * overloads create the view tree and pass its root to bind. bind checks the ids one at a time and
 * builds the object only when every child is found. Each reference is final and is set once in the
 * private constructor. The views shown on screen and these fields are therefore the same objects
 * for as long as the binding lives.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Immutable holder for one inflated copy of the layout. Its only construction path is bind, so an
 * instance whose views are missing can never exist.
 */
public final class DialogInviteExternalUserBinding implements ViewBinding {
  /**
   * Top-level container of the layout, returned by getRoot. bind casts the passed root to
   * FrameLayout, so the layout's root element must be a FrameLayout (or a subclass of it).
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView inviteChannelLabel;

  @NonNull
  public final Switch inviteChannelSwitch;

  @NonNull
  public final Button inviteCreateButton;

  @NonNull
  public final Spinner inviteDurationSpinner;

  @NonNull
  public final EditText inviteEmailInput;

  @NonNull
  public final TextView inviteEmailStatusText;

  @NonNull
  public final Button inviteExternalUserCloseButton;

  @NonNull
  public final EditText inviteGuestNameInput;

  @NonNull
  public final TextView inviteHistoryEmptyText;

  @NonNull
  public final LinearLayout inviteHistoryList;

  @NonNull
  public final Button inviteLinkCopyButton;

  @NonNull
  public final TextView inviteLinkText;

  @NonNull
  public final EditText inviteMessageInput;

  @NonNull
  public final ProgressBar inviteProgress;

  @NonNull
  public final LinearLayout inviteResultSection;

  @NonNull
  public final Button inviteSendEmailButton;

  @NonNull
  public final Button inviteTelegramButton;

  @NonNull
  public final TextView inviteTranslationLabel;

  @NonNull
  public final Switch inviteTranslationSwitch;

  @NonNull
  public final Button inviteWhatsappButton;

  /**
   * Private, so every instance comes from bind, which has already checked each argument against
   * null. The parameter order must match the argument order of the call in bind, because many
   * parameters share a type and a swap would still compile.
   */
  private DialogInviteExternalUserBinding(@NonNull FrameLayout rootView,
      @NonNull TextView inviteChannelLabel, @NonNull Switch inviteChannelSwitch,
      @NonNull Button inviteCreateButton, @NonNull Spinner inviteDurationSpinner,
      @NonNull EditText inviteEmailInput, @NonNull TextView inviteEmailStatusText,
      @NonNull Button inviteExternalUserCloseButton, @NonNull EditText inviteGuestNameInput,
      @NonNull TextView inviteHistoryEmptyText, @NonNull LinearLayout inviteHistoryList,
      @NonNull Button inviteLinkCopyButton, @NonNull TextView inviteLinkText,
      @NonNull EditText inviteMessageInput, @NonNull ProgressBar inviteProgress,
      @NonNull LinearLayout inviteResultSection, @NonNull Button inviteSendEmailButton,
      @NonNull Button inviteTelegramButton, @NonNull TextView inviteTranslationLabel,
      @NonNull Switch inviteTranslationSwitch, @NonNull Button inviteWhatsappButton) {
    this.rootView = rootView;
    this.inviteChannelLabel = inviteChannelLabel;
    this.inviteChannelSwitch = inviteChannelSwitch;
    this.inviteCreateButton = inviteCreateButton;
    this.inviteDurationSpinner = inviteDurationSpinner;
    this.inviteEmailInput = inviteEmailInput;
    this.inviteEmailStatusText = inviteEmailStatusText;
    this.inviteExternalUserCloseButton = inviteExternalUserCloseButton;
    this.inviteGuestNameInput = inviteGuestNameInput;
    this.inviteHistoryEmptyText = inviteHistoryEmptyText;
    this.inviteHistoryList = inviteHistoryList;
    this.inviteLinkCopyButton = inviteLinkCopyButton;
    this.inviteLinkText = inviteLinkText;
    this.inviteMessageInput = inviteMessageInput;
    this.inviteProgress = inviteProgress;
    this.inviteResultSection = inviteResultSection;
    this.inviteSendEmailButton = inviteSendEmailButton;
    this.inviteTelegramButton = inviteTelegramButton;
    this.inviteTranslationLabel = inviteTranslationLabel;
    this.inviteTranslationSwitch = inviteTranslationSwitch;
    this.inviteWhatsappButton = inviteWhatsappButton;
  }

  /**
   * Returns the same root object on every call. Callers add this view to a dialog or parent
   * themselves; the child fields point into this tree.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent and no attaching. The root's layout params then come from no
   * parent, so the caller is responsible for sizing when it places the view.
   */
  @NonNull
  public static DialogInviteExternalUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout against parent, optionally attaches the root to it, and hands the root to
   * bind. The result is either a complete binding or an exception from bind.
   */
  @NonNull
  public static DialogInviteExternalUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent forced to false, so this call returns the layout's own root.
    // Passing true to LayoutInflater would return parent instead, and bind would then search and
    // cast the wrong view. parent still supplies layout params when it is non-null.
    View root = inflater.inflate(R.layout.dialog_invite_external_user, parent, false);
    // Attaching is done here by hand, after inflation, so the returned root stays the layout root
    // either way. When attachToParent is true, the caller must pass a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required child under rootView and returns a binding only if all twenty are
   * present. The checks run in field order, and the first missing id ends the search. That id is
   * the one reported in the thrown NullPointerException.
   */
  @NonNull
  public static DialogInviteExternalUserBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block acts as a single exit for the missing-view case. Any failed lookup breaks
    // out of it with id still holding the id that failed. Reaching the end of the block means
    // every view was found and the method returns, so the code after the block runs only on
    // failure.
    missingId: {
      // id is assigned before each lookup so the failure path can name the exact view. For
      // example, if inviteEmailInput is absent, the first four lookups succeed, the fifth returns
      // null, and the exception names inviteEmailInput, not a later id.
      id = R.id.inviteChannelLabel;
      TextView inviteChannelLabel = ViewBindings.findChildViewById(rootView, id);
      if (inviteChannelLabel == null) {
        break missingId;
      }

      id = R.id.inviteChannelSwitch;
      Switch inviteChannelSwitch = ViewBindings.findChildViewById(rootView, id);
      if (inviteChannelSwitch == null) {
        break missingId;
      }

      id = R.id.inviteCreateButton;
      Button inviteCreateButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteCreateButton == null) {
        break missingId;
      }

      id = R.id.inviteDurationSpinner;
      Spinner inviteDurationSpinner = ViewBindings.findChildViewById(rootView, id);
      if (inviteDurationSpinner == null) {
        break missingId;
      }

      id = R.id.inviteEmailInput;
      EditText inviteEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (inviteEmailInput == null) {
        break missingId;
      }

      id = R.id.inviteEmailStatusText;
      TextView inviteEmailStatusText = ViewBindings.findChildViewById(rootView, id);
      if (inviteEmailStatusText == null) {
        break missingId;
      }

      id = R.id.inviteExternalUserCloseButton;
      Button inviteExternalUserCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteExternalUserCloseButton == null) {
        break missingId;
      }

      id = R.id.inviteGuestNameInput;
      EditText inviteGuestNameInput = ViewBindings.findChildViewById(rootView, id);
      if (inviteGuestNameInput == null) {
        break missingId;
      }

      id = R.id.inviteHistoryEmptyText;
      TextView inviteHistoryEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (inviteHistoryEmptyText == null) {
        break missingId;
      }

      id = R.id.inviteHistoryList;
      LinearLayout inviteHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (inviteHistoryList == null) {
        break missingId;
      }

      id = R.id.inviteLinkCopyButton;
      Button inviteLinkCopyButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteLinkCopyButton == null) {
        break missingId;
      }

      id = R.id.inviteLinkText;
      TextView inviteLinkText = ViewBindings.findChildViewById(rootView, id);
      if (inviteLinkText == null) {
        break missingId;
      }

      id = R.id.inviteMessageInput;
      EditText inviteMessageInput = ViewBindings.findChildViewById(rootView, id);
      if (inviteMessageInput == null) {
        break missingId;
      }

      id = R.id.inviteProgress;
      ProgressBar inviteProgress = ViewBindings.findChildViewById(rootView, id);
      if (inviteProgress == null) {
        break missingId;
      }

      id = R.id.inviteResultSection;
      LinearLayout inviteResultSection = ViewBindings.findChildViewById(rootView, id);
      if (inviteResultSection == null) {
        break missingId;
      }

      id = R.id.inviteSendEmailButton;
      Button inviteSendEmailButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteSendEmailButton == null) {
        break missingId;
      }

      id = R.id.inviteTelegramButton;
      Button inviteTelegramButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteTelegramButton == null) {
        break missingId;
      }

      id = R.id.inviteTranslationLabel;
      TextView inviteTranslationLabel = ViewBindings.findChildViewById(rootView, id);
      if (inviteTranslationLabel == null) {
        break missingId;
      }

      id = R.id.inviteTranslationSwitch;
      Switch inviteTranslationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (inviteTranslationSwitch == null) {
        break missingId;
      }

      id = R.id.inviteWhatsappButton;
      Button inviteWhatsappButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteWhatsappButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a FrameLayout. That would happen,
      // for example, if bind is called on a view from some other layout that happens to contain
      // all these ids.
      return new DialogInviteExternalUserBinding((FrameLayout) rootView, inviteChannelLabel,
          inviteChannelSwitch, inviteCreateButton, inviteDurationSpinner, inviteEmailInput,
          inviteEmailStatusText, inviteExternalUserCloseButton, inviteGuestNameInput,
          inviteHistoryEmptyText, inviteHistoryList, inviteLinkCopyButton, inviteLinkText,
          inviteMessageInput, inviteProgress, inviteResultSection, inviteSendEmailButton,
          inviteTelegramButton, inviteTranslationLabel, inviteTranslationSwitch,
          inviteWhatsappButton);
    }
    // Turns the numeric id into its full resource name, in the package:type/entry form, so the
    // message reads, for example, "Missing required view with ID:
    // com.dravelix.app:id/inviteLinkText". This is easier to act on than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
