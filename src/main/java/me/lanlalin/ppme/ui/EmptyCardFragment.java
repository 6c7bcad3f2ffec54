/*
 * Shows the card's read hint as clickable links when there are no application details to show.
 * setCard must be called before the view is created, because onCreateView reads the hint from the
 * card without a null check. onDetach drops the card reference. Both dialog callbacks change
 * nothing, and onConfirm returns true.
 */
package me.lanlalin.ppme.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.util.ViewFinder;

/** 空白内容主页 */
public final class EmptyCardFragment extends Fragment implements DialogCallback {

  private Card card;

  void setCard(Card card) {
    this.card = card;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.fragment_empty, container, false);

    final TextView content = ViewFinder.findViewInView(rootView, R.id.content);
    final String hint = card.getString(CardProperty.HINT);
    // The application is passed as null, since this view has no application data.
    content.setText(ActionManager.buildHintLinks(getActivity(), hint, this, null));
    content.setMovementMethod(LinkMovementMethod.getInstance());
    return rootView;
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // After the fragment is attached again, setCard must be called before the view is recreated,
    // because onCreateView reads the card.
    this.card = null;
  }

  @Override
  public boolean onConfirm(DialogData data) {
    return true;
  }

  @Override
  public void onCancel(DialogData data) {
  }
}
