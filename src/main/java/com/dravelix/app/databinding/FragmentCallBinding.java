/*
 * Holds direct references to the views of the R.layout.fragment_call hierarchy, so callers can
 * reach each one without doing their own lookups. A caller gets an instance from either inflate
 * overload, which inflates the layout and passes the root to bind, or calls bind directly on a
 * root view it already has. bind looks up 66 child views by resource id in a fixed order. It stops
 * at the first view it cannot find and throws a NullPointerException naming that id; otherwise it
 * passes every reference to the private constructor. All fields are final, so an instance reflects
 * the hierarchy as it was when bound, and getRoot returns the top FrameLayout.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Implementing ViewBinding requires only getRoot; the rest of the class fills the final fields
 * once and exposes them. Instances have no setters and keep no state beyond these references.
 */
public final class FragmentCallBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the return type to FrameLayout. It is
   * set from the View passed to bind, after a cast that requires the layout's top element to be a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is final and non-null once construction succeeds, because bind returns
   * an instance only after every lookup has found its view. Callers can therefore use these fields
   * without null checks.
   */
  @NonNull
  public final ImageButton acceptButton;

  @NonNull
  public final ScrollView audioMetersContainer;

  @NonNull
  public final FrameLayout callAvatarFrame;

  @NonNull
  public final TextView callAvatarInitial;

  @NonNull
  public final ImageView callAvatarPhoto;

  /**
   * The only field typed ConstraintLayout; its class comes from the androidx constraintlayout
   * library imported above, so that library must be present for bind to load.
   */
  @NonNull
  public final ConstraintLayout callCallingModal;

  @NonNull
  public final TextView callCallingModalAvatarInitial;

  @NonNull
  public final ImageView callCallingModalAvatarPhoto;

  @NonNull
  public final ImageButton callCallingModalCancelButton;

  @NonNull
  public final ImageView callCallingModalLanguageFlag;

  @NonNull
  public final TextView callCallingModalLanguageName;

  @NonNull
  public final LinearLayout callCallingModalLanguageRow;

  @NonNull
  public final TextView callCallingModalName;

  @NonNull
  public final TextView callCallingModalStatus;

  @NonNull
  public final LinearLayout callConnectedCard;

  @NonNull
  public final ScrollView callConnectedContent;

  @NonNull
  public final FrameLayout callConnectedHost;

  @NonNull
  public final TextView callDetailText;

  @NonNull
  public final LinearLayout callIdentityRow;

  @NonNull
  public final ImageView callPeerLanguageFlag;

  @NonNull
  public final TextView callPeerLanguageName;

  @NonNull
  public final LinearLayout callPeerLanguageRow;

  @NonNull
  public final LinearLayout callProtocolSwitchLoader;

  @NonNull
  public final TextView callProtocolSwitchLoaderText;

  @NonNull
  public final TextView callProtocolText;

  @NonNull
  public final LinearLayout callSpeakInBlock;

  @NonNull
  public final TextView callSpeakInCaption;

  @NonNull
  public final LinearLayout callTactilePanel;

  @NonNull
  public final TextView callTimerText;

  /**
   * Separate from callCallingModalCancelButton: each has its own id and its own field, and bind
   * fails if either is absent.
   */
  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final ImageButton declineButton;

  @NonNull
  public final ImageButton endButton;

  @NonNull
  public final ImageButton fastTalkButton;

  @NonNull
  public final FrameLayout inMeterTrackFrame;

  @NonNull
  public final FrameLayout inSeekBarFrame;

  @NonNull
  public final TextView incomingLabelText;

  /**
   * Typed as a plain View rather than a widget subclass, as are micLevelBar, serverLampIndicator
   * and translationLevelBar. Only View methods are available on these without a cast.
   */
  @NonNull
  public final View incomingLevelBar;

  @NonNull
  public final SeekBar incomingVolumeSeekBar;

  @NonNull
  public final TextView incomingVolumeValueText;

  @NonNull
  public final SeekBar micGainSeekBar;

  @NonNull
  public final TextView micGainValueText;

  @NonNull
  public final View micLevelBar;

  @NonNull
  public final FrameLayout micMeterTrackFrame;

  @NonNull
  public final FrameLayout micSeekBarFrame;

  @NonNull
  public final ImageButton muteButton;

  @NonNull
  public final LinearLayout regulatorsBlock;

  @NonNull
  public final View serverLampIndicator;

  /**
   * A text Button, unlike the ImageButton fields; translationButton1 and translationButton2 are
   * also Button.
   */
  @NonNull
  public final Button simplexButton;

  @NonNull
  public final ImageButton speakerToggleButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final FrameLayout transMeterTrackFrame;

  @NonNull
  public final FrameLayout transSeekBarFrame;

  @NonNull
  public final Button translationButton1;

  @NonNull
  public final Button translationButton2;

  @NonNull
  public final TextView translationDirectionText;

  @NonNull
  public final TextView translationFeedEmptyText;

  /**
   * Held apart from translationFeedScroll and translationFeedSection. Each is a separate id and a
   * separate required lookup, even though the names suggest they sit together in the layout.
   */
  @NonNull
  public final LinearLayout translationFeedList;

  @NonNull
  public final ScrollView translationFeedScroll;

  @NonNull
  public final LinearLayout translationFeedSection;

  @NonNull
  public final TextView translationLabelText;

  @NonNull
  public final View translationLevelBar;

  @NonNull
  public final LinearLayout translationRow;

  @NonNull
  public final TextView translationTimerText;

  @NonNull
  public final SeekBar translationVolumeSeekBar;

  @NonNull
  public final TextView translationVolumeValueText;

  /**
   * Private, so bind is the only way to build an instance, and the non-null guarantee on each
   * field rests on its checks. Parameters arrive in the same order as the arguments at the end of
   * bind. Many parameters share a type (TextView, LinearLayout, FrameLayout), so swapping two at
   * either site would still compile but would wire the wrong views.
   */
  private FragmentCallBinding(@NonNull FrameLayout rootView, @NonNull ImageButton acceptButton,
      @NonNull ScrollView audioMetersContainer, @NonNull FrameLayout callAvatarFrame,
      @NonNull TextView callAvatarInitial, @NonNull ImageView callAvatarPhoto,
      @NonNull ConstraintLayout callCallingModal, @NonNull TextView callCallingModalAvatarInitial,
      @NonNull ImageView callCallingModalAvatarPhoto,
      @NonNull ImageButton callCallingModalCancelButton,
      @NonNull ImageView callCallingModalLanguageFlag,
      @NonNull TextView callCallingModalLanguageName,
      @NonNull LinearLayout callCallingModalLanguageRow, @NonNull TextView callCallingModalName,
      @NonNull TextView callCallingModalStatus, @NonNull LinearLayout callConnectedCard,
      @NonNull ScrollView callConnectedContent, @NonNull FrameLayout callConnectedHost,
      @NonNull TextView callDetailText, @NonNull LinearLayout callIdentityRow,
      @NonNull ImageView callPeerLanguageFlag, @NonNull TextView callPeerLanguageName,
      @NonNull LinearLayout callPeerLanguageRow, @NonNull LinearLayout callProtocolSwitchLoader,
      @NonNull TextView callProtocolSwitchLoaderText, @NonNull TextView callProtocolText,
      @NonNull LinearLayout callSpeakInBlock, @NonNull TextView callSpeakInCaption,
      @NonNull LinearLayout callTactilePanel, @NonNull TextView callTimerText,
      @NonNull ImageButton cancelButton, @NonNull ImageButton declineButton,
      @NonNull ImageButton endButton, @NonNull ImageButton fastTalkButton,
      @NonNull FrameLayout inMeterTrackFrame, @NonNull FrameLayout inSeekBarFrame,
      @NonNull TextView incomingLabelText, @NonNull View incomingLevelBar,
      @NonNull SeekBar incomingVolumeSeekBar, @NonNull TextView incomingVolumeValueText,
      @NonNull SeekBar micGainSeekBar, @NonNull TextView micGainValueText,
      @NonNull View micLevelBar, @NonNull FrameLayout micMeterTrackFrame,
      @NonNull FrameLayout micSeekBarFrame, @NonNull ImageButton muteButton,
      @NonNull LinearLayout regulatorsBlock, @NonNull View serverLampIndicator,
      @NonNull Button simplexButton, @NonNull ImageButton speakerToggleButton,
      @NonNull TextView statusText, @NonNull TextView subtitleText,
      @NonNull FrameLayout transMeterTrackFrame, @NonNull FrameLayout transSeekBarFrame,
      @NonNull Button translationButton1, @NonNull Button translationButton2,
      @NonNull TextView translationDirectionText, @NonNull TextView translationFeedEmptyText,
      @NonNull LinearLayout translationFeedList, @NonNull ScrollView translationFeedScroll,
      @NonNull LinearLayout translationFeedSection, @NonNull TextView translationLabelText,
      @NonNull View translationLevelBar, @NonNull LinearLayout translationRow,
      @NonNull TextView translationTimerText, @NonNull SeekBar translationVolumeSeekBar,
      @NonNull TextView translationVolumeValueText) {
    // Plain assignments with no validation. The @NonNull annotations are not enforced at runtime,
    // so correctness depends on the caller, and bind is the only caller.
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.audioMetersContainer = audioMetersContainer;
    this.callAvatarFrame = callAvatarFrame;
    this.callAvatarInitial = callAvatarInitial;
    this.callAvatarPhoto = callAvatarPhoto;
    this.callCallingModal = callCallingModal;
    this.callCallingModalAvatarInitial = callCallingModalAvatarInitial;
    this.callCallingModalAvatarPhoto = callCallingModalAvatarPhoto;
    this.callCallingModalCancelButton = callCallingModalCancelButton;
    this.callCallingModalLanguageFlag = callCallingModalLanguageFlag;
    this.callCallingModalLanguageName = callCallingModalLanguageName;
    this.callCallingModalLanguageRow = callCallingModalLanguageRow;
    this.callCallingModalName = callCallingModalName;
    this.callCallingModalStatus = callCallingModalStatus;
    this.callConnectedCard = callConnectedCard;
    this.callConnectedContent = callConnectedContent;
    this.callConnectedHost = callConnectedHost;
    this.callDetailText = callDetailText;
    this.callIdentityRow = callIdentityRow;
    this.callPeerLanguageFlag = callPeerLanguageFlag;
    this.callPeerLanguageName = callPeerLanguageName;
    this.callPeerLanguageRow = callPeerLanguageRow;
    this.callProtocolSwitchLoader = callProtocolSwitchLoader;
    this.callProtocolSwitchLoaderText = callProtocolSwitchLoaderText;
    this.callProtocolText = callProtocolText;
    this.callSpeakInBlock = callSpeakInBlock;
    this.callSpeakInCaption = callSpeakInCaption;
    this.callTactilePanel = callTactilePanel;
    this.callTimerText = callTimerText;
    this.cancelButton = cancelButton;
    this.declineButton = declineButton;
    this.endButton = endButton;
    this.fastTalkButton = fastTalkButton;
    this.inMeterTrackFrame = inMeterTrackFrame;
    this.inSeekBarFrame = inSeekBarFrame;
    this.incomingLabelText = incomingLabelText;
    this.incomingLevelBar = incomingLevelBar;
    this.incomingVolumeSeekBar = incomingVolumeSeekBar;
    this.incomingVolumeValueText = incomingVolumeValueText;
    this.micGainSeekBar = micGainSeekBar;
    this.micGainValueText = micGainValueText;
    this.micLevelBar = micLevelBar;
    this.micMeterTrackFrame = micMeterTrackFrame;
    this.micSeekBarFrame = micSeekBarFrame;
    this.muteButton = muteButton;
    this.regulatorsBlock = regulatorsBlock;
    this.serverLampIndicator = serverLampIndicator;
    this.simplexButton = simplexButton;
    this.speakerToggleButton = speakerToggleButton;
    this.statusText = statusText;
    this.subtitleText = subtitleText;
    this.transMeterTrackFrame = transMeterTrackFrame;
    this.transSeekBarFrame = transSeekBarFrame;
    this.translationButton1 = translationButton1;
    this.translationButton2 = translationButton2;
    this.translationDirectionText = translationDirectionText;
    this.translationFeedEmptyText = translationFeedEmptyText;
    this.translationFeedList = translationFeedList;
    this.translationFeedScroll = translationFeedScroll;
    this.translationFeedSection = translationFeedSection;
    this.translationLabelText = translationLabelText;
    this.translationLevelBar = translationLevelBar;
    this.translationRow = translationRow;
    this.translationTimerText = translationTimerText;
    this.translationVolumeSeekBar = translationVolumeSeekBar;
    this.translationVolumeValueText = translationVolumeValueText;
  }

  /**
   * Returns the exact root passed to bind. For an instance from inflate this is the newly inflated
   * view, and it has a parent only if inflate was asked to attach it.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent. With a null parent, LayoutInflater cannot turn the layout's
   * root-level layout_ attributes into LayoutParams, so those attributes are dropped. The caller
   * attaches the result itself, for example by returning getRoot() from a fragment's onCreateView.
   */
  @NonNull
  public static FragmentCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, then adds the root to parent only when attachToParent is true. A
   * true attachToParent requires a non-null parent, because parent.addView is called on it
   * directly. Passing a parent with false still lets LayoutInflater build LayoutParams from it.
   */
  @NonNull
  public static FragmentCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false so that LayoutInflater returns the layout's own root.
    // With true it would return parent instead, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.fragment_call, parent, false);
    // The root is attached before bind runs, so if a lookup then fails, the new root stays added
    // to parent while the exception propagates.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding works the same whether or not the root was just attached, since every lookup stays
    // within the root's own descendants.
    return bind(root);
  }

  /**
   * Also usable on a root inflated elsewhere, as long as its layout has the same ids and view
   * classes. Each call builds a new instance; nothing is cached between calls.
   */
  @NonNull
  public static FragmentCallBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that its last value survives a break and can name the
    // missing view in the exception below.
    int id;
    // Each step assigns id first and then looks it up, so when a check breaks out, id holds
    // exactly the id that was not found. A successful pass ends at the return inside the block,
    // and only a break reaches the throw. Lookups run in the order written here, so when several
    // views are missing, only the first in this order is reported.
    missingId: {
      id = R.id.acceptButton;
      // findChildViewById searches rootView's descendants and returns null when nothing matches.
      // Its generic return type is inferred from the local's declared type, so a view of another
      // class under this id throws ClassCastException here instead of yielding null.
      ImageButton acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.audioMetersContainer;
      ScrollView audioMetersContainer = ViewBindings.findChildViewById(rootView, id);
      if (audioMetersContainer == null) {
        break missingId;
      }

      id = R.id.callAvatarFrame;
      FrameLayout callAvatarFrame = ViewBindings.findChildViewById(rootView, id);
      if (callAvatarFrame == null) {
        break missingId;
      }

      id = R.id.callAvatarInitial;
      TextView callAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (callAvatarInitial == null) {
        break missingId;
      }

      id = R.id.callAvatarPhoto;
      ImageView callAvatarPhoto = ViewBindings.findChildViewById(rootView, id);
      if (callAvatarPhoto == null) {
        break missingId;
      }

      // As a worked case of the failure path: if the layout lacks this view, id is
      // R.id.callCallingModal at the break. The five views already found are dropped, no instance
      // is built, and the exception names callCallingModal.
      id = R.id.callCallingModal;
      ConstraintLayout callCallingModal = ViewBindings.findChildViewById(rootView, id);
      if (callCallingModal == null) {
        break missingId;
      }

      id = R.id.callCallingModalAvatarInitial;
      TextView callCallingModalAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (callCallingModalAvatarInitial == null) {
        break missingId;
      }

      id = R.id.callCallingModalAvatarPhoto;
      ImageView callCallingModalAvatarPhoto = ViewBindings.findChildViewById(rootView, id);
      if (callCallingModalAvatarPhoto == null) {
        break missingId;
      }

      id = R.id.callCallingModalCancelButton;
      ImageButton callCallingModalCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (callCallingModalCancelButton == null) {
        break missingId;
      }

      id = R.id.callCallingModalLanguageFlag;
      ImageView callCallingModalLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (callCallingModalLanguageFlag == null) {
        break missingId;
      }

      id = R.id.callCallingModalLanguageName;
      TextView callCallingModalLanguageName = ViewBindings.findChildViewById(rootView, id);
      if (callCallingModalLanguageName == null) {
        break missingId;
      }

      id = R.id.callCallingModalLanguageRow;
      LinearLayout callCallingModalLanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (callCallingModalLanguageRow == null) {
        break missingId;
      }

      id = R.id.callCallingModalName;
      TextView callCallingModalName = ViewBindings.findChildViewById(rootView, id);
      if (callCallingModalName == null) {
        break missingId;
      }

      id = R.id.callCallingModalStatus;
      TextView callCallingModalStatus = ViewBindings.findChildViewById(rootView, id);
      if (callCallingModalStatus == null) {
        break missingId;
      }

      id = R.id.callConnectedCard;
      LinearLayout callConnectedCard = ViewBindings.findChildViewById(rootView, id);
      if (callConnectedCard == null) {
        break missingId;
      }

      id = R.id.callConnectedContent;
      ScrollView callConnectedContent = ViewBindings.findChildViewById(rootView, id);
      if (callConnectedContent == null) {
        break missingId;
      }

      id = R.id.callConnectedHost;
      FrameLayout callConnectedHost = ViewBindings.findChildViewById(rootView, id);
      if (callConnectedHost == null) {
        break missingId;
      }

      id = R.id.callDetailText;
      TextView callDetailText = ViewBindings.findChildViewById(rootView, id);
      if (callDetailText == null) {
        break missingId;
      }

      id = R.id.callIdentityRow;
      LinearLayout callIdentityRow = ViewBindings.findChildViewById(rootView, id);
      if (callIdentityRow == null) {
        break missingId;
      }

      id = R.id.callPeerLanguageFlag;
      ImageView callPeerLanguageFlag = ViewBindings.findChildViewById(rootView, id);
      if (callPeerLanguageFlag == null) {
        break missingId;
      }

      id = R.id.callPeerLanguageName;
      TextView callPeerLanguageName = ViewBindings.findChildViewById(rootView, id);
      if (callPeerLanguageName == null) {
        break missingId;
      }

      id = R.id.callPeerLanguageRow;
      LinearLayout callPeerLanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (callPeerLanguageRow == null) {
        break missingId;
      }

      id = R.id.callProtocolSwitchLoader;
      LinearLayout callProtocolSwitchLoader = ViewBindings.findChildViewById(rootView, id);
      if (callProtocolSwitchLoader == null) {
        break missingId;
      }

      id = R.id.callProtocolSwitchLoaderText;
      TextView callProtocolSwitchLoaderText = ViewBindings.findChildViewById(rootView, id);
      if (callProtocolSwitchLoaderText == null) {
        break missingId;
      }

      id = R.id.callProtocolText;
      TextView callProtocolText = ViewBindings.findChildViewById(rootView, id);
      if (callProtocolText == null) {
        break missingId;
      }

      id = R.id.callSpeakInBlock;
      LinearLayout callSpeakInBlock = ViewBindings.findChildViewById(rootView, id);
      if (callSpeakInBlock == null) {
        break missingId;
      }

      id = R.id.callSpeakInCaption;
      TextView callSpeakInCaption = ViewBindings.findChildViewById(rootView, id);
      if (callSpeakInCaption == null) {
        break missingId;
      }

      id = R.id.callTactilePanel;
      LinearLayout callTactilePanel = ViewBindings.findChildViewById(rootView, id);
      if (callTactilePanel == null) {
        break missingId;
      }

      id = R.id.callTimerText;
      TextView callTimerText = ViewBindings.findChildViewById(rootView, id);
      if (callTimerText == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.declineButton;
      ImageButton declineButton = ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      id = R.id.endButton;
      ImageButton endButton = ViewBindings.findChildViewById(rootView, id);
      if (endButton == null) {
        break missingId;
      }

      id = R.id.fastTalkButton;
      ImageButton fastTalkButton = ViewBindings.findChildViewById(rootView, id);
      if (fastTalkButton == null) {
        break missingId;
      }

      id = R.id.inMeterTrackFrame;
      FrameLayout inMeterTrackFrame = ViewBindings.findChildViewById(rootView, id);
      if (inMeterTrackFrame == null) {
        break missingId;
      }

      id = R.id.inSeekBarFrame;
      FrameLayout inSeekBarFrame = ViewBindings.findChildViewById(rootView, id);
      if (inSeekBarFrame == null) {
        break missingId;
      }

      id = R.id.incomingLabelText;
      TextView incomingLabelText = ViewBindings.findChildViewById(rootView, id);
      if (incomingLabelText == null) {
        break missingId;
      }

      // Looked up as a plain View, so a view of any class under this id passes the check; only its
      // presence is verified.
      id = R.id.incomingLevelBar;
      View incomingLevelBar = ViewBindings.findChildViewById(rootView, id);
      if (incomingLevelBar == null) {
        break missingId;
      }

      // Only presence and class are checked here. This class neither reads nor sets the SeekBar's
      // range, progress or listener, so whatever the layout defines is what callers receive.
      id = R.id.incomingVolumeSeekBar;
      SeekBar incomingVolumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (incomingVolumeSeekBar == null) {
        break missingId;
      }

      id = R.id.incomingVolumeValueText;
      TextView incomingVolumeValueText = ViewBindings.findChildViewById(rootView, id);
      if (incomingVolumeValueText == null) {
        break missingId;
      }

      id = R.id.micGainSeekBar;
      SeekBar micGainSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (micGainSeekBar == null) {
        break missingId;
      }

      id = R.id.micGainValueText;
      TextView micGainValueText = ViewBindings.findChildViewById(rootView, id);
      if (micGainValueText == null) {
        break missingId;
      }

      id = R.id.micLevelBar;
      View micLevelBar = ViewBindings.findChildViewById(rootView, id);
      if (micLevelBar == null) {
        break missingId;
      }

      id = R.id.micMeterTrackFrame;
      FrameLayout micMeterTrackFrame = ViewBindings.findChildViewById(rootView, id);
      if (micMeterTrackFrame == null) {
        break missingId;
      }

      id = R.id.micSeekBarFrame;
      FrameLayout micSeekBarFrame = ViewBindings.findChildViewById(rootView, id);
      if (micSeekBarFrame == null) {
        break missingId;
      }

      id = R.id.muteButton;
      ImageButton muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.regulatorsBlock;
      LinearLayout regulatorsBlock = ViewBindings.findChildViewById(rootView, id);
      if (regulatorsBlock == null) {
        break missingId;
      }

      // Also a plain View. This lookup and the three level-bar lookups differ from the others only
      // in that they require no widget subclass.
      id = R.id.serverLampIndicator;
      View serverLampIndicator = ViewBindings.findChildViewById(rootView, id);
      if (serverLampIndicator == null) {
        break missingId;
      }

      id = R.id.simplexButton;
      Button simplexButton = ViewBindings.findChildViewById(rootView, id);
      if (simplexButton == null) {
        break missingId;
      }

      id = R.id.speakerToggleButton;
      ImageButton speakerToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (speakerToggleButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.transMeterTrackFrame;
      FrameLayout transMeterTrackFrame = ViewBindings.findChildViewById(rootView, id);
      if (transMeterTrackFrame == null) {
        break missingId;
      }

      id = R.id.transSeekBarFrame;
      FrameLayout transSeekBarFrame = ViewBindings.findChildViewById(rootView, id);
      if (transSeekBarFrame == null) {
        break missingId;
      }

      // The two numbered buttons have separate ids and separate fields. Both must exist, and
      // neither is found through the other.
      id = R.id.translationButton1;
      Button translationButton1 = ViewBindings.findChildViewById(rootView, id);
      if (translationButton1 == null) {
        break missingId;
      }

      id = R.id.translationButton2;
      Button translationButton2 = ViewBindings.findChildViewById(rootView, id);
      if (translationButton2 == null) {
        break missingId;
      }

      id = R.id.translationDirectionText;
      TextView translationDirectionText = ViewBindings.findChildViewById(rootView, id);
      if (translationDirectionText == null) {
        break missingId;
      }

      id = R.id.translationFeedEmptyText;
      TextView translationFeedEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (translationFeedEmptyText == null) {
        break missingId;
      }

      // Only the LinearLayout itself is referenced. Children it holds at bind time, and rows added
      // to it later, get no fields here and must be reached through the layout.
      id = R.id.translationFeedList;
      LinearLayout translationFeedList = ViewBindings.findChildViewById(rootView, id);
      if (translationFeedList == null) {
        break missingId;
      }

      id = R.id.translationFeedScroll;
      ScrollView translationFeedScroll = ViewBindings.findChildViewById(rootView, id);
      if (translationFeedScroll == null) {
        break missingId;
      }

      id = R.id.translationFeedSection;
      LinearLayout translationFeedSection = ViewBindings.findChildViewById(rootView, id);
      if (translationFeedSection == null) {
        break missingId;
      }

      id = R.id.translationLabelText;
      TextView translationLabelText = ViewBindings.findChildViewById(rootView, id);
      if (translationLabelText == null) {
        break missingId;
      }

      id = R.id.translationLevelBar;
      View translationLevelBar = ViewBindings.findChildViewById(rootView, id);
      if (translationLevelBar == null) {
        break missingId;
      }

      id = R.id.translationRow;
      LinearLayout translationRow = ViewBindings.findChildViewById(rootView, id);
      if (translationRow == null) {
        break missingId;
      }

      id = R.id.translationTimerText;
      TextView translationTimerText = ViewBindings.findChildViewById(rootView, id);
      if (translationTimerText == null) {
        break missingId;
      }

      id = R.id.translationVolumeSeekBar;
      SeekBar translationVolumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (translationVolumeSeekBar == null) {
        break missingId;
      }

      // Last of the 66 checks; reaching the return below means every constructor argument is
      // non-null.
      id = R.id.translationVolumeValueText;
      TextView translationVolumeValueText = ViewBindings.findChildViewById(rootView, id);
      if (translationVolumeValueText == null) {
        break missingId;
      }

      // bind accepts any View, so this cast is the first check on the root's class. A root that is
      // not a FrameLayout throws ClassCastException here, after all child lookups have already
      // succeeded. The arguments must stay in the constructor's parameter order.
      return new FragmentCallBinding((FrameLayout) rootView, acceptButton, audioMetersContainer,
          callAvatarFrame, callAvatarInitial, callAvatarPhoto, callCallingModal,
          callCallingModalAvatarInitial, callCallingModalAvatarPhoto, callCallingModalCancelButton,
          callCallingModalLanguageFlag, callCallingModalLanguageName, callCallingModalLanguageRow,
          callCallingModalName, callCallingModalStatus, callConnectedCard, callConnectedContent,
          callConnectedHost, callDetailText, callIdentityRow, callPeerLanguageFlag,
          callPeerLanguageName, callPeerLanguageRow, callProtocolSwitchLoader,
          callProtocolSwitchLoaderText, callProtocolText, callSpeakInBlock, callSpeakInCaption,
          callTactilePanel, callTimerText, cancelButton, declineButton, endButton, fastTalkButton,
          inMeterTrackFrame, inSeekBarFrame, incomingLabelText, incomingLevelBar,
          incomingVolumeSeekBar, incomingVolumeValueText, micGainSeekBar, micGainValueText,
          micLevelBar, micMeterTrackFrame, micSeekBarFrame, muteButton, regulatorsBlock,
          serverLampIndicator, simplexButton, speakerToggleButton, statusText, subtitleText,
          transMeterTrackFrame, transSeekBarFrame, translationButton1, translationButton2,
          translationDirectionText, translationFeedEmptyText, translationFeedList,
          translationFeedScroll, translationFeedSection, translationLabelText, translationLevelBar,
          translationRow, translationTimerText, translationVolumeSeekBar,
          translationVolumeValueText);
    }
    // Reached only through a break. getResourceName turns the int id into a readable name of the
    // form package:type/entry, for example ending in id/callDetailText, so the message names the
    // view rather than a bare number. It looks the id up in rootView's Resources and throws
    // Resources.NotFoundException instead if that lookup fails.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
