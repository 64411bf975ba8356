/*
 * Gives typed access to the three TextViews of the call_history_item layout under a LinearLayout
 * root. bind looks up each one by id, in order, and throws naming the first one absent. inflate
 * builds the layout and routes its root through bind.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

public final class CallHistoryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView historyDate;

  @NonNull
  public final TextView historyDetails;

  @NonNull
  public final TextView historyProtocol;

  private CallHistoryItemBinding(@NonNull LinearLayout rootView, @NonNull TextView historyDate,
      @NonNull TextView historyDetails, @NonNull TextView historyProtocol) {
    this.rootView = rootView;
    this.historyDate = historyDate;
    this.historyDetails = historyDetails;
    this.historyProtocol = historyProtocol;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attaching is requested, then added to parent by hand, so parent
    // must be non-null in that case.
    View root = inflater.inflate(R.layout.call_history_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallHistoryItemBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so breaking out of this block leaves it pointing at the
    // view that was not found.
    missingId: {
      id = R.id.historyDate;
      TextView historyDate = ViewBindings.findChildViewById(rootView, id);
      if (historyDate == null) {
        break missingId;
      }

      id = R.id.historyDetails;
      TextView historyDetails = ViewBindings.findChildViewById(rootView, id);
      if (historyDetails == null) {
        break missingId;
      }

      id = R.id.historyProtocol;
      TextView historyProtocol = ViewBindings.findChildViewById(rootView, id);
      if (historyProtocol == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so any other root type throws ClassCastException here.
      return new CallHistoryItemBinding((LinearLayout) rootView, historyDate, historyDetails,
          historyProtocol);
    }
    // The message carries the resource name of the missing id rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
