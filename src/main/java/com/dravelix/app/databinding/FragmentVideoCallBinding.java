/*
 * Holds direct references to the views of the fragment_video_call layout so callers can reach them
 * without repeated lookups. Either inflate overload inflates that layout and passes its root to
 * bind. bind looks up each of the 39 required child views by id, in the same order as the fields,
 * and throws a NullPointerException naming the first id it cannot find. Only when every lookup
 * succeeds does bind call the private constructor, which stores each view in a final field.
 * getRoot then returns the root FrameLayout for the caller to attach or show.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;
import com.dravelix.app.util.WebRtcTextureViewRenderer;

public final class FragmentVideoCallBinding implements ViewBinding {
  /**
   * Root of the inflated layout, private and reachable only through getRoot. bind casts whatever
   * view it is given to FrameLayout, so a layout whose root is another class fails with
   * ClassCastException, but only after all 39 lookups have succeeded.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * bind either sets all 39 public fields or throws, so none of them is null on a constructed
   * instance. Each declared type is also the type the lookup result is cast to in bind, so a
   * layout view of an incompatible class at that id fails there with ClassCastException.
   */
  @NonNull
  public final WebRtcTextureViewRenderer localVideoRenderer;

  @NonNull
  public final WebRtcTextureViewRenderer remoteVideoRenderer;

  @NonNull
  public final FrameLayout torLocalPreviewFrame;

  /**
   * torLocalPreviewRenderer and torVideoRenderer are plain TextureView, unlike the two
   * WebRtcTextureViewRenderer fields above. bind therefore only needs a TextureView or a subclass
   * at those ids.
   */
  @NonNull
  public final TextureView torLocalPreviewRenderer;

  @NonNull
  public final TextView torVideoQualityText;

  @NonNull
  public final TextureView torVideoRenderer;

  /**
   * Requires a ConstraintLayout at this id. A different layout class at the same id fails the cast
   * in bind.
   */
  @NonNull
  public final ConstraintLayout videoCallingModal;

  @NonNull
  public final TextView videoCallingModalAvatarInitial;

  @NonNull
  public final ImageView videoCallingModalAvatarPhoto;

  @NonNull
  public final Button videoCallingModalCancelButton;

  @NonNull
  public final TextView videoCallingModalName;

  @NonNull
  public final TextView videoCallingModalStatus;

  @NonNull
  public final ImageButton videoCameraToggleButton;

  @NonNull
  public final LinearLayout videoCompactPanel;

  @NonNull
  public final FrameLayout videoConnectedContent;

  @NonNull
  public final LinearLayout videoControlBar;

  @NonNull
  public final Button videoEndCallButton;

  @NonNull
  public final ImageButton videoFullscreenButton;

  /**
   * Typed as plain View, as are videoMicLevelBar and videoServerLampIndicator, so any view class
   * at these ids passes bind. Callers get only the View API through these fields.
   */
  @NonNull
  public final View videoIncomingLevelBar;

  @NonNull
  public final SeekBar videoIncomingVolumeSeekBar;

  @NonNull
  public final TextView videoIncomingVolumeValueText;

  @NonNull
  public final SeekBar videoMicGainSeekBar;

  @NonNull
  public final TextView videoMicGainValueText;

  @NonNull
  public final View videoMicLevelBar;

  @NonNull
  public final ImageButton videoMicToggleButton;

  @NonNull
  public final LinearLayout videoModeButtonRow;

  @NonNull
  public final TextView videoPeerNameText;

  @NonNull
  public final TextView videoProtocolText;

  @NonNull
  public final ImageButton videoRotateButton;

  @NonNull
  public final ImageButton videoRotateIncomingButton;

  @NonNull
  public final FrameLayout videoSelfViewFrame;

  @NonNull
  public final View videoServerLampIndicator;

  @NonNull
  public final LinearLayout videoSlidersGroup;

  @NonNull
  public final ImageButton videoSpeakerToggleButton;

  @NonNull
  public final LinearLayout videoStatusOverlay;

  @NonNull
  public final TextView videoStatusText;

  @NonNull
  public final ImageButton videoSwitchCameraButton;

  @NonNull
  public final TextView videoTimerText;

  @NonNull
  public final FrameLayout videoWindowFrame;

  /**
   * Private, so bind is the only way to get an instance, and bind has already null-checked every
   * argument. The constructor only stores references and does no lookup or checking of its own.
   */
  private FragmentVideoCallBinding(@NonNull FrameLayout rootView,
      @NonNull WebRtcTextureViewRenderer localVideoRenderer,
      @NonNull WebRtcTextureViewRenderer remoteVideoRenderer,
      @NonNull FrameLayout torLocalPreviewFrame, @NonNull TextureView torLocalPreviewRenderer,
      @NonNull TextView torVideoQualityText, @NonNull TextureView torVideoRenderer,
      @NonNull ConstraintLayout videoCallingModal,
      @NonNull TextView videoCallingModalAvatarInitial, @NonNull ImageView videoCallingModalAvatarPhoto,
      @NonNull Button videoCallingModalCancelButton, @NonNull TextView videoCallingModalName,
      @NonNull TextView videoCallingModalStatus, @NonNull ImageButton videoCameraToggleButton,
      @NonNull LinearLayout videoCompactPanel, @NonNull FrameLayout videoConnectedContent,
      @NonNull LinearLayout videoControlBar, @NonNull Button videoEndCallButton,
      @NonNull ImageButton videoFullscreenButton, @NonNull View videoIncomingLevelBar,
      @NonNull SeekBar videoIncomingVolumeSeekBar,
      @NonNull TextView videoIncomingVolumeValueText, @NonNull SeekBar videoMicGainSeekBar,
      @NonNull TextView videoMicGainValueText, @NonNull View videoMicLevelBar,
      @NonNull ImageButton videoMicToggleButton, @NonNull LinearLayout videoModeButtonRow,
      @NonNull TextView videoPeerNameText, @NonNull TextView videoProtocolText,
      @NonNull ImageButton videoRotateButton, @NonNull ImageButton videoRotateIncomingButton,
      @NonNull FrameLayout videoSelfViewFrame, @NonNull View videoServerLampIndicator,
      @NonNull LinearLayout videoSlidersGroup, @NonNull ImageButton videoSpeakerToggleButton,
      @NonNull LinearLayout videoStatusOverlay, @NonNull TextView videoStatusText,
      @NonNull ImageButton videoSwitchCameraButton, @NonNull TextView videoTimerText,
      @NonNull FrameLayout videoWindowFrame) {
    this.rootView = rootView;
    this.localVideoRenderer = localVideoRenderer;
    this.remoteVideoRenderer = remoteVideoRenderer;
    this.torLocalPreviewFrame = torLocalPreviewFrame;
    this.torLocalPreviewRenderer = torLocalPreviewRenderer;
    this.torVideoQualityText = torVideoQualityText;
    this.torVideoRenderer = torVideoRenderer;
    this.videoCallingModal = videoCallingModal;
    this.videoCallingModalAvatarInitial = videoCallingModalAvatarInitial;
    this.videoCallingModalAvatarPhoto = videoCallingModalAvatarPhoto;
    this.videoCallingModalCancelButton = videoCallingModalCancelButton;
    this.videoCallingModalName = videoCallingModalName;
    this.videoCallingModalStatus = videoCallingModalStatus;
    this.videoCameraToggleButton = videoCameraToggleButton;
    this.videoCompactPanel = videoCompactPanel;
    this.videoConnectedContent = videoConnectedContent;
    this.videoControlBar = videoControlBar;
    this.videoEndCallButton = videoEndCallButton;
    this.videoFullscreenButton = videoFullscreenButton;
    this.videoIncomingLevelBar = videoIncomingLevelBar;
    this.videoIncomingVolumeSeekBar = videoIncomingVolumeSeekBar;
    this.videoIncomingVolumeValueText = videoIncomingVolumeValueText;
    this.videoMicGainSeekBar = videoMicGainSeekBar;
    this.videoMicGainValueText = videoMicGainValueText;
    this.videoMicLevelBar = videoMicLevelBar;
    this.videoMicToggleButton = videoMicToggleButton;
    this.videoModeButtonRow = videoModeButtonRow;
    this.videoPeerNameText = videoPeerNameText;
    this.videoProtocolText = videoProtocolText;
    this.videoRotateButton = videoRotateButton;
    this.videoRotateIncomingButton = videoRotateIncomingButton;
    this.videoSelfViewFrame = videoSelfViewFrame;
    this.videoServerLampIndicator = videoServerLampIndicator;
    this.videoSlidersGroup = videoSlidersGroup;
    this.videoSpeakerToggleButton = videoSpeakerToggleButton;
    this.videoStatusOverlay = videoStatusOverlay;
    this.videoStatusText = videoStatusText;
    this.videoSwitchCameraButton = videoSwitchCameraButton;
    this.videoTimerText = videoTimerText;
    this.videoWindowFrame = videoWindowFrame;
  }

  /**
   * Returns the same view that bind received, narrowed to FrameLayout. After inflate with
   * attachToParent false, nothing has added this view to a hierarchy, so the caller must do it.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params built from a container and is
   * attached nowhere.
   */
  @NonNull
  public static FragmentVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with attachToParent false, which keeps the null parent from ever reaching addView.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With attachToParent true and a null
   * parent, parent.addView throws NullPointerException.
   */
  @NonNull
  public static FragmentVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when the caller asked to attach. A non-null parent
    // still lets the inflater build the root's layout params from the parent's type, and the
    // attaching is left to addView below.
    View root = inflater.inflate(R.layout.fragment_video_call, parent, false);
    // Attaching here rather than through the inflater adds the root with the layout params the
    // inflater already created from parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a required view is missing, the root has already been
    // added to parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Accepts any view whose descendants carry all 39 ids, not only one just inflated here.
   * ViewBindings.findChildViewById searches the root's children and skips the root, so the root
   * itself cannot satisfy a lookup.
   */
  @NonNull
  public static FragmentVideoCallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any failed lookup breaks out of this labeled block to the error path below. Normal flow
    // never leaves the block except through its final return.
    missingId: {
      // id is assigned before each lookup so that, on a break, it still holds the id that was not
      // found. The error message depends on this order of assignment before check.
      id = R.id.localVideoRenderer;
      WebRtcTextureViewRenderer localVideoRenderer = ViewBindings.findChildViewById(rootView, id);
      // Checks stop at the first null, so when several views are missing only the earliest in this
      // sequence is reported. For example, if both videoCallingModal and videoTimerText were
      // absent, id would stop at R.id.videoCallingModal and the message would name that one.
      if (localVideoRenderer == null) {
        break missingId;
      }

      id = R.id.remoteVideoRenderer;
      WebRtcTextureViewRenderer remoteVideoRenderer = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoRenderer == null) {
        break missingId;
      }

      id = R.id.torLocalPreviewFrame;
      FrameLayout torLocalPreviewFrame = ViewBindings.findChildViewById(rootView, id);
      if (torLocalPreviewFrame == null) {
        break missingId;
      }

      id = R.id.torLocalPreviewRenderer;
      TextureView torLocalPreviewRenderer = ViewBindings.findChildViewById(rootView, id);
      if (torLocalPreviewRenderer == null) {
        break missingId;
      }

      id = R.id.torVideoQualityText;
      TextView torVideoQualityText = ViewBindings.findChildViewById(rootView, id);
      if (torVideoQualityText == null) {
        break missingId;
      }

      id = R.id.torVideoRenderer;
      TextureView torVideoRenderer = ViewBindings.findChildViewById(rootView, id);
      if (torVideoRenderer == null) {
        break missingId;
      }

      id = R.id.videoCallingModal;
      ConstraintLayout videoCallingModal = ViewBindings.findChildViewById(rootView, id);
      if (videoCallingModal == null) {
        break missingId;
      }

      id = R.id.videoCallingModalAvatarInitial;
      TextView videoCallingModalAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (videoCallingModalAvatarInitial == null) {
        break missingId;
      }

      id = R.id.videoCallingModalAvatarPhoto;
      ImageView videoCallingModalAvatarPhoto = ViewBindings.findChildViewById(rootView, id);
      if (videoCallingModalAvatarPhoto == null) {
        break missingId;
      }

      id = R.id.videoCallingModalCancelButton;
      Button videoCallingModalCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (videoCallingModalCancelButton == null) {
        break missingId;
      }

      id = R.id.videoCallingModalName;
      TextView videoCallingModalName = ViewBindings.findChildViewById(rootView, id);
      if (videoCallingModalName == null) {
        break missingId;
      }

      id = R.id.videoCallingModalStatus;
      TextView videoCallingModalStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoCallingModalStatus == null) {
        break missingId;
      }

      id = R.id.videoCameraToggleButton;
      ImageButton videoCameraToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (videoCameraToggleButton == null) {
        break missingId;
      }

      id = R.id.videoCompactPanel;
      LinearLayout videoCompactPanel = ViewBindings.findChildViewById(rootView, id);
      if (videoCompactPanel == null) {
        break missingId;
      }

      id = R.id.videoConnectedContent;
      FrameLayout videoConnectedContent = ViewBindings.findChildViewById(rootView, id);
      if (videoConnectedContent == null) {
        break missingId;
      }

      id = R.id.videoControlBar;
      LinearLayout videoControlBar = ViewBindings.findChildViewById(rootView, id);
      if (videoControlBar == null) {
        break missingId;
      }

      id = R.id.videoEndCallButton;
      Button videoEndCallButton = ViewBindings.findChildViewById(rootView, id);
      if (videoEndCallButton == null) {
        break missingId;
      }

      id = R.id.videoFullscreenButton;
      ImageButton videoFullscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (videoFullscreenButton == null) {
        break missingId;
      }

      id = R.id.videoIncomingLevelBar;
      View videoIncomingLevelBar = ViewBindings.findChildViewById(rootView, id);
      if (videoIncomingLevelBar == null) {
        break missingId;
      }

      id = R.id.videoIncomingVolumeSeekBar;
      SeekBar videoIncomingVolumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (videoIncomingVolumeSeekBar == null) {
        break missingId;
      }

      id = R.id.videoIncomingVolumeValueText;
      TextView videoIncomingVolumeValueText = ViewBindings.findChildViewById(rootView, id);
      if (videoIncomingVolumeValueText == null) {
        break missingId;
      }

      id = R.id.videoMicGainSeekBar;
      SeekBar videoMicGainSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (videoMicGainSeekBar == null) {
        break missingId;
      }

      id = R.id.videoMicGainValueText;
      TextView videoMicGainValueText = ViewBindings.findChildViewById(rootView, id);
      if (videoMicGainValueText == null) {
        break missingId;
      }

      id = R.id.videoMicLevelBar;
      View videoMicLevelBar = ViewBindings.findChildViewById(rootView, id);
      if (videoMicLevelBar == null) {
        break missingId;
      }

      id = R.id.videoMicToggleButton;
      ImageButton videoMicToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (videoMicToggleButton == null) {
        break missingId;
      }

      id = R.id.videoModeButtonRow;
      LinearLayout videoModeButtonRow = ViewBindings.findChildViewById(rootView, id);
      if (videoModeButtonRow == null) {
        break missingId;
      }

      id = R.id.videoPeerNameText;
      TextView videoPeerNameText = ViewBindings.findChildViewById(rootView, id);
      if (videoPeerNameText == null) {
        break missingId;
      }

      id = R.id.videoProtocolText;
      TextView videoProtocolText = ViewBindings.findChildViewById(rootView, id);
      if (videoProtocolText == null) {
        break missingId;
      }

      id = R.id.videoRotateButton;
      ImageButton videoRotateButton = ViewBindings.findChildViewById(rootView, id);
      if (videoRotateButton == null) {
        break missingId;
      }

      id = R.id.videoRotateIncomingButton;
      ImageButton videoRotateIncomingButton = ViewBindings.findChildViewById(rootView, id);
      if (videoRotateIncomingButton == null) {
        break missingId;
      }

      id = R.id.videoSelfViewFrame;
      FrameLayout videoSelfViewFrame = ViewBindings.findChildViewById(rootView, id);
      if (videoSelfViewFrame == null) {
        break missingId;
      }

      id = R.id.videoServerLampIndicator;
      View videoServerLampIndicator = ViewBindings.findChildViewById(rootView, id);
      if (videoServerLampIndicator == null) {
        break missingId;
      }

      id = R.id.videoSlidersGroup;
      LinearLayout videoSlidersGroup = ViewBindings.findChildViewById(rootView, id);
      if (videoSlidersGroup == null) {
        break missingId;
      }

      id = R.id.videoSpeakerToggleButton;
      ImageButton videoSpeakerToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (videoSpeakerToggleButton == null) {
        break missingId;
      }

      id = R.id.videoStatusOverlay;
      LinearLayout videoStatusOverlay = ViewBindings.findChildViewById(rootView, id);
      if (videoStatusOverlay == null) {
        break missingId;
      }

      id = R.id.videoStatusText;
      TextView videoStatusText = ViewBindings.findChildViewById(rootView, id);
      if (videoStatusText == null) {
        break missingId;
      }

      id = R.id.videoSwitchCameraButton;
      ImageButton videoSwitchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (videoSwitchCameraButton == null) {
        break missingId;
      }

      id = R.id.videoTimerText;
      TextView videoTimerText = ViewBindings.findChildViewById(rootView, id);
      if (videoTimerText == null) {
        break missingId;
      }

      // Last of the 39 lookups, so reaching the return below means every required view was found.
      id = R.id.videoWindowFrame;
      FrameLayout videoWindowFrame = ViewBindings.findChildViewById(rootView, id);
      if (videoWindowFrame == null) {
        break missingId;
      }

      // The cast of rootView to FrameLayout happens only here, after all lookups. A wrong root
      // class is therefore reported by ClassCastException, not by the missing-id message.
      return new FragmentVideoCallBinding((FrameLayout) rootView, localVideoRenderer,
          remoteVideoRenderer, torLocalPreviewFrame, torLocalPreviewRenderer, torVideoQualityText,
          torVideoRenderer, videoCallingModal, videoCallingModalAvatarInitial,
          videoCallingModalAvatarPhoto, videoCallingModalCancelButton, videoCallingModalName,
          videoCallingModalStatus, videoCameraToggleButton, videoCompactPanel,
          videoConnectedContent, videoControlBar, videoEndCallButton, videoFullscreenButton,
          videoIncomingLevelBar, videoIncomingVolumeSeekBar, videoIncomingVolumeValueText,
          videoMicGainSeekBar, videoMicGainValueText, videoMicLevelBar, videoMicToggleButton,
          videoModeButtonRow, videoPeerNameText, videoProtocolText, videoRotateButton,
          videoRotateIncomingButton, videoSelfViewFrame, videoServerLampIndicator,
          videoSlidersGroup, videoSpeakerToggleButton, videoStatusOverlay, videoStatusText,
          videoSwitchCameraButton, videoTimerText, videoWindowFrame);
    }
    // getResourceName gives the package:type/entry form. For example, a layout lacking
    // videoTimerText yields "com.dravelix.app:id/videoTimerText".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers never receive a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
