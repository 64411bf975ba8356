/*
 * Gives typed access to the eighteen child views of the dialog_group_voice layout under a
 * FrameLayout root. The children include Buttons, ImageButtons, a SeekBar, a ScrollView, an
 * ImageView, nested FrameLayout and LinearLayout containers and several TextViews. inflate builds
 * the tree and passes its root to bind. bind looks up every child by id in a fixed order and
 * either returns a fully populated object or throws on the first missing id. The object only
 * stores references and adds no state or behaviour of its own.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Immutable holder: every field is final and set once by the private constructor, which only bind
 * calls.
 */
public final class DialogGroupVoiceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A FrameLayout child separate from the root; bind finds it among the root's descendants at any
   * depth, but never matches the root itself.
   */
  @NonNull
  public final FrameLayout groupVoiceAvatarFrame;

  @NonNull
  public final ImageView groupVoiceAvatarImage;

  @NonNull
  public final TextView groupVoiceAvatarPlaceholder;

  @NonNull
  public final Button groupVoiceCloseButton;

  @NonNull
  public final LinearLayout groupVoiceMemberList;

  @NonNull
  public final ImageButton groupVoiceMinimizeToMapButton;

  /**
   * Declared as SeekBar, so the view with this id must be a SeekBar or a subclass; any other type
   * fails with ClassCastException when bind assigns it.
   */
  @NonNull
  public final SeekBar groupVoiceOutputVolumeSeekBar;

  @NonNull
  public final TextView groupVoiceOutputVolumeValueText;

  @NonNull
  public final TextView groupVoiceProtocolText;

  @NonNull
  public final ImageButton groupVoiceSpeakerButton;

  @NonNull
  public final TextView groupVoiceStatus;

  @NonNull
  public final TextView groupVoiceSubtitlesEmptyText;

  @NonNull
  public final TextView groupVoiceSubtitlesLabel;

  @NonNull
  public final LinearLayout groupVoiceSubtitlesList;

  @NonNull
  public final ScrollView groupVoiceSubtitlesScroll;

  @NonNull
  public final LinearLayout groupVoiceSubtitlesSection;

  @NonNull
  public final TextView groupVoiceTitle;

  @NonNull
  public final Button groupVoiceTransmitButton;

  /**
   * Arguments come in the same order bind looks them up. The constructor only stores them and does
   * no checks, because bind has already rejected null views.
   */
  private DialogGroupVoiceBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout groupVoiceAvatarFrame, @NonNull ImageView groupVoiceAvatarImage,
      @NonNull TextView groupVoiceAvatarPlaceholder, @NonNull Button groupVoiceCloseButton,
      @NonNull LinearLayout groupVoiceMemberList,
      @NonNull ImageButton groupVoiceMinimizeToMapButton,
      @NonNull SeekBar groupVoiceOutputVolumeSeekBar,
      @NonNull TextView groupVoiceOutputVolumeValueText, @NonNull TextView groupVoiceProtocolText,
      @NonNull ImageButton groupVoiceSpeakerButton, @NonNull TextView groupVoiceStatus,
      @NonNull TextView groupVoiceSubtitlesEmptyText, @NonNull TextView groupVoiceSubtitlesLabel,
      @NonNull LinearLayout groupVoiceSubtitlesList, @NonNull ScrollView groupVoiceSubtitlesScroll,
      @NonNull LinearLayout groupVoiceSubtitlesSection, @NonNull TextView groupVoiceTitle,
      @NonNull Button groupVoiceTransmitButton) {
    this.rootView = rootView;
    this.groupVoiceAvatarFrame = groupVoiceAvatarFrame;
    this.groupVoiceAvatarImage = groupVoiceAvatarImage;
    this.groupVoiceAvatarPlaceholder = groupVoiceAvatarPlaceholder;
    this.groupVoiceCloseButton = groupVoiceCloseButton;
    this.groupVoiceMemberList = groupVoiceMemberList;
    this.groupVoiceMinimizeToMapButton = groupVoiceMinimizeToMapButton;
    this.groupVoiceOutputVolumeSeekBar = groupVoiceOutputVolumeSeekBar;
    this.groupVoiceOutputVolumeValueText = groupVoiceOutputVolumeValueText;
    this.groupVoiceProtocolText = groupVoiceProtocolText;
    this.groupVoiceSpeakerButton = groupVoiceSpeakerButton;
    this.groupVoiceStatus = groupVoiceStatus;
    this.groupVoiceSubtitlesEmptyText = groupVoiceSubtitlesEmptyText;
    this.groupVoiceSubtitlesLabel = groupVoiceSubtitlesLabel;
    this.groupVoiceSubtitlesList = groupVoiceSubtitlesList;
    this.groupVoiceSubtitlesScroll = groupVoiceSubtitlesScroll;
    this.groupVoiceSubtitlesSection = groupVoiceSubtitlesSection;
    this.groupVoiceTitle = groupVoiceTitle;
    this.groupVoiceTransmitButton = groupVoiceTransmitButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGroupVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so the returned root has no container layout parameters
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGroupVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the dialog's FrameLayout root and not the
    // parent. Any parent given here only provides layout parameters for that root.
    View root = inflater.inflate(R.layout.dialog_group_voice, parent, false);
    // Attaching is done by hand so that bind still gets the layout root. attachToParent true with
    // a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGroupVoiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before its lookup, so a break out of this block leaves id naming exactly
    // the view that was not found.
    missingId: {
      // Lookups run in the fixed order listed in the constructor, starting with the avatar frame.
      // The first missing view ends the search, and later views are not checked.
      id = R.id.groupVoiceAvatarFrame;
      FrameLayout groupVoiceAvatarFrame = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceAvatarFrame == null) {
        break missingId;
      }

      id = R.id.groupVoiceAvatarImage;
      ImageView groupVoiceAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceAvatarImage == null) {
        break missingId;
      }

      id = R.id.groupVoiceAvatarPlaceholder;
      TextView groupVoiceAvatarPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceAvatarPlaceholder == null) {
        break missingId;
      }

      id = R.id.groupVoiceCloseButton;
      Button groupVoiceCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceCloseButton == null) {
        break missingId;
      }

      id = R.id.groupVoiceMemberList;
      LinearLayout groupVoiceMemberList = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceMemberList == null) {
        break missingId;
      }

      id = R.id.groupVoiceMinimizeToMapButton;
      ImageButton groupVoiceMinimizeToMapButton = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceMinimizeToMapButton == null) {
        break missingId;
      }

      id = R.id.groupVoiceOutputVolumeSeekBar;
      SeekBar groupVoiceOutputVolumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceOutputVolumeSeekBar == null) {
        break missingId;
      }

      id = R.id.groupVoiceOutputVolumeValueText;
      TextView groupVoiceOutputVolumeValueText = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceOutputVolumeValueText == null) {
        break missingId;
      }

      id = R.id.groupVoiceProtocolText;
      TextView groupVoiceProtocolText = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceProtocolText == null) {
        break missingId;
      }

      id = R.id.groupVoiceSpeakerButton;
      ImageButton groupVoiceSpeakerButton = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSpeakerButton == null) {
        break missingId;
      }

      id = R.id.groupVoiceStatus;
      TextView groupVoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceStatus == null) {
        break missingId;
      }

      id = R.id.groupVoiceSubtitlesEmptyText;
      TextView groupVoiceSubtitlesEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSubtitlesEmptyText == null) {
        break missingId;
      }

      id = R.id.groupVoiceSubtitlesLabel;
      TextView groupVoiceSubtitlesLabel = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSubtitlesLabel == null) {
        break missingId;
      }

      id = R.id.groupVoiceSubtitlesList;
      LinearLayout groupVoiceSubtitlesList = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSubtitlesList == null) {
        break missingId;
      }

      id = R.id.groupVoiceSubtitlesScroll;
      ScrollView groupVoiceSubtitlesScroll = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSubtitlesScroll == null) {
        break missingId;
      }

      id = R.id.groupVoiceSubtitlesSection;
      LinearLayout groupVoiceSubtitlesSection = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceSubtitlesSection == null) {
        break missingId;
      }

      id = R.id.groupVoiceTitle;
      TextView groupVoiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceTitle == null) {
        break missingId;
      }

      // Last lookup. Getting past it means all eighteen views were found, and the block ends in
      // the return below instead of falling through to the throw.
      id = R.id.groupVoiceTransmitButton;
      Button groupVoiceTransmitButton = ViewBindings.findChildViewById(rootView, id);
      if (groupVoiceTransmitButton == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a FrameLayout. If the layout's root is any other
      // type, a ClassCastException is thrown here even though every child was found.
      return new DialogGroupVoiceBinding((FrameLayout) rootView, groupVoiceAvatarFrame,
          groupVoiceAvatarImage, groupVoiceAvatarPlaceholder, groupVoiceCloseButton,
          groupVoiceMemberList, groupVoiceMinimizeToMapButton, groupVoiceOutputVolumeSeekBar,
          groupVoiceOutputVolumeValueText, groupVoiceProtocolText, groupVoiceSpeakerButton,
          groupVoiceStatus, groupVoiceSubtitlesEmptyText, groupVoiceSubtitlesLabel,
          groupVoiceSubtitlesList, groupVoiceSubtitlesScroll, groupVoiceSubtitlesSection,
          groupVoiceTitle, groupVoiceTransmitButton);
    }
    // Reachable only by a break. For example, if the subtitles scroll view is absent, every lookup
    // before it succeeded and id still holds R.id.groupVoiceSubtitlesScroll, which getResourceName
    // turns into its full name.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first absent view is reported, since the lookups after it never run, so fixing one
    // missing id can reveal another on the next bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
