/*
 * Binds eight typed views of the dialog_pstn_call_history layout under a FrameLayout root: balance
 * and empty-state texts, a progress bar, a ScrollView, a LinearLayout container and three buttons.
 * Both inflate overloads funnel into bind, which looks the views up in a fixed order and either
 * throws for the first missing id or builds the instance through the private constructor. All
 * references are final and non-null once the instance exists.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPstnCallHistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView pstnHistoryBalanceText;

  @NonNull
  public final Button pstnHistoryCloseButton;

  @NonNull
  public final LinearLayout pstnHistoryContainer;

  @NonNull
  public final TextView pstnHistoryEmptyText;

  @NonNull
  public final ProgressBar pstnHistoryProgress;

  @NonNull
  public final ScrollView pstnHistoryScroll;

  @NonNull
  public final Button pstnHistorySelfButton;

  @NonNull
  public final Button pstnHistoryTopUpButton;

  /**
   * Only bind calls this, after each of the eight views has been found.
   */
  private DialogPstnCallHistoryBinding(@NonNull FrameLayout rootView,
      @NonNull TextView pstnHistoryBalanceText, @NonNull Button pstnHistoryCloseButton,
      @NonNull LinearLayout pstnHistoryContainer, @NonNull TextView pstnHistoryEmptyText,
      @NonNull ProgressBar pstnHistoryProgress, @NonNull ScrollView pstnHistoryScroll,
      @NonNull Button pstnHistorySelfButton, @NonNull Button pstnHistoryTopUpButton) {
    this.rootView = rootView;
    this.pstnHistoryBalanceText = pstnHistoryBalanceText;
    this.pstnHistoryCloseButton = pstnHistoryCloseButton;
    this.pstnHistoryContainer = pstnHistoryContainer;
    this.pstnHistoryEmptyText = pstnHistoryEmptyText;
    this.pstnHistoryProgress = pstnHistoryProgress;
    this.pstnHistoryScroll = pstnHistoryScroll;
    this.pstnHistorySelfButton = pstnHistorySelfButton;
    this.pstnHistoryTopUpButton = pstnHistoryTopUpButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPstnCallHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout_ attributes are not converted to layout params, and
    // the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPstnCallHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater, so the returned root is always the
    // inflated view; it is added to the parent below, which then must be non-null.
    View root = inflater.inflate(R.layout.dialog_pstn_call_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPstnCallHistoryBinding bind(@NonNull View rootView) {
    int id;
    // Because id is updated before each lookup, a break leaves it on the view that was missing;
    // for instance, if the ScrollView is absent, the two buttons after it are never looked up.
    missingId: {
      id = R.id.pstnHistoryBalanceText;
      TextView pstnHistoryBalanceText = ViewBindings.findChildViewById(rootView, id);
      if (pstnHistoryBalanceText == null) {
        break missingId;
      }

      id = R.id.pstnHistoryCloseButton;
      Button pstnHistoryCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (pstnHistoryCloseButton == null) {
        break missingId;
      }

      // The container and the ScrollView are separate required views, and this lookup does not
      // check whether one sits inside the other.
      id = R.id.pstnHistoryContainer;
      LinearLayout pstnHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (pstnHistoryContainer == null) {
        break missingId;
      }

      id = R.id.pstnHistoryEmptyText;
      TextView pstnHistoryEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (pstnHistoryEmptyText == null) {
        break missingId;
      }

      id = R.id.pstnHistoryProgress;
      ProgressBar pstnHistoryProgress = ViewBindings.findChildViewById(rootView, id);
      if (pstnHistoryProgress == null) {
        break missingId;
      }

      id = R.id.pstnHistoryScroll;
      ScrollView pstnHistoryScroll = ViewBindings.findChildViewById(rootView, id);
      if (pstnHistoryScroll == null) {
        break missingId;
      }

      id = R.id.pstnHistorySelfButton;
      Button pstnHistorySelfButton = ViewBindings.findChildViewById(rootView, id);
      if (pstnHistorySelfButton == null) {
        break missingId;
      }

      id = R.id.pstnHistoryTopUpButton;
      Button pstnHistoryTopUpButton = ViewBindings.findChildViewById(rootView, id);
      if (pstnHistoryTopUpButton == null) {
        break missingId;
      }

      // The root must be a FrameLayout; another root type throws ClassCastException even after all
      // eight lookups succeed.
      return new DialogPstnCallHistoryBinding((FrameLayout) rootView, pstnHistoryBalanceText,
          pstnHistoryCloseButton, pstnHistoryContainer, pstnHistoryEmptyText, pstnHistoryProgress,
          pstnHistoryScroll, pstnHistorySelfButton, pstnHistoryTopUpButton);
    }
    // The message uses the full resource name, such as com.dravelix.app:id/pstnHistoryEmptyText,
    // so the failing view can be read without decoding an integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
