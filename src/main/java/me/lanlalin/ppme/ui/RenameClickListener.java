package me.lanlalin.ppme.ui;

import android.view.View;

class RenameClickListener implements View.OnClickListener {

  final CardFragment fragment;

  RenameClickListener(CardFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(final View view) {
    // Opens the rename action with the fragment as the dialog callback, so the result reaches its
    // onConfirm.
    new ActionManager.ActionParams(fragment.getActivity(), fragment, fragment.application)
        .execute("action_rename");
  }
}
