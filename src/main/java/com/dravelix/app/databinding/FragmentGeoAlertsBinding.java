/*
 * Binds the view tree of the fragment_geo_alerts layout to one immutable object. Its public final
 * fields give typed access to twenty child views, and a private field holds the LinearLayout root.
 * Callers either inflate the layout through one of the two inflate overloads or pass an already
 * inflated root to bind. Both routes end in bind, which looks up every required id in a fixed
 * order and calls the private constructor only when all of them are found. The first id that
 * cannot be found stops the lookup and is reported by resource name in a NullPointerException, so
 * a returned binding never holds a null field.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;
import com.google.android.gms.maps.MapView;

public final class FragmentGeoAlertsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, reachable from outside only through getRoot. bind casts the view
   * it receives to LinearLayout to fill this field, so a layout whose root is another type fails
   * with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button geoAlertsApproveButton;

  @NonNull
  public final ImageButton geoAlertsBackButton;

  @NonNull
  public final LinearLayout geoAlertsCreateCard;

  @NonNull
  public final TextView geoAlertsCreateError;

  @NonNull
  public final EditText geoAlertsCreateNameInput;

  @NonNull
  public final EditText geoAlertsCreateRadiusInput;

  @NonNull
  public final Button geoAlertsCreateSetButton;

  @NonNull
  public final LinearLayout geoAlertsDatePicker;

  @NonNull
  public final TextView geoAlertsEmptyText;

  @NonNull
  public final Button geoAlertsFixPlaceButton;

  @NonNull
  public final TextView geoAlertsHintText;

  @NonNull
  public final LinearLayout geoAlertsList;

  @NonNull
  public final MapView geoAlertsMapView;

  @NonNull
  public final TextView geoAlertsPlanNotice;

  /**
   * Filled from the id geoAlertsPlanNotice_row, so the field name drops the underscore. Renaming
   * that id in the layout also means changing the lookup constant in bind.
   */
  @NonNull
  public final LinearLayout geoAlertsPlanNoticeRow;

  @NonNull
  public final Button geoAlertsSelectDateButton;

  @NonNull
  public final TextView geoAlertsSelectedDateText;

  @NonNull
  public final TextView geoAlertsTitle;

  @NonNull
  public final ImageButton geoAlertsToneButton;

  @NonNull
  public final Button geoAlertsUpgradeButton;

  /**
   * Only bind calls this, and only after every lookup has returned a non-null view; that is what
   * lets each field be marked NonNull.
   */
  private FragmentGeoAlertsBinding(@NonNull LinearLayout rootView,
      @NonNull Button geoAlertsApproveButton, @NonNull ImageButton geoAlertsBackButton,
      @NonNull LinearLayout geoAlertsCreateCard, @NonNull TextView geoAlertsCreateError,
      @NonNull EditText geoAlertsCreateNameInput, @NonNull EditText geoAlertsCreateRadiusInput,
      @NonNull Button geoAlertsCreateSetButton, @NonNull LinearLayout geoAlertsDatePicker,
      @NonNull TextView geoAlertsEmptyText, @NonNull Button geoAlertsFixPlaceButton,
      @NonNull TextView geoAlertsHintText, @NonNull LinearLayout geoAlertsList,
      @NonNull MapView geoAlertsMapView, @NonNull TextView geoAlertsPlanNotice,
      @NonNull LinearLayout geoAlertsPlanNoticeRow, @NonNull Button geoAlertsSelectDateButton,
      @NonNull TextView geoAlertsSelectedDateText, @NonNull TextView geoAlertsTitle,
      @NonNull ImageButton geoAlertsToneButton, @NonNull Button geoAlertsUpgradeButton) {
    this.rootView = rootView;
    this.geoAlertsApproveButton = geoAlertsApproveButton;
    this.geoAlertsBackButton = geoAlertsBackButton;
    this.geoAlertsCreateCard = geoAlertsCreateCard;
    this.geoAlertsCreateError = geoAlertsCreateError;
    this.geoAlertsCreateNameInput = geoAlertsCreateNameInput;
    this.geoAlertsCreateRadiusInput = geoAlertsCreateRadiusInput;
    this.geoAlertsCreateSetButton = geoAlertsCreateSetButton;
    this.geoAlertsDatePicker = geoAlertsDatePicker;
    this.geoAlertsEmptyText = geoAlertsEmptyText;
    this.geoAlertsFixPlaceButton = geoAlertsFixPlaceButton;
    this.geoAlertsHintText = geoAlertsHintText;
    this.geoAlertsList = geoAlertsList;
    this.geoAlertsMapView = geoAlertsMapView;
    this.geoAlertsPlanNotice = geoAlertsPlanNotice;
    this.geoAlertsPlanNoticeRow = geoAlertsPlanNoticeRow;
    this.geoAlertsSelectDateButton = geoAlertsSelectDateButton;
    this.geoAlertsSelectedDateText = geoAlertsSelectedDateText;
    this.geoAlertsTitle = geoAlertsTitle;
    this.geoAlertsToneButton = geoAlertsToneButton;
    this.geoAlertsUpgradeButton = geoAlertsUpgradeButton;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to LinearLayout; the result is the same
   * object that bind received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates with no parent and no attaching, so the root's layout_ attributes have
   * no container to be resolved against.
   */
  @NonNull
  public static FragmentGeoAlertsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGeoAlertsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent is passed only so the root's layout parameters
    // are generated from it. Attaching is done separately below because inflating with
    // attachToRoot true would return the parent, and bind needs the layout root itself.
    View root = inflater.inflate(R.layout.fragment_geo_alerts, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate overloads end here, so freshly inflated views get the same missing-view check
    // as views handed straight to bind.
    return bind(root);
  }

  /**
   * The ids are searched among the views beneath rootView. Each result is cast to its declared
   * widget type by the generic call, so a view with the right id but the wrong class throws
   * ClassCastException at its assignment.
   */
  @NonNull
  public static FragmentGeoAlertsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Labeled block used as a forward jump. Any break leaves it with id still holding the id that
    // failed, and only the return inside the block avoids the throw after it.
    missingId: {
      id = R.id.geoAlertsApproveButton;
      // Lookups run in field order, so when several views are missing, only the first one in this
      // sequence is reported.
      Button geoAlertsApproveButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsApproveButton == null) {
        break missingId;
      }

      id = R.id.geoAlertsBackButton;
      ImageButton geoAlertsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsBackButton == null) {
        break missingId;
      }

      id = R.id.geoAlertsCreateCard;
      LinearLayout geoAlertsCreateCard = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsCreateCard == null) {
        break missingId;
      }

      id = R.id.geoAlertsCreateError;
      TextView geoAlertsCreateError = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsCreateError == null) {
        break missingId;
      }

      id = R.id.geoAlertsCreateNameInput;
      EditText geoAlertsCreateNameInput = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsCreateNameInput == null) {
        break missingId;
      }

      id = R.id.geoAlertsCreateRadiusInput;
      EditText geoAlertsCreateRadiusInput = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsCreateRadiusInput == null) {
        break missingId;
      }

      id = R.id.geoAlertsCreateSetButton;
      Button geoAlertsCreateSetButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsCreateSetButton == null) {
        break missingId;
      }

      id = R.id.geoAlertsDatePicker;
      LinearLayout geoAlertsDatePicker = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsDatePicker == null) {
        break missingId;
      }

      id = R.id.geoAlertsEmptyText;
      TextView geoAlertsEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsEmptyText == null) {
        break missingId;
      }

      id = R.id.geoAlertsFixPlaceButton;
      Button geoAlertsFixPlaceButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsFixPlaceButton == null) {
        break missingId;
      }

      id = R.id.geoAlertsHintText;
      TextView geoAlertsHintText = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsHintText == null) {
        break missingId;
      }

      id = R.id.geoAlertsList;
      LinearLayout geoAlertsList = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsList == null) {
        break missingId;
      }

      id = R.id.geoAlertsMapView;
      MapView geoAlertsMapView = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsMapView == null) {
        break missingId;
      }

      id = R.id.geoAlertsPlanNotice;
      TextView geoAlertsPlanNotice = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsPlanNotice == null) {
        break missingId;
      }

      // Uses the underscored _row id that backs the geoAlertsPlanNoticeRow field.
      id = R.id.geoAlertsPlanNotice_row;
      LinearLayout geoAlertsPlanNoticeRow = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsPlanNoticeRow == null) {
        break missingId;
      }

      id = R.id.geoAlertsSelectDateButton;
      Button geoAlertsSelectDateButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsSelectDateButton == null) {
        break missingId;
      }

      id = R.id.geoAlertsSelectedDateText;
      TextView geoAlertsSelectedDateText = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsSelectedDateText == null) {
        break missingId;
      }

      id = R.id.geoAlertsTitle;
      TextView geoAlertsTitle = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsTitle == null) {
        break missingId;
      }

      id = R.id.geoAlertsToneButton;
      ImageButton geoAlertsToneButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsToneButton == null) {
        break missingId;
      }

      id = R.id.geoAlertsUpgradeButton;
      Button geoAlertsUpgradeButton = ViewBindings.findChildViewById(rootView, id);
      if (geoAlertsUpgradeButton == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded; the root cast to LinearLayout happens
      // here, after the lookups.
      return new FragmentGeoAlertsBinding((LinearLayout) rootView, geoAlertsApproveButton,
          geoAlertsBackButton, geoAlertsCreateCard, geoAlertsCreateError, geoAlertsCreateNameInput,
          geoAlertsCreateRadiusInput, geoAlertsCreateSetButton, geoAlertsDatePicker,
          geoAlertsEmptyText, geoAlertsFixPlaceButton, geoAlertsHintText, geoAlertsList,
          geoAlertsMapView, geoAlertsPlanNotice, geoAlertsPlanNoticeRow, geoAlertsSelectDateButton,
          geoAlertsSelectedDateText, geoAlertsTitle, geoAlertsToneButton, geoAlertsUpgradeButton);
    }
    // getResourceName gives the full package:type/entry form. For example, if the approve button
    // exists but the back button does not, id holds R.id.geoAlertsBackButton at the break and the
    // message ends with id/geoAlertsBackButton.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
