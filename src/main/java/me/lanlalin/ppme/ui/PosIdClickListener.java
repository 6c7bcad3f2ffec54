/*
 * Runs the "action_posid" action on the clicked view's tag, which is the PosInfo set on a log
 * row's position bar, with the fragment as dialog callback.
 */
package me.lanlalin.ppme.ui;

import android.view.View;

class PosIdClickListener implements View.OnClickListener {

  final CardFragment fragment;

  PosIdClickListener(CardFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(final View view) {
    new ActionManager.ActionParams(fragment.getActivity(), fragment, fragment.application).execute(
        "action_posid", view.getTag());
  }

}
