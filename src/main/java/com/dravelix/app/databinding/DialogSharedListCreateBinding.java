/*
 * Gives typed access to the views of the dialog_shared_list_create layout. inflate builds the view
 * tree from the layout resource, optionally adds it to a parent, and calls bind. bind resolves
 * seven child views by id, one after another, and returns a binding only when every one is found.
 * Otherwise it throws a NullPointerException whose message carries the resource name of the first
 * id that was missing. The root is kept as a ScrollView and handed back by getRoot.
 */
package com.dravelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dravelix.app.R;

/**
 * Built only through bind because the constructor is private; the fields are final and set once
 * from views bind has already checked.
 */
public final class DialogSharedListCreateBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView sharedListCreateCancelButton;

  @NonNull
  public final TextView sharedListCreateSubmitButton;

  @NonNull
  public final TextView sharedListDeadlineButton;

  @NonNull
  public final EditText sharedListDescriptionInput;

  @NonNull
  public final ImageButton sharedListDescriptionVoiceButton;

  @NonNull
  public final EditText sharedListTitleInput;

  @NonNull
  public final ImageButton sharedListTitleVoiceButton;

  private DialogSharedListCreateBinding(@NonNull ScrollView rootView,
      @NonNull TextView sharedListCreateCancelButton,
      @NonNull TextView sharedListCreateSubmitButton, @NonNull TextView sharedListDeadlineButton,
      @NonNull EditText sharedListDescriptionInput,
      @NonNull ImageButton sharedListDescriptionVoiceButton, @NonNull EditText sharedListTitleInput,
      @NonNull ImageButton sharedListTitleVoiceButton) {
    this.rootView = rootView;
    this.sharedListCreateCancelButton = sharedListCreateCancelButton;
    this.sharedListCreateSubmitButton = sharedListCreateSubmitButton;
    this.sharedListDeadlineButton = sharedListDeadlineButton;
    this.sharedListDescriptionInput = sharedListDescriptionInput;
    this.sharedListDescriptionVoiceButton = sharedListDescriptionVoiceButton;
    this.sharedListTitleInput = sharedListTitleInput;
    this.sharedListTitleVoiceButton = sharedListTitleVoiceButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSharedListCreateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSharedListCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater, so the returned root is always the layout
    // root. Attaching happens by hand below, which requires a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.dialog_shared_list_create, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSharedListCreateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any null lookup breaks out of this block, skipping the return. The last value written to id
    // then identifies the missing view for the message below.
    missingId: {
      id = R.id.sharedListCreateCancelButton;
      TextView sharedListCreateCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListCreateCancelButton == null) {
        break missingId;
      }

      id = R.id.sharedListCreateSubmitButton;
      TextView sharedListCreateSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListCreateSubmitButton == null) {
        break missingId;
      }

      id = R.id.sharedListDeadlineButton;
      TextView sharedListDeadlineButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDeadlineButton == null) {
        break missingId;
      }

      id = R.id.sharedListDescriptionInput;
      EditText sharedListDescriptionInput = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDescriptionInput == null) {
        break missingId;
      }

      id = R.id.sharedListDescriptionVoiceButton;
      ImageButton sharedListDescriptionVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListDescriptionVoiceButton == null) {
        break missingId;
      }

      id = R.id.sharedListTitleInput;
      EditText sharedListTitleInput = ViewBindings.findChildViewById(rootView, id);
      if (sharedListTitleInput == null) {
        break missingId;
      }

      id = R.id.sharedListTitleVoiceButton;
      ImageButton sharedListTitleVoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (sharedListTitleVoiceButton == null) {
        break missingId;
      }

      // The ScrollView cast is checked only once all seven views are found, so a wrong root type
      // shows up as ClassCastException, not as a missing-view error.
      return new DialogSharedListCreateBinding((ScrollView) rootView, sharedListCreateCancelButton,
          sharedListCreateSubmitButton, sharedListDeadlineButton, sharedListDescriptionInput,
          sharedListDescriptionVoiceButton, sharedListTitleInput, sharedListTitleVoiceButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message reports the full resource name of the failed id rather than its number, for
    // example "…:id/sharedListTitleInput" when the title input is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
