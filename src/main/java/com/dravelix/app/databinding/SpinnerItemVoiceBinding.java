/*
 * Wraps the spinner_item_voice layout, which consists of the root view alone, so the binding has
 * no child fields and bind just checks and casts.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravelix.app.R;

/**
 * View binding for {@code spinner_item_voice.xml}, whose root is a {@link android.widget.TextView}.
 */
public final class SpinnerItemVoiceBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private SpinnerItemVoiceBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerItemVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpinnerItemVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the TextView itself. addView attaches it afterward
    // when asked, and needs a non-null parent.
    View root = inflater.inflate(R.layout.spinner_item_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpinnerItemVoiceBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so without this check a null root would be stored in the
    // @NonNull field.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SpinnerItemVoiceBinding((TextView) rootView);
  }
}
