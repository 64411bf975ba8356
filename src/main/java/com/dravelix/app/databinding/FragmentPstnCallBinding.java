/*
 * Looks up every view the PSTN call layout needs and holds them in final fields, so callers can
 * reach each view without searching by ID again. Callers either use one of the two inflate
 * overloads, which both end in bind, or pass an already-inflated root straight to bind. bind
 * resolves each ID in turn under the root and stops at the first one it cannot find, throwing with
 * that resource's name. Otherwise it hands all thirty-nine child views plus the root to the
 * private constructor. A binding therefore either has every view set or is never created.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/** Binding for the PSTN call screen (fragment_pstn_call layout). */
public final class FragmentPstnCallBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the passed root to that class; getRoot returns this
   * same reference.
   */
  @NonNull private final FrameLayout rootView;

  /**
   * Each public field below is non-null in any instance, because bind leaves the labeled block
   * before construction whenever a lookup returns null, so callers need no null checks. The fields
   * are final, so a binding refers to the same view instances for its whole life.
   */
  public final TextView pstnAvatarInitial;
  public final View pstnAvatarRing;
  public final LinearLayout pstnCard;
  /**
   * Twelve keypad buttons, 0 to 9 plus hash and star, are held as separate fields rather than an
   * array, so code that wires listeners has to touch each field.
   */
  public final Button pstnDtmf0;
  public final Button pstnDtmf1;
  public final Button pstnDtmf2;
  public final Button pstnDtmf3;
  public final Button pstnDtmf4;
  public final Button pstnDtmf5;
  public final Button pstnDtmf6;
  public final Button pstnDtmf7;
  public final Button pstnDtmf8;
  public final Button pstnDtmf9;
  public final Button pstnDtmfHash;
  /**
   * The keypad container is bound separately from its buttons; the binding never links them, and
   * any showing or hiding of the keypad is up to the code using this class.
   */
  public final LinearLayout pstnDtmfKeypad;
  public final Button pstnDtmfStar;
  public final ImageButton pstnEndCallButton;
  public final TextView pstnErrorText;
  public final TextView pstnFromNumberText;
  public final ImageButton pstnKeypadToggle;
  public final TextView pstnLiveCostText;
  public final ImageButton pstnMuteToggle;
  public final TextView pstnNameText;
  public final TextView pstnNumberText;
  public final TextView pstnOriginalModeText;
  /**
   * Two SeekBar and TextView pairs, one for the original audio and one for translation; nothing
   * here ties a slider's progress to its value label, so callers must update the label themselves.
   */
  public final SeekBar pstnOriginalVolumeSlider;
  public final TextView pstnOriginalVolumeValue;
  public final TextView pstnOutgoingTimerText;
  public final ImageButton pstnSpeakerToggle;
  public final TextView pstnStatusText;
  public final TextView pstnTimerText;
  public final Button pstnTranslateAudioToggle;
  public final Button pstnTranslateOutgoingToggle;
  public final ImageButton pstnTranslateToggle;
  public final LinearLayout pstnTranslationChatContainer;
  /**
   * The chat scroll view and the chat container are bound as independent references, both found by
   * ID under the same root.
   */
  public final ScrollView pstnTranslationChatScroll;
  public final TextView pstnTranslationTimerText;
  public final SeekBar pstnTranslationVolumeSlider;
  public final TextView pstnTranslationVolumeValue;

  /**
   * Private so that only bind can build an instance, which guarantees the null checks run first.
   * The parameter order must match the argument order in bind exactly: many parameters share a
   * type, so a swap would still compile but put the wrong view in a field.
   */
  private FragmentPstnCallBinding(@NonNull FrameLayout rootView, TextView pstnAvatarInitial,
      View pstnAvatarRing, LinearLayout pstnCard, Button pstnDtmf0, Button pstnDtmf1,
      Button pstnDtmf2, Button pstnDtmf3, Button pstnDtmf4, Button pstnDtmf5, Button pstnDtmf6,
      Button pstnDtmf7, Button pstnDtmf8, Button pstnDtmf9, Button pstnDtmfHash,
      LinearLayout pstnDtmfKeypad, Button pstnDtmfStar, ImageButton pstnEndCallButton,
      TextView pstnErrorText, TextView pstnFromNumberText, ImageButton pstnKeypadToggle,
      TextView pstnLiveCostText, ImageButton pstnMuteToggle, TextView pstnNameText,
      TextView pstnNumberText, TextView pstnOriginalModeText, SeekBar pstnOriginalVolumeSlider,
      TextView pstnOriginalVolumeValue, TextView pstnOutgoingTimerText,
      ImageButton pstnSpeakerToggle, TextView pstnStatusText, TextView pstnTimerText,
      Button pstnTranslateAudioToggle, Button pstnTranslateOutgoingToggle,
      ImageButton pstnTranslateToggle, LinearLayout pstnTranslationChatContainer,
      ScrollView pstnTranslationChatScroll, TextView pstnTranslationTimerText,
      SeekBar pstnTranslationVolumeSlider, TextView pstnTranslationVolumeValue) {
    this.rootView = rootView;
    this.pstnAvatarInitial = pstnAvatarInitial;
    this.pstnAvatarRing = pstnAvatarRing;
    this.pstnCard = pstnCard;
    this.pstnDtmf0 = pstnDtmf0;
    this.pstnDtmf1 = pstnDtmf1;
    this.pstnDtmf2 = pstnDtmf2;
    this.pstnDtmf3 = pstnDtmf3;
    this.pstnDtmf4 = pstnDtmf4;
    this.pstnDtmf5 = pstnDtmf5;
    this.pstnDtmf6 = pstnDtmf6;
    this.pstnDtmf7 = pstnDtmf7;
    this.pstnDtmf8 = pstnDtmf8;
    this.pstnDtmf9 = pstnDtmf9;
    this.pstnDtmfHash = pstnDtmfHash;
    this.pstnDtmfKeypad = pstnDtmfKeypad;
    this.pstnDtmfStar = pstnDtmfStar;
    this.pstnEndCallButton = pstnEndCallButton;
    this.pstnErrorText = pstnErrorText;
    this.pstnFromNumberText = pstnFromNumberText;
    this.pstnKeypadToggle = pstnKeypadToggle;
    this.pstnLiveCostText = pstnLiveCostText;
    this.pstnMuteToggle = pstnMuteToggle;
    this.pstnNameText = pstnNameText;
    this.pstnNumberText = pstnNumberText;
    this.pstnOriginalModeText = pstnOriginalModeText;
    this.pstnOriginalVolumeSlider = pstnOriginalVolumeSlider;
    this.pstnOriginalVolumeValue = pstnOriginalVolumeValue;
    this.pstnOutgoingTimerText = pstnOutgoingTimerText;
    this.pstnSpeakerToggle = pstnSpeakerToggle;
    this.pstnStatusText = pstnStatusText;
    this.pstnTimerText = pstnTimerText;
    this.pstnTranslateAudioToggle = pstnTranslateAudioToggle;
    this.pstnTranslateOutgoingToggle = pstnTranslateOutgoingToggle;
    this.pstnTranslateToggle = pstnTranslateToggle;
    this.pstnTranslationChatContainer = pstnTranslationChatContainer;
    this.pstnTranslationChatScroll = pstnTranslationChatScroll;
    this.pstnTranslationTimerText = pstnTranslationTimerText;
    this.pstnTranslationVolumeSlider = pstnTranslationVolumeSlider;
    this.pstnTranslationVolumeValue = pstnTranslationVolumeValue;
  }

  /**
   * Satisfies ViewBinding with the narrower FrameLayout return type, so callers get the concrete
   * root without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes are not resolved against any
   * container; suited to callers that attach the view themselves.
   */
  @NonNull
  public static FragmentPstnCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because parent.addView is
   * called on it directly.
   */
  @NonNull
  public static FragmentPstnCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters from parent
    // while still returning the layout's own root, which is the view bind has to receive.
    View root = inflater.inflate(R.layout.fragment_pstn_call, parent, false);
    // Attaching here, after inflation, keeps root as the layout root; letting the inflater attach
    // would make it return parent instead.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing ID surfaces as the NullPointerException from bind, and when attachToParent is true
    // that happens after root has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view tree whose descendants carry these IDs, including one inflated elsewhere.
   * The root itself must be a FrameLayout, or the cast at construction throws ClassCastException,
   * and that only happens after every lookup has succeeded.
   */
  @NonNull
  public static FragmentPstnCallBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID whose
    // lookup just failed.
    int id;
    // Each lookup repeats three steps: record the ID, search for it under rootView, and break out
    // of missingId if the result is null. Lookups run in field-name order, so when several views
    // are absent only the first is reported. For example, with pstnCard and pstnDtmf0 both
    // missing, the two avatar lookups succeed, id is left at R.id.pstnCard, and the message names
    // that resource.
    missingId: {
      id = R.id.pstnAvatarInitial;
      // findChildViewById searches only the descendants of rootView, not rootView itself, and
      // returns null rather than throwing when nothing matches.
      TextView pstnAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (pstnAvatarInitial == null) break missingId;
      id = R.id.pstnAvatarRing;
      View pstnAvatarRing = ViewBindings.findChildViewById(rootView, id);
      if (pstnAvatarRing == null) break missingId;
      id = R.id.pstnCard;
      LinearLayout pstnCard = ViewBindings.findChildViewById(rootView, id);
      if (pstnCard == null) break missingId;
      id = R.id.pstnDtmf0;
      Button pstnDtmf0 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf0 == null) break missingId;
      id = R.id.pstnDtmf1;
      Button pstnDtmf1 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf1 == null) break missingId;
      id = R.id.pstnDtmf2;
      Button pstnDtmf2 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf2 == null) break missingId;
      id = R.id.pstnDtmf3;
      Button pstnDtmf3 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf3 == null) break missingId;
      id = R.id.pstnDtmf4;
      Button pstnDtmf4 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf4 == null) break missingId;
      id = R.id.pstnDtmf5;
      Button pstnDtmf5 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf5 == null) break missingId;
      id = R.id.pstnDtmf6;
      Button pstnDtmf6 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf6 == null) break missingId;
      id = R.id.pstnDtmf7;
      Button pstnDtmf7 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf7 == null) break missingId;
      id = R.id.pstnDtmf8;
      Button pstnDtmf8 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf8 == null) break missingId;
      id = R.id.pstnDtmf9;
      Button pstnDtmf9 = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmf9 == null) break missingId;
      id = R.id.pstnDtmfHash;
      Button pstnDtmfHash = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmfHash == null) break missingId;
      id = R.id.pstnDtmfKeypad;
      LinearLayout pstnDtmfKeypad = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmfKeypad == null) break missingId;
      id = R.id.pstnDtmfStar;
      Button pstnDtmfStar = ViewBindings.findChildViewById(rootView, id);
      if (pstnDtmfStar == null) break missingId;
      id = R.id.pstnEndCallButton;
      ImageButton pstnEndCallButton = ViewBindings.findChildViewById(rootView, id);
      if (pstnEndCallButton == null) break missingId;
      id = R.id.pstnErrorText;
      TextView pstnErrorText = ViewBindings.findChildViewById(rootView, id);
      if (pstnErrorText == null) break missingId;
      id = R.id.pstnFromNumberText;
      TextView pstnFromNumberText = ViewBindings.findChildViewById(rootView, id);
      if (pstnFromNumberText == null) break missingId;
      id = R.id.pstnKeypadToggle;
      ImageButton pstnKeypadToggle = ViewBindings.findChildViewById(rootView, id);
      if (pstnKeypadToggle == null) break missingId;
      id = R.id.pstnLiveCostText;
      TextView pstnLiveCostText = ViewBindings.findChildViewById(rootView, id);
      if (pstnLiveCostText == null) break missingId;
      id = R.id.pstnMuteToggle;
      ImageButton pstnMuteToggle = ViewBindings.findChildViewById(rootView, id);
      if (pstnMuteToggle == null) break missingId;
      id = R.id.pstnNameText;
      TextView pstnNameText = ViewBindings.findChildViewById(rootView, id);
      if (pstnNameText == null) break missingId;
      id = R.id.pstnNumberText;
      TextView pstnNumberText = ViewBindings.findChildViewById(rootView, id);
      if (pstnNumberText == null) break missingId;
      id = R.id.pstnOriginalModeText;
      TextView pstnOriginalModeText = ViewBindings.findChildViewById(rootView, id);
      if (pstnOriginalModeText == null) break missingId;
      id = R.id.pstnOriginalVolumeSlider;
      SeekBar pstnOriginalVolumeSlider = ViewBindings.findChildViewById(rootView, id);
      if (pstnOriginalVolumeSlider == null) break missingId;
      id = R.id.pstnOriginalVolumeValue;
      TextView pstnOriginalVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (pstnOriginalVolumeValue == null) break missingId;
      id = R.id.pstnOutgoingTimerText;
      TextView pstnOutgoingTimerText = ViewBindings.findChildViewById(rootView, id);
      if (pstnOutgoingTimerText == null) break missingId;
      id = R.id.pstnSpeakerToggle;
      ImageButton pstnSpeakerToggle = ViewBindings.findChildViewById(rootView, id);
      if (pstnSpeakerToggle == null) break missingId;
      id = R.id.pstnStatusText;
      TextView pstnStatusText = ViewBindings.findChildViewById(rootView, id);
      if (pstnStatusText == null) break missingId;
      id = R.id.pstnTimerText;
      TextView pstnTimerText = ViewBindings.findChildViewById(rootView, id);
      if (pstnTimerText == null) break missingId;
      id = R.id.pstnTranslateAudioToggle;
      Button pstnTranslateAudioToggle = ViewBindings.findChildViewById(rootView, id);
      if (pstnTranslateAudioToggle == null) break missingId;
      id = R.id.pstnTranslateOutgoingToggle;
      Button pstnTranslateOutgoingToggle = ViewBindings.findChildViewById(rootView, id);
      if (pstnTranslateOutgoingToggle == null) break missingId;
      id = R.id.pstnTranslateToggle;
      ImageButton pstnTranslateToggle = ViewBindings.findChildViewById(rootView, id);
      if (pstnTranslateToggle == null) break missingId;
      id = R.id.pstnTranslationChatContainer;
      LinearLayout pstnTranslationChatContainer = ViewBindings.findChildViewById(rootView, id);
      if (pstnTranslationChatContainer == null) break missingId;
      id = R.id.pstnTranslationChatScroll;
      ScrollView pstnTranslationChatScroll = ViewBindings.findChildViewById(rootView, id);
      if (pstnTranslationChatScroll == null) break missingId;
      id = R.id.pstnTranslationTimerText;
      TextView pstnTranslationTimerText = ViewBindings.findChildViewById(rootView, id);
      if (pstnTranslationTimerText == null) break missingId;
      id = R.id.pstnTranslationVolumeSlider;
      SeekBar pstnTranslationVolumeSlider = ViewBindings.findChildViewById(rootView, id);
      if (pstnTranslationVolumeSlider == null) break missingId;
      id = R.id.pstnTranslationVolumeValue;
      TextView pstnTranslationVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (pstnTranslationVolumeValue == null) break missingId;

      // Reached only when all thirty-nine lookups returned non-null; the FrameLayout cast here is
      // the last step that can fail.
      return new FragmentPstnCallBinding((FrameLayout) rootView, pstnAvatarInitial, pstnAvatarRing,
          pstnCard, pstnDtmf0, pstnDtmf1, pstnDtmf2, pstnDtmf3, pstnDtmf4, pstnDtmf5, pstnDtmf6,
          pstnDtmf7, pstnDtmf8, pstnDtmf9, pstnDtmfHash, pstnDtmfKeypad, pstnDtmfStar,
          pstnEndCallButton, pstnErrorText, pstnFromNumberText, pstnKeypadToggle,
          pstnLiveCostText, pstnMuteToggle, pstnNameText, pstnNumberText, pstnOriginalModeText,
          pstnOriginalVolumeSlider, pstnOriginalVolumeValue, pstnOutgoingTimerText,
          pstnSpeakerToggle, pstnStatusText, pstnTimerText, pstnTranslateAudioToggle,
          pstnTranslateOutgoingToggle, pstnTranslateToggle, pstnTranslationChatContainer,
          pstnTranslationChatScroll, pstnTranslationTimerText, pstnTranslationVolumeSlider,
          pstnTranslationVolumeValue);
    }
    // getResourceName turns the failing ID into its full resource name, so the message says
    // exactly which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
