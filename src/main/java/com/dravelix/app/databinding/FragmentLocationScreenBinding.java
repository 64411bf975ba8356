/*
 * Wraps the fragment_location_screen layout in a binding whose fourteen public final fields
 * reference its child views and whose private field holds the LinearLayout root. Both inflate
 * overloads funnel into bind, which resolves each id in declaration order and builds the object
 * only if every view is present. A missing id ends the search at once and becomes a
 * NullPointerException naming that resource, so no instance ever carries a null view.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;
import com.google.android.gms.maps.MapView;

public final class FragmentLocationScreenBinding implements ViewBinding {
  /**
   * Holds the same object bind was given, cast to LinearLayout; a root of any other type makes
   * bind fail with ClassCastException after the lookups.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton locationScreenBackButton;

  @NonNull
  public final TextView locationScreenClockText;

  @NonNull
  public final TextView locationScreenDateText;

  @NonNull
  public final MapView locationScreenMapView;

  @NonNull
  public final Button locationScreenNotAuthorizedBackButton;

  @NonNull
  public final LinearLayout locationScreenNotAuthorizedContainer;

  @NonNull
  public final TextView locationScreenNotAuthorizedText;

  @NonNull
  public final TextView locationScreenPlanNotice;

  /**
   * Bound from the id locationScreenPlanNotice_row, which differs from the field name by its
   * underscore.
   */
  @NonNull
  public final LinearLayout locationScreenPlanNoticeRow;

  @NonNull
  public final ImageButton locationScreenReloadButton;

  @NonNull
  public final TextView locationScreenTitle;

  @NonNull
  public final TextView locationScreenUnavailableText;

  @NonNull
  public final TextView locationScreenUpdatedText;

  @NonNull
  public final Button locationScreenUpgradeButton;

  /**
   * Private, so bind is the only way to obtain an instance, and it passes only views it has
   * already checked for null.
   */
  private FragmentLocationScreenBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton locationScreenBackButton, @NonNull TextView locationScreenClockText,
      @NonNull TextView locationScreenDateText, @NonNull MapView locationScreenMapView,
      @NonNull Button locationScreenNotAuthorizedBackButton,
      @NonNull LinearLayout locationScreenNotAuthorizedContainer,
      @NonNull TextView locationScreenNotAuthorizedText, @NonNull TextView locationScreenPlanNotice,
      @NonNull LinearLayout locationScreenPlanNoticeRow,
      @NonNull ImageButton locationScreenReloadButton, @NonNull TextView locationScreenTitle,
      @NonNull TextView locationScreenUnavailableText, @NonNull TextView locationScreenUpdatedText,
      @NonNull Button locationScreenUpgradeButton) {
    this.rootView = rootView;
    this.locationScreenBackButton = locationScreenBackButton;
    this.locationScreenClockText = locationScreenClockText;
    this.locationScreenDateText = locationScreenDateText;
    this.locationScreenMapView = locationScreenMapView;
    this.locationScreenNotAuthorizedBackButton = locationScreenNotAuthorizedBackButton;
    this.locationScreenNotAuthorizedContainer = locationScreenNotAuthorizedContainer;
    this.locationScreenNotAuthorizedText = locationScreenNotAuthorizedText;
    this.locationScreenPlanNotice = locationScreenPlanNotice;
    this.locationScreenPlanNoticeRow = locationScreenPlanNoticeRow;
    this.locationScreenReloadButton = locationScreenReloadButton;
    this.locationScreenTitle = locationScreenTitle;
    this.locationScreenUnavailableText = locationScreenUnavailableText;
    this.locationScreenUpdatedText = locationScreenUpdatedText;
    this.locationScreenUpgradeButton = locationScreenUpgradeButton;
  }

  /**
   * Returns the layout root as a LinearLayout instead of the plain View declared by ViewBinding.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflating with a null parent and no attaching; the caller must add the returned
   * root to a container itself.
   */
  @NonNull
  public static FragmentLocationScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLocationScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the layout root rather than the
    // parent, which bind relies on; the parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_location_screen, parent, false);
    // A true flag with a null parent fails here, because addView is called on parent without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Usable on any view tree that contains the fourteen ids below the given root; the generic
   * lookup casts each found view to the type of its local variable.
   */
  @NonNull
  public static FragmentLocationScreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A break anywhere inside jumps past the return to the throw below, with id left at the
    // failing lookup.
    missingId: {
      id = R.id.locationScreenBackButton;
      ImageButton locationScreenBackButton = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenBackButton == null) {
        break missingId;
      }

      id = R.id.locationScreenClockText;
      TextView locationScreenClockText = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenClockText == null) {
        break missingId;
      }

      id = R.id.locationScreenDateText;
      TextView locationScreenDateText = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenDateText == null) {
        break missingId;
      }

      id = R.id.locationScreenMapView;
      MapView locationScreenMapView = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenMapView == null) {
        break missingId;
      }

      id = R.id.locationScreenNotAuthorizedBackButton;
      // The declared type is Button, so the view with this id must be a Button or subclass; an
      // ImageButton, which is not a Button, would throw ClassCastException here.
      Button locationScreenNotAuthorizedBackButton = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenNotAuthorizedBackButton == null) {
        break missingId;
      }

      id = R.id.locationScreenNotAuthorizedContainer;
      LinearLayout locationScreenNotAuthorizedContainer = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenNotAuthorizedContainer == null) {
        break missingId;
      }

      id = R.id.locationScreenNotAuthorizedText;
      TextView locationScreenNotAuthorizedText = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenNotAuthorizedText == null) {
        break missingId;
      }

      id = R.id.locationScreenPlanNotice;
      TextView locationScreenPlanNotice = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenPlanNotice == null) {
        break missingId;
      }

      // Uses the underscored _row id that backs the locationScreenPlanNoticeRow field.
      id = R.id.locationScreenPlanNotice_row;
      LinearLayout locationScreenPlanNoticeRow = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenPlanNoticeRow == null) {
        break missingId;
      }

      id = R.id.locationScreenReloadButton;
      ImageButton locationScreenReloadButton = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenReloadButton == null) {
        break missingId;
      }

      id = R.id.locationScreenTitle;
      TextView locationScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenTitle == null) {
        break missingId;
      }

      id = R.id.locationScreenUnavailableText;
      TextView locationScreenUnavailableText = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenUnavailableText == null) {
        break missingId;
      }

      id = R.id.locationScreenUpdatedText;
      TextView locationScreenUpdatedText = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenUpdatedText == null) {
        break missingId;
      }

      id = R.id.locationScreenUpgradeButton;
      Button locationScreenUpgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (locationScreenUpgradeButton == null) {
        break missingId;
      }

      // Runs only after all fourteen views were found; the cast of rootView to LinearLayout is the
      // last check.
      return new FragmentLocationScreenBinding((LinearLayout) rootView, locationScreenBackButton,
          locationScreenClockText, locationScreenDateText, locationScreenMapView,
          locationScreenNotAuthorizedBackButton, locationScreenNotAuthorizedContainer,
          locationScreenNotAuthorizedText, locationScreenPlanNotice, locationScreenPlanNoticeRow,
          locationScreenReloadButton, locationScreenTitle, locationScreenUnavailableText,
          locationScreenUpdatedText, locationScreenUpgradeButton);
    }
    // If only locationScreenUpdatedText is absent, the twelve earlier lookups succeed, id holds
    // R.id.locationScreenUpdatedText and the message ends with id/locationScreenUpdatedText; the
    // upgrade button is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    // Reporting the resource name rather than the raw integer id makes the failing entry readable
    // in the exception text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
