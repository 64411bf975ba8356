/*
 * Binds the dialog_internal_call_history layout, rooted at a FrameLayout, to thirteen typed child
 * views: five text views, three SwitchCompat toggles, two buttons, a progress bar, a scroll view
 * and a LinearLayout container. The two inflate overloads share one path: build the view tree,
 * optionally add it to a parent, then call bind. bind resolves all thirteen ids in a fixed order
 * and returns a binding only when every one is found; otherwise it throws with the name of the
 * first missing id. The fields are public and final, so callers read views straight from the
 * binding with no further lookups.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * A binding has no setters; its state is fixed at construction, and callers obtain one only
 * through inflate or bind.
 */
public final class DialogInternalCallHistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView internalBalanceText;

  @NonNull
  public final TextView internalBalanceWarning;

  @NonNull
  public final SwitchCompat internalEchoSwitch;

  @NonNull
  public final Button internalHistoryCloseButton;

  /**
   * Typed as LinearLayout so callers can add child views to it; findChildViewById returns an
   * unchecked generic type, so a different widget under this id would fail with a
   * ClassCastException at its assignment in bind.
   */
  @NonNull
  public final LinearLayout internalHistoryContainer;

  @NonNull
  public final TextView internalHistoryEmptyText;

  @NonNull
  public final ProgressBar internalHistoryProgress;

  @NonNull
  public final TextView internalHistoryRates;

  @NonNull
  public final ScrollView internalHistoryScroll;

  @NonNull
  public final TextView internalHistoryTitle;

  @NonNull
  public final SwitchCompat internalNoiseSwitch;

  @NonNull
  public final SwitchCompat internalTextShareSwitch;

  @NonNull
  public final Button internalTopUpButton;

  /**
   * Private so that every instance comes from bind, after all thirteen lookups have returned
   * non-null views.
   */
  private DialogInternalCallHistoryBinding(@NonNull FrameLayout rootView,
      @NonNull TextView internalBalanceText, @NonNull TextView internalBalanceWarning,
      @NonNull SwitchCompat internalEchoSwitch, @NonNull Button internalHistoryCloseButton,
      @NonNull LinearLayout internalHistoryContainer, @NonNull TextView internalHistoryEmptyText,
      @NonNull ProgressBar internalHistoryProgress, @NonNull TextView internalHistoryRates,
      @NonNull ScrollView internalHistoryScroll, @NonNull TextView internalHistoryTitle,
      @NonNull SwitchCompat internalNoiseSwitch, @NonNull SwitchCompat internalTextShareSwitch,
      @NonNull Button internalTopUpButton) {
    this.rootView = rootView;
    this.internalBalanceText = internalBalanceText;
    this.internalBalanceWarning = internalBalanceWarning;
    this.internalEchoSwitch = internalEchoSwitch;
    this.internalHistoryCloseButton = internalHistoryCloseButton;
    this.internalHistoryContainer = internalHistoryContainer;
    this.internalHistoryEmptyText = internalHistoryEmptyText;
    this.internalHistoryProgress = internalHistoryProgress;
    this.internalHistoryRates = internalHistoryRates;
    this.internalHistoryScroll = internalHistoryScroll;
    this.internalHistoryTitle = internalHistoryTitle;
    this.internalNoiseSwitch = internalNoiseSwitch;
    this.internalTextShareSwitch = internalTextShareSwitch;
    this.internalTopUpButton = internalTopUpButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInternalCallHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the caller places getRoot() in a view tree
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInternalCallHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while using false for attachToRoot gives the root matching layout params
    // but returns the inflated root itself; attaching, if asked, happens on the next lines.
    View root = inflater.inflate(R.layout.dialog_internal_call_history, parent, false);
    if (attachToParent) {
      // Dereferences parent, so attachToParent true with a null parent throws NullPointerException
      // here before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInternalCallHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups follow the order written below, not the order of views in the layout; with both
    // internalNoiseSwitch and internalTopUpButton absent, the break happens at the noise switch
    // and the message names only it.
    missingId: {
      id = R.id.internalBalanceText;
      TextView internalBalanceText = ViewBindings.findChildViewById(rootView, id);
      if (internalBalanceText == null) {
        break missingId;
      }

      id = R.id.internalBalanceWarning;
      TextView internalBalanceWarning = ViewBindings.findChildViewById(rootView, id);
      if (internalBalanceWarning == null) {
        break missingId;
      }

      id = R.id.internalEchoSwitch;
      SwitchCompat internalEchoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (internalEchoSwitch == null) {
        break missingId;
      }

      id = R.id.internalHistoryCloseButton;
      Button internalHistoryCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (internalHistoryCloseButton == null) {
        break missingId;
      }

      id = R.id.internalHistoryContainer;
      LinearLayout internalHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (internalHistoryContainer == null) {
        break missingId;
      }

      id = R.id.internalHistoryEmptyText;
      TextView internalHistoryEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (internalHistoryEmptyText == null) {
        break missingId;
      }

      id = R.id.internalHistoryProgress;
      ProgressBar internalHistoryProgress = ViewBindings.findChildViewById(rootView, id);
      if (internalHistoryProgress == null) {
        break missingId;
      }

      id = R.id.internalHistoryRates;
      TextView internalHistoryRates = ViewBindings.findChildViewById(rootView, id);
      if (internalHistoryRates == null) {
        break missingId;
      }

      id = R.id.internalHistoryScroll;
      ScrollView internalHistoryScroll = ViewBindings.findChildViewById(rootView, id);
      if (internalHistoryScroll == null) {
        break missingId;
      }

      id = R.id.internalHistoryTitle;
      TextView internalHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (internalHistoryTitle == null) {
        break missingId;
      }

      id = R.id.internalNoiseSwitch;
      SwitchCompat internalNoiseSwitch = ViewBindings.findChildViewById(rootView, id);
      if (internalNoiseSwitch == null) {
        break missingId;
      }

      id = R.id.internalTextShareSwitch;
      SwitchCompat internalTextShareSwitch = ViewBindings.findChildViewById(rootView, id);
      if (internalTextShareSwitch == null) {
        break missingId;
      }

      id = R.id.internalTopUpButton;
      Button internalTopUpButton = ViewBindings.findChildViewById(rootView, id);
      if (internalTopUpButton == null) {
        break missingId;
      }

      // Runs only after all thirteen checks pass; the cast requires the layout's root to be a
      // FrameLayout, otherwise it throws ClassCastException.
      return new DialogInternalCallHistoryBinding((FrameLayout) rootView, internalBalanceText,
          internalBalanceWarning, internalEchoSwitch, internalHistoryCloseButton,
          internalHistoryContainer, internalHistoryEmptyText, internalHistoryProgress,
          internalHistoryRates, internalHistoryScroll, internalHistoryTitle, internalNoiseSwitch,
          internalTextShareSwitch, internalTopUpButton);
    }
    // Turns the numeric id left by the break into its package-qualified resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here makes a layout that lacks one of the thirteen ids fail at bind time, not later
    // through a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
