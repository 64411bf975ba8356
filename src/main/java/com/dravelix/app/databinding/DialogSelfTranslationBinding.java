/*
 * Binds the dialog_self_translation layout into one object that holds its FrameLayout root and 25
 * typed child views. These are buttons, image buttons, two spinners, a seek bar, several layouts
 * and text views, and one SelfVolumeTicksView. The overload without a parent and the one with a
 * parent both inflate the layout and pass the root to bind. bind looks up the ids one by one in a
 * fixed order and builds the object only when all of them are found. The first id missing in that
 * order is the one reported, so views later in the list are never checked once an earlier one
 * fails.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;
import com.dravelix.app.ui.chat.SelfVolumeTicksView;

public final class DialogSelfTranslationBinding implements ViewBinding {
  /**
   * The root returned by getRoot; the whole layout is reached through it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout selfButtonsRow;

  @NonNull
  public final Button selfCloseButton;

  @NonNull
  public final Button selfDirectionButton;

  /**
   * Typed as plain View, so any view type carrying this id passes the lookup, and callers get only
   * View methods without a cast.
   */
  @NonNull
  public final View selfLevelBar;

  @NonNull
  public final FrameLayout selfMeterTrack;

  @NonNull
  public final Spinner selfOwnLanguageSpinner;

  @NonNull
  public final ImageButton selfReplayButton;

  @NonNull
  public final ImageButton selfReverseButton;

  @NonNull
  public final TextView selfReverseCode;

  @NonNull
  public final FrameLayout selfReverseFrame;

  @NonNull
  public final ImageButton selfSaveLanguagesButton;

  @NonNull
  public final TextView selfStatusText;

  @NonNull
  public final ImageButton selfTalkButton;

  @NonNull
  public final TextView selfTalkCode;

  @NonNull
  public final FrameLayout selfTalkFrame;

  @NonNull
  public final LinearLayout selfTalkRow;

  @NonNull
  public final Spinner selfTargetLanguageSpinner;

  @NonNull
  public final TextView selfTextWindow;

  @NonNull
  public final TextView selfTimerText;

  @NonNull
  public final LinearLayout selfVolumeBlock;

  @NonNull
  public final Button selfVolumeMinusButton;

  @NonNull
  public final Button selfVolumePlusButton;

  @NonNull
  public final SeekBar selfVolumeSeekBar;

  /**
   * A view class from the app's own chat UI package; the layout must declare this exact class or a
   * subclass under this id, or bind fails with a cast error.
   */
  @NonNull
  public final SelfVolumeTicksView selfVolumeTicks;

  @NonNull
  public final TextView selfVolumeValueText;

  /**
   * The constructor is private, so instances come only from bind, which has already checked every
   * argument for null. Each field is final and is set once here.
   */
  private DialogSelfTranslationBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout selfButtonsRow, @NonNull Button selfCloseButton,
      @NonNull Button selfDirectionButton, @NonNull View selfLevelBar,
      @NonNull FrameLayout selfMeterTrack, @NonNull Spinner selfOwnLanguageSpinner,
      @NonNull ImageButton selfReplayButton, @NonNull ImageButton selfReverseButton,
      @NonNull TextView selfReverseCode, @NonNull FrameLayout selfReverseFrame,
      @NonNull ImageButton selfSaveLanguagesButton, @NonNull TextView selfStatusText,
      @NonNull ImageButton selfTalkButton, @NonNull TextView selfTalkCode,
      @NonNull FrameLayout selfTalkFrame, @NonNull LinearLayout selfTalkRow,
      @NonNull Spinner selfTargetLanguageSpinner, @NonNull TextView selfTextWindow,
      @NonNull TextView selfTimerText, @NonNull LinearLayout selfVolumeBlock,
      @NonNull Button selfVolumeMinusButton, @NonNull Button selfVolumePlusButton,
      @NonNull SeekBar selfVolumeSeekBar, @NonNull SelfVolumeTicksView selfVolumeTicks,
      @NonNull TextView selfVolumeValueText) {
    this.rootView = rootView;
    this.selfButtonsRow = selfButtonsRow;
    this.selfCloseButton = selfCloseButton;
    this.selfDirectionButton = selfDirectionButton;
    this.selfLevelBar = selfLevelBar;
    this.selfMeterTrack = selfMeterTrack;
    this.selfOwnLanguageSpinner = selfOwnLanguageSpinner;
    this.selfReplayButton = selfReplayButton;
    this.selfReverseButton = selfReverseButton;
    this.selfReverseCode = selfReverseCode;
    this.selfReverseFrame = selfReverseFrame;
    this.selfSaveLanguagesButton = selfSaveLanguagesButton;
    this.selfStatusText = selfStatusText;
    this.selfTalkButton = selfTalkButton;
    this.selfTalkCode = selfTalkCode;
    this.selfTalkFrame = selfTalkFrame;
    this.selfTalkRow = selfTalkRow;
    this.selfTargetLanguageSpinner = selfTargetLanguageSpinner;
    this.selfTextWindow = selfTextWindow;
    this.selfTimerText = selfTimerText;
    this.selfVolumeBlock = selfVolumeBlock;
    this.selfVolumeMinusButton = selfVolumeMinusButton;
    this.selfVolumePlusButton = selfVolumePlusButton;
    this.selfVolumeSeekBar = selfVolumeSeekBar;
    this.selfVolumeTicks = selfVolumeTicks;
    this.selfVolumeValueText = selfVolumeValueText;
  }

  /**
   * Returns the same FrameLayout that was passed to bind. Callers hand it to a dialog or container
   * as the content view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelfTranslationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root keeps no layout params from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelfTranslationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always passes false, then adds the view to the parent itself. With true, the inflater
    // would return the parent, and bind would look for the ids under the container instead of this
    // layout. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_self_translation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The inflated root goes through the same checks as a root bound directly, so both inflate
    // paths share one failure behaviour.
    return bind(root);
  }

  @NonNull
  public static DialogSelfTranslationBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before it searches, so when a break leaves the block, id names exactly
    // the view that was absent.
    missingId: {
      id = R.id.selfButtonsRow;
      // findChildViewById is generic and returns the type the result is assigned to. A view that
      // exists with this id but has an incompatible class throws ClassCastException, not the
      // missing-id exception.
      LinearLayout selfButtonsRow = ViewBindings.findChildViewById(rootView, id);
      if (selfButtonsRow == null) {
        break missingId;
      }

      id = R.id.selfCloseButton;
      Button selfCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (selfCloseButton == null) {
        break missingId;
      }

      id = R.id.selfDirectionButton;
      Button selfDirectionButton = ViewBindings.findChildViewById(rootView, id);
      if (selfDirectionButton == null) {
        break missingId;
      }

      id = R.id.selfLevelBar;
      // Only a null result fails here; the lookup places no type demand on the view.
      View selfLevelBar = ViewBindings.findChildViewById(rootView, id);
      if (selfLevelBar == null) {
        break missingId;
      }

      id = R.id.selfMeterTrack;
      FrameLayout selfMeterTrack = ViewBindings.findChildViewById(rootView, id);
      if (selfMeterTrack == null) {
        break missingId;
      }

      id = R.id.selfOwnLanguageSpinner;
      Spinner selfOwnLanguageSpinner = ViewBindings.findChildViewById(rootView, id);
      if (selfOwnLanguageSpinner == null) {
        break missingId;
      }

      id = R.id.selfReplayButton;
      ImageButton selfReplayButton = ViewBindings.findChildViewById(rootView, id);
      if (selfReplayButton == null) {
        break missingId;
      }

      id = R.id.selfReverseButton;
      ImageButton selfReverseButton = ViewBindings.findChildViewById(rootView, id);
      if (selfReverseButton == null) {
        break missingId;
      }

      id = R.id.selfReverseCode;
      TextView selfReverseCode = ViewBindings.findChildViewById(rootView, id);
      if (selfReverseCode == null) {
        break missingId;
      }

      id = R.id.selfReverseFrame;
      FrameLayout selfReverseFrame = ViewBindings.findChildViewById(rootView, id);
      if (selfReverseFrame == null) {
        break missingId;
      }

      id = R.id.selfSaveLanguagesButton;
      ImageButton selfSaveLanguagesButton = ViewBindings.findChildViewById(rootView, id);
      if (selfSaveLanguagesButton == null) {
        break missingId;
      }

      id = R.id.selfStatusText;
      TextView selfStatusText = ViewBindings.findChildViewById(rootView, id);
      if (selfStatusText == null) {
        break missingId;
      }

      id = R.id.selfTalkButton;
      ImageButton selfTalkButton = ViewBindings.findChildViewById(rootView, id);
      if (selfTalkButton == null) {
        break missingId;
      }

      id = R.id.selfTalkCode;
      TextView selfTalkCode = ViewBindings.findChildViewById(rootView, id);
      if (selfTalkCode == null) {
        break missingId;
      }

      id = R.id.selfTalkFrame;
      FrameLayout selfTalkFrame = ViewBindings.findChildViewById(rootView, id);
      if (selfTalkFrame == null) {
        break missingId;
      }

      id = R.id.selfTalkRow;
      LinearLayout selfTalkRow = ViewBindings.findChildViewById(rootView, id);
      if (selfTalkRow == null) {
        break missingId;
      }

      id = R.id.selfTargetLanguageSpinner;
      Spinner selfTargetLanguageSpinner = ViewBindings.findChildViewById(rootView, id);
      if (selfTargetLanguageSpinner == null) {
        break missingId;
      }

      id = R.id.selfTextWindow;
      TextView selfTextWindow = ViewBindings.findChildViewById(rootView, id);
      if (selfTextWindow == null) {
        break missingId;
      }

      id = R.id.selfTimerText;
      TextView selfTimerText = ViewBindings.findChildViewById(rootView, id);
      if (selfTimerText == null) {
        break missingId;
      }

      id = R.id.selfVolumeBlock;
      LinearLayout selfVolumeBlock = ViewBindings.findChildViewById(rootView, id);
      if (selfVolumeBlock == null) {
        break missingId;
      }

      id = R.id.selfVolumeMinusButton;
      Button selfVolumeMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (selfVolumeMinusButton == null) {
        break missingId;
      }

      id = R.id.selfVolumePlusButton;
      Button selfVolumePlusButton = ViewBindings.findChildViewById(rootView, id);
      if (selfVolumePlusButton == null) {
        break missingId;
      }

      id = R.id.selfVolumeSeekBar;
      SeekBar selfVolumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (selfVolumeSeekBar == null) {
        break missingId;
      }

      id = R.id.selfVolumeTicks;
      // The custom view is checked like every platform widget: a null result breaks out and a
      // wrong class fails the cast.
      SelfVolumeTicksView selfVolumeTicks = ViewBindings.findChildViewById(rootView, id);
      if (selfVolumeTicks == null) {
        break missingId;
      }

      id = R.id.selfVolumeValueText;
      TextView selfVolumeValueText = ViewBindings.findChildViewById(rootView, id);
      if (selfVolumeValueText == null) {
        break missingId;
      }

      // Reached only when all 25 lookups returned non-null views. The cast requires the layout
      // root to be a FrameLayout, otherwise ClassCastException is thrown.
      return new DialogSelfTranslationBinding((FrameLayout) rootView, selfButtonsRow,
          selfCloseButton, selfDirectionButton, selfLevelBar, selfMeterTrack, selfOwnLanguageSpinner,
          selfReplayButton, selfReverseButton, selfReverseCode, selfReverseFrame,
          selfSaveLanguagesButton, selfStatusText, selfTalkButton, selfTalkCode, selfTalkFrame,
          selfTalkRow, selfTargetLanguageSpinner, selfTextWindow, selfTimerText, selfVolumeBlock,
          selfVolumeMinusButton, selfVolumePlusButton, selfVolumeSeekBar, selfVolumeTicks,
          selfVolumeValueText);
    }
    // For example, if the layout lacks selfTalkCode, the first 13 lookups succeed, the 14th
    // returns null, and id still holds R.id.selfTalkCode. The message then ends in
    // ":id/selfTalkCode", and the views after it are not searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
