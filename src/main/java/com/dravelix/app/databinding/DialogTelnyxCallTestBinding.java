/*
 * Collects the sixteen child views of a call-test dialog layout into public final fields: six
 * image buttons, three plain buttons, three text views and four LinearLayout rows. Either inflate
 * method creates the tree and passes its root to bind. bind finds each view by id, throws on the
 * first missing one, and only then constructs the binding. Instances hold no state beyond these
 * references, so any showing, hiding or wiring of the rows and buttons is done by the code that
 * owns the binding.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Implements ViewBinding; getRoot is its only instance method, and the views are exposed as public
 * final fields.
 */
public final class DialogTelnyxCallTestBinding implements ViewBinding {
  /**
   * Typed as FrameLayout since bind casts the inflated root to it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton telnyxTestAcceptButton;

  @NonNull
  public final TextView telnyxTestAvatarInitial;

  @NonNull
  public final ImageButton telnyxTestCallButton;

  @NonNull
  public final Button telnyxTestCloseButton;

  @NonNull
  public final ImageButton telnyxTestDeclineButton;

  @NonNull
  public final ImageButton telnyxTestEndButton;

  @NonNull
  public final LinearLayout telnyxTestIdleCallRow;

  @NonNull
  public final LinearLayout telnyxTestInCallRow;

  @NonNull
  public final LinearLayout telnyxTestIncomingRow;

  @NonNull
  public final TextView telnyxTestIncomingText;

  @NonNull
  public final ImageButton telnyxTestMuteButton;

  @NonNull
  public final Button telnyxTestRegisterAButton;

  @NonNull
  public final Button telnyxTestRegisterBButton;

  @NonNull
  public final LinearLayout telnyxTestRegisterRow;

  @NonNull
  public final ImageButton telnyxTestSpeakerButton;

  @NonNull
  public final TextView telnyxTestStatusText;

  /**
   * Takes the root and all sixteen views in the same order bind finds them; being private, it runs
   * only after every lookup has returned a non-null view.
   */
  private DialogTelnyxCallTestBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton telnyxTestAcceptButton, @NonNull TextView telnyxTestAvatarInitial,
      @NonNull ImageButton telnyxTestCallButton, @NonNull Button telnyxTestCloseButton,
      @NonNull ImageButton telnyxTestDeclineButton, @NonNull ImageButton telnyxTestEndButton,
      @NonNull LinearLayout telnyxTestIdleCallRow, @NonNull LinearLayout telnyxTestInCallRow,
      @NonNull LinearLayout telnyxTestIncomingRow, @NonNull TextView telnyxTestIncomingText,
      @NonNull ImageButton telnyxTestMuteButton, @NonNull Button telnyxTestRegisterAButton,
      @NonNull Button telnyxTestRegisterBButton, @NonNull LinearLayout telnyxTestRegisterRow,
      @NonNull ImageButton telnyxTestSpeakerButton, @NonNull TextView telnyxTestStatusText) {
    this.rootView = rootView;
    this.telnyxTestAcceptButton = telnyxTestAcceptButton;
    this.telnyxTestAvatarInitial = telnyxTestAvatarInitial;
    this.telnyxTestCallButton = telnyxTestCallButton;
    this.telnyxTestCloseButton = telnyxTestCloseButton;
    this.telnyxTestDeclineButton = telnyxTestDeclineButton;
    this.telnyxTestEndButton = telnyxTestEndButton;
    this.telnyxTestIdleCallRow = telnyxTestIdleCallRow;
    this.telnyxTestInCallRow = telnyxTestInCallRow;
    this.telnyxTestIncomingRow = telnyxTestIncomingRow;
    this.telnyxTestIncomingText = telnyxTestIncomingText;
    this.telnyxTestMuteButton = telnyxTestMuteButton;
    this.telnyxTestRegisterAButton = telnyxTestRegisterAButton;
    this.telnyxTestRegisterBButton = telnyxTestRegisterBButton;
    this.telnyxTestRegisterRow = telnyxTestRegisterRow;
    this.telnyxTestSpeakerButton = telnyxTestSpeakerButton;
    this.telnyxTestStatusText = telnyxTestStatusText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTelnyxCallTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attachment: the root's layout_ attributes are not applied, and the caller
    // must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTelnyxCallTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when one is given, but the inflater never attaches; that is
    // left to addView, so attachToParent alone decides it.
    View root = inflater.inflate(R.layout.dialog_telnyx_call_test, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so the view is already in parent when bind runs; bind works
      // the same either way because it only searches under the root view.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTelnyxCallTestBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id left in "id" for the error message.
    int id;
    // The sixteen lookups run in the alphabetical order of their id names. If both the mute button
    // and the status text are missing, the mute button's id is reported, since it is tried
    // eleventh and the status text sixteenth.
    missingId: {
      id = R.id.telnyxTestAcceptButton;
      ImageButton telnyxTestAcceptButton = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestAcceptButton == null) {
        break missingId;
      }

      id = R.id.telnyxTestAvatarInitial;
      TextView telnyxTestAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestAvatarInitial == null) {
        break missingId;
      }

      id = R.id.telnyxTestCallButton;
      ImageButton telnyxTestCallButton = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestCallButton == null) {
        break missingId;
      }

      id = R.id.telnyxTestCloseButton;
      Button telnyxTestCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestCloseButton == null) {
        break missingId;
      }

      id = R.id.telnyxTestDeclineButton;
      ImageButton telnyxTestDeclineButton = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestDeclineButton == null) {
        break missingId;
      }

      id = R.id.telnyxTestEndButton;
      ImageButton telnyxTestEndButton = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestEndButton == null) {
        break missingId;
      }

      id = R.id.telnyxTestIdleCallRow;
      LinearLayout telnyxTestIdleCallRow = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestIdleCallRow == null) {
        break missingId;
      }

      id = R.id.telnyxTestInCallRow;
      LinearLayout telnyxTestInCallRow = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestInCallRow == null) {
        break missingId;
      }

      id = R.id.telnyxTestIncomingRow;
      LinearLayout telnyxTestIncomingRow = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestIncomingRow == null) {
        break missingId;
      }

      id = R.id.telnyxTestIncomingText;
      TextView telnyxTestIncomingText = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestIncomingText == null) {
        break missingId;
      }

      id = R.id.telnyxTestMuteButton;
      ImageButton telnyxTestMuteButton = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestMuteButton == null) {
        break missingId;
      }

      id = R.id.telnyxTestRegisterAButton;
      Button telnyxTestRegisterAButton = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestRegisterAButton == null) {
        break missingId;
      }

      id = R.id.telnyxTestRegisterBButton;
      Button telnyxTestRegisterBButton = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestRegisterBButton == null) {
        break missingId;
      }

      id = R.id.telnyxTestRegisterRow;
      LinearLayout telnyxTestRegisterRow = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestRegisterRow == null) {
        break missingId;
      }

      id = R.id.telnyxTestSpeakerButton;
      ImageButton telnyxTestSpeakerButton = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestSpeakerButton == null) {
        break missingId;
      }

      id = R.id.telnyxTestStatusText;
      TextView telnyxTestStatusText = ViewBindings.findChildViewById(rootView, id);
      if (telnyxTestStatusText == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups returned non-null views; the cast throws
      // ClassCastException if the root is not a FrameLayout.
      return new DialogTelnyxCallTestBinding((FrameLayout) rootView, telnyxTestAcceptButton,
          telnyxTestAvatarInitial, telnyxTestCallButton, telnyxTestCloseButton,
          telnyxTestDeclineButton, telnyxTestEndButton, telnyxTestIdleCallRow, telnyxTestInCallRow,
          telnyxTestIncomingRow, telnyxTestIncomingText, telnyxTestMuteButton,
          telnyxTestRegisterAButton, telnyxTestRegisterBButton, telnyxTestRegisterRow,
          telnyxTestSpeakerButton, telnyxTestStatusText);
    }
    // Gets here only by a break, so id holds the id of the lookup that failed; getResourceName
    // turns that int into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks any of the sixteen views fails at bind time, rather than leaving a null
    // in a @NonNull field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
