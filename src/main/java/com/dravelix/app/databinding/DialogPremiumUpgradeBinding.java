/*
 * Collects twelve typed references from the dialog_premium_upgrade layout under a FrameLayout
 * root. Callers can then drive a plan RadioGroup, an amount input row, balance, reason, hint and
 * current-plan texts, a ProgressBar and four buttons directly. Both inflate paths end in bind,
 * which resolves the views in a fixed order, stops at the first missing id, and turns that id into
 * the exception message. An instance exists only when all twelve were found, and its references
 * never change afterwards.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class DialogPremiumUpgradeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText premiumUpgradeAmountInput;

  /**
   * A LinearLayout, not a single widget, so the row holding premiumUpgradeAmountInput can be
   * handled as one view, separately from the input inside it.
   */
  @NonNull
  public final LinearLayout premiumUpgradeAmountRow;

  @NonNull
  public final TextView premiumUpgradeBalanceText;

  @NonNull
  public final Button premiumUpgradeCloseButton;

  @NonNull
  public final TextView premiumUpgradeCurrentPlanText;

  @NonNull
  public final TextView premiumUpgradeHintText;

  @NonNull
  public final RadioGroup premiumUpgradePlanGroup;

  @NonNull
  public final ProgressBar premiumUpgradeProgress;

  @NonNull
  public final TextView premiumUpgradeReasonText;

  @NonNull
  public final Button premiumUpgradeStripeButton;

  @NonNull
  public final TextView premiumUpgradeTitleText;

  @NonNull
  public final Button premiumUpgradeTopUpButton;

  /**
   * Reached only from bind, so each of the twelve arguments has already been checked for null.
   */
  private DialogPremiumUpgradeBinding(@NonNull FrameLayout rootView,
      @NonNull EditText premiumUpgradeAmountInput, @NonNull LinearLayout premiumUpgradeAmountRow,
      @NonNull TextView premiumUpgradeBalanceText, @NonNull Button premiumUpgradeCloseButton,
      @NonNull TextView premiumUpgradeCurrentPlanText, @NonNull TextView premiumUpgradeHintText,
      @NonNull RadioGroup premiumUpgradePlanGroup, @NonNull ProgressBar premiumUpgradeProgress,
      @NonNull TextView premiumUpgradeReasonText, @NonNull Button premiumUpgradeStripeButton,
      @NonNull TextView premiumUpgradeTitleText, @NonNull Button premiumUpgradeTopUpButton) {
    this.rootView = rootView;
    this.premiumUpgradeAmountInput = premiumUpgradeAmountInput;
    this.premiumUpgradeAmountRow = premiumUpgradeAmountRow;
    this.premiumUpgradeBalanceText = premiumUpgradeBalanceText;
    this.premiumUpgradeCloseButton = premiumUpgradeCloseButton;
    this.premiumUpgradeCurrentPlanText = premiumUpgradeCurrentPlanText;
    this.premiumUpgradeHintText = premiumUpgradeHintText;
    this.premiumUpgradePlanGroup = premiumUpgradePlanGroup;
    this.premiumUpgradeProgress = premiumUpgradeProgress;
    this.premiumUpgradeReasonText = premiumUpgradeReasonText;
    this.premiumUpgradeStripeButton = premiumUpgradeStripeButton;
    this.premiumUpgradeTitleText = premiumUpgradeTitleText;
    this.premiumUpgradeTopUpButton = premiumUpgradeTopUpButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPremiumUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent and no attach, so the root's XML
    // layout_ attributes are not applied as layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPremiumUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; the parent only helps build the root's layout params,
    // and attaching is done explicitly so bind still receives the root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_premium_upgrade, parent, false);
    // With attachToParent true the parent must be non-null, or addView throws a
    // NullPointerException before any binding happens.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPremiumUpgradeBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as a single exit for all failures: id is assigned before each lookup,
    // so after a break it names exactly the view that was missing, and later ids are not checked.
    missingId: {
      id = R.id.premiumUpgradeAmountInput;
      EditText premiumUpgradeAmountInput = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeAmountInput == null) {
        break missingId;
      }

      id = R.id.premiumUpgradeAmountRow;
      LinearLayout premiumUpgradeAmountRow = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeAmountRow == null) {
        break missingId;
      }

      id = R.id.premiumUpgradeBalanceText;
      TextView premiumUpgradeBalanceText = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeBalanceText == null) {
        break missingId;
      }

      id = R.id.premiumUpgradeCloseButton;
      Button premiumUpgradeCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeCloseButton == null) {
        break missingId;
      }

      id = R.id.premiumUpgradeCurrentPlanText;
      TextView premiumUpgradeCurrentPlanText = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeCurrentPlanText == null) {
        break missingId;
      }

      id = R.id.premiumUpgradeHintText;
      TextView premiumUpgradeHintText = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeHintText == null) {
        break missingId;
      }

      id = R.id.premiumUpgradePlanGroup;
      RadioGroup premiumUpgradePlanGroup = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradePlanGroup == null) {
        break missingId;
      }

      id = R.id.premiumUpgradeProgress;
      ProgressBar premiumUpgradeProgress = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeProgress == null) {
        break missingId;
      }

      id = R.id.premiumUpgradeReasonText;
      TextView premiumUpgradeReasonText = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeReasonText == null) {
        break missingId;
      }

      id = R.id.premiumUpgradeStripeButton;
      Button premiumUpgradeStripeButton = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeStripeButton == null) {
        break missingId;
      }

      id = R.id.premiumUpgradeTitleText;
      TextView premiumUpgradeTitleText = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeTitleText == null) {
        break missingId;
      }

      // Last of twelve lookups, so reaching the return below means every required view was found.
      id = R.id.premiumUpgradeTopUpButton;
      Button premiumUpgradeTopUpButton = ViewBindings.findChildViewById(rootView, id);
      if (premiumUpgradeTopUpButton == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed; the child lookups do not check
      // the root's type.
      return new DialogPremiumUpgradeBinding((FrameLayout) rootView, premiumUpgradeAmountInput,
          premiumUpgradeAmountRow, premiumUpgradeBalanceText, premiumUpgradeCloseButton,
          premiumUpgradeCurrentPlanText, premiumUpgradeHintText, premiumUpgradePlanGroup,
          premiumUpgradeProgress, premiumUpgradeReasonText, premiumUpgradeStripeButton,
          premiumUpgradeTitleText, premiumUpgradeTopUpButton);
    }
    // Builds the message from the id left by the break; for example, a missing plan group reports
    // com.dravelix.app:id/premiumUpgradePlanGroup in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
