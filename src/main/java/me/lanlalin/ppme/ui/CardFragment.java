/*
 * Shows the details read from one card application: its name, card number, read hint, company,
 * balance and limits, and transaction log. Both setCard and setApplication must be called before
 * the view is created, because bindCardView uses both fields without a null check. bindCardView
 * first merges the locally stored card record into the application, then takes one of three paths
 * by card type. Unknown cards show their technology list; EC cards show balance, limits and logs;
 * any other type shows balance and logs. As dialog callback, onConfirm either saves or removes the
 * stored rename record, or saves an edited position and redraws the matching log rows.
 */
package me.lanlalin.ppme.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.db.CardInfo;
import me.lanlalin.ppme.db.CardInfoDb;
import me.lanlalin.ppme.db.PosInfo;
import me.lanlalin.ppme.db.PosInfoRepository;
import me.lanlalin.ppme.nfc.bean.Application;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.nfc.bean.CardEnums.CardType;
import me.lanlalin.ppme.nfc.bean.CardEnums.ReadHint;
import me.lanlalin.ppme.nfc.bean.TransInfo;
import me.lanlalin.ppme.ui.DialogData.DialogKey;
import me.lanlalin.ppme.util.FormatUtils;
import me.lanlalin.ppme.util.ViewFinder;

public final class CardFragment extends Fragment implements DialogCallback {

  /** 卡资料 */
  Card card;

  /** 应用资料 */
  Application application;

  /**
   * Package-private setter; onCreateView reads this value, so it has to be set before the
   * fragment's view is created.
   */
  void setApplication(final Application app) {
    application = app;
  }

  void setCard(final Card value) {
    card = value;
  }

  /** 卡名称栏触摸监听 */
  private final android.view.View.OnClickListener renameListener = new RenameClickListener(this);

  /** 交易地点区域点击响应 */
  private final android.view.View.OnClickListener posClickListener = new PosIdClickListener(this);

  /**
   * Height given to each splitter view that addTransLogItem puts between two log rows.
   */
  private final int borderWidth = ThisApplication.getResDimension(R.dimen.border_panel);

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // Not attached here, because the fragment manager adds the returned view to the container
    // itself.
    final View rootView = inflater.inflate(R.layout.fragment_app, container, false);

    bindCardView(rootView);
    return rootView;
  }

  /**
   * Chooses the handler by the dialog's title resource id. Dialogs with any other title change
   * nothing, and the method returns true in every case.
   */
  @Override
  public boolean onConfirm(final DialogData data) {
    final int titleId = data.getTitleResId();
    if (titleId == R.string.action_card_chgname) {
      final boolean commitName = data.getBoolean(DialogKey.APPNAME_CUSTOM);
      final boolean commitSummary = data.getBoolean(DialogKey.UPLOAD_CARDINFO);
      final String defaultName = data.getString(DialogKey.APPNAME);
      final String newName = data.getString(DialogKey.APPNAME_LOC);
      // A custom name counts only if it is non-empty and differs from the default name. Otherwise
      // the card falls back to the default name.
      boolean useNewName = commitName;
      // Example: with default name "Card A", a custom name of "Card A" or "" is treated as no
      // custom name.
      if (useNewName && (TextUtils.isEmpty(newName) || newName.equals(defaultName))) {
        useNewName = false;
      }
      boolean uploadSummary = commitSummary;
      final TextView nameLabel = ViewFinder.findViewInView(getView(),
          R.id.text_card_name);
      if (useNewName) {
        nameLabel.setText(newName);
        application.put(CardProperty.APPNAME_LOC, newName);
      } else {
        // Dropping the custom name also turns the upload flag off, even when the dialog asked for
        // an upload.
        uploadSummary = false;
        nameLabel.setText(nameLabel.getHint().toString());
        // An empty string, not null, matching the empty name bindCardView writes when no stored
        // record exists.
        application.put(CardProperty.APPNAME_LOC, "");
      }
      application.put(CardProperty.FLAG_UPLOAD_EXTRAINFO, uploadSummary);

      // 覆盖本地卡信息
      final CardInfo cardInfo = new CardInfo(card.getRawId());
      cardInfo.setAppId(application.getString(CardProperty.APPID));
      cardInfo.setDefaultName(defaultName);
      cardInfo.setCardLabel(useNewName ? newName : null);
      // The summary is stored only while uploading stays on; bindCardView reads
      // its presence back as the upload flag.
      cardInfo.setSummary(uploadSummary ? card.getSummary() : null);
      // A record is kept only while a custom name exists. Without one the stored record is
      // removed, so the next bindCardView starts with an empty custom name and the upload flag
      // unset.
      if (useNewName) {
        CardInfoDb.save(getActivity(), cardInfo);
      } else {
        CardInfoDb.remove(getActivity(), cardInfo);
      }

      ThisApplication.showToast(R.string.hint_commit_info);
    } else if (titleId == R.string.action_pos_uploadinfo) {
      // 刷新交易地点显示
      final PosInfo pos = data.getValue(DialogKey.POSINFO);
      PosInfoRepository.save(getActivity(), pos);

      final LinearLayout translogView = ViewFinder.findViewInView(getView(),
          R.id.list_card_translog);
      // The children include the splitter views between rows; refreshTransLogItem skips any child
      // whose tag is not a PosInfo.
      for (int i = 0, n = translogView.getChildCount(); i < n; ++i) {
        refreshTransLogItem(translogView.getChildAt(i), pos);
      }

      ThisApplication.showToast(R.string.hint_commit_info);
    }
    return true;
  }

  /**
   * Updates a row only when its tagged PosInfo isSameAs the saved one. Both the row and its
   * position bar are retagged with the saved object, so a later click or refresh works on the new
   * values.
   */
  private void refreshTransLogItem(final View item, final PosInfo info) {
    if (item == null || info == null) {
      return;
    }
    final Object tag = item.getTag();
    if (tag == null || !(tag instanceof PosInfo)) {
      return;
    }
    final PosInfo pos = (PosInfo) tag;
    if (pos.isSameAs(info)) {
      item.setTag(info);
      final TextView titleView = ViewFinder.findViewInView(item, R.id.text_translog_cat);
      titleView.setText(info.getName());
      final LinearLayout posBar = ViewFinder.findViewInView(item,
          R.id.bar_translog_pos);
      posBar.setTag(info);
      final TextView posView = ViewFinder.findViewInView(posBar, R.id.text_translog_pos);
      posView.setText(info.getDisplayPosName());
      // The tip stays visible only while the position has no name at all.
      if (info.hasAnyPosName()) {
        posBar.findViewById(R.id.tip_translog_pos).setVisibility(View.GONE);
      } else {
        posBar.findViewById(R.id.tip_translog_pos).setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Nothing to undo here, because all writes happen in onConfirm.
   */
  @Override
  public void onCancel(final DialogData data) {
  }

  private void bindCardView(final View view) {
    // 设置对话框主题
    BaseDialog.setTheme(R.style.Dialog);

    // 获取相关资料
    final CardType ctype = application.getCardType();
    final String serial = card.getRawId();
    final String appId = application.getString(CardProperty.APPID);
    String customName, displayName;

    // 获取本地卡资料数据并写入应用资料
    final CardInfo oldCardInfo = CardInfoDb.load(getActivity(), serial, appId);
    // Without a stored record the custom name is empty, so the default name is shown below.
    customName = oldCardInfo != null ? oldCardInfo.getCardLabel() : "";
    application.put(CardProperty.APPNAME_LOC, customName);
    // A stored summary means it was uploaded before, so the flag starts on. It is only
    // ever set here, never cleared.
    if (oldCardInfo != null && oldCardInfo.hasSummary()) {
      application.put(CardProperty.FLAG_UPLOAD_EXTRAINFO, Boolean.TRUE);
    }

    // 设置卡类型图标
    ((ImageView) ViewFinder.findViewInView(view, R.id.icon_card_type)).setImageResource(ctype
        .getIconRes());

    // 设置卡名称栏
    final String defaultName = application.getString(CardProperty.APPNAME);
    // The default name goes into the hint so onConfirm can restore it when the custom name is
    // dropped.
    displayName = TextUtils.isEmpty(customName) ? defaultName : customName;
    final TextView nameView = ViewFinder.findViewInView(view, R.id.text_card_name);
    nameView.setText(displayName);
    nameView.setHint(defaultName);

    // 设置卡号栏
    final TextView serialView = ViewFinder.findViewInView(view, R.id.text_card_serl);
    // The PAN is shown in preference to the serial whenever the application has one.
    if (application.has(CardProperty.PAN)) {
      serialView.setText(application.getString(CardProperty.PAN));
    } else {
      serialView.setText(application.getString(CardProperty.SERIAL));
    }

    // 显示读卡提示
    final TextView hintText = ViewFinder.findViewInView(view, R.id.text_card_hint);
    final String hint = application.getString(CardProperty.HINT);
    if (TextUtils.isEmpty(hint)) {
      hintText.setVisibility(View.GONE);
    } else {
      hintText.setVisibility(View.VISIBLE);
      // This fragment is passed as the callback, so dialogs opened from hint links report to
      // onConfirm.
      hintText.setText(ActionManager.buildHintLinks(getActivity(), hint, this, application));
      hintText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // 根据卡类型显示详细信息
    if (ctype == CardType.UNKNOWN) {
      showTechInfo(view);
    } else {
      // Renaming needs an app id, because the stored record is keyed by serial and app id. Unknown
      // cards never get the rename listener.
      if (!TextUtils.isEmpty(appId)) {
        nameView.setOnClickListener(renameListener);
      }

      if (ctype == CardType.EC) {
        showBalanceCards(view);
      } else {
        showBasicCardInfo(view);
      }
    }
  }

  /**
   * Looks up the company by the first two characters of the card's raw id; for example, raw id
   * "3101AB" gives the key "31". The bar is hidden when the id is shorter than two characters or
   * the table has no name for the key.
   */
  private void showCompany(final View view) {
    // 获取视图组件
    final View compBar = ViewFinder.findViewInView(view, R.id.textbar_comp);
    final TextView compView = ViewFinder.findViewInView(view, R.id.text_card_comp);

    // 显示公司
    final String company = application.get(CardProperty.COMPANY);
    final String serial = card.getRawId();
    String companyName;
    if (!TextUtils.isEmpty(serial) && serial.length() >= 2) {
      companyName = ThisApplication.getCompanyTable().findName(serial.substring(0, 2));
      if (TextUtils.isEmpty(companyName)) {
        compBar.setVisibility(View.GONE);
      } else {
        compBar.setVisibility(View.VISIBLE);
        compView.setText(companyName);
      }
    } else {
      compBar.setVisibility(View.GONE);
    }
  }

  /**
   * Used for EC cards. It also shows the single and balance limits, and it passes order 0, so log
   * rows get no position click listener and no tip.
   */
  private void showBalanceCards(final View view) {
    showCompany(view);

    // 隐藏NFC设备信息
    final View techBar = ViewFinder.findViewInView(view, R.id.textbar_tech);
    techBar.setVisibility(View.GONE);

    // 获取视图组件
    final View balanceBar = ViewFinder.findViewInView(view, R.id.textbar_balance);
    final TextView balanceLabel = ViewFinder.findViewInView(view, R.id.label_card_balance);
    final TextView balanceView = ViewFinder.findViewInView(view, R.id.text_card_balance);
    final View translogHeader = ViewFinder.findViewInView(view, R.id.label_card_translog);
    final LinearLayout translogList = ViewFinder.findViewInView(view,
        R.id.list_card_translog);

    // 激活余额区域
    balanceBar.setVisibility(View.VISIBLE);
    // 显示余额
    CardProperty property = CardProperty.BALANCE;
    // BALANCE falls back to ECBALANCE, and the label below names whichever property supplied the
    // value.
    Float balance = application.get(property);
    if (balance == null) {
      property = CardProperty.ECBALANCE;
      balance = application.get(property);
    }
    // CURRENCY must be present, since toString is called on it without a null check.
    final String currency = application.get(CardProperty.CURRENCY).toString();
    // A missing or NaN balance counts as unread, so the ACCESS hint is shown under the plain
    // BALANCE label.
    if (balance == null || balance.isNaN()) {
      balanceLabel.setText(CardProperty.BALANCE.toString());
      balanceView.setText(ReadHint.ACCESS.toString());
    } else {
      balanceLabel.setText(property.toString());
      // For example, a balance of 12.5 with currency "USD" shows "12.50 USD".
      balanceView.setText(String.format("%.2f %s", balance, currency));
    }

    // 单笔限额
    final View ecsinglelimitBar = ViewFinder.findViewInView(view, R.id.textbar_ecsinglelimit);
    ecsinglelimitBar.setVisibility(View.VISIBLE);
    final TextView ecsinglelimitLabel = ViewFinder.findViewInView(view,
        R.id.label_card_ecsinglelimit);
    final TextView ecsinglelimitView = ViewFinder.findViewInView(view,
        R.id.text_card_ecsinglelimit);
    property = CardProperty.ECSINGLELIMIT;
    Float value = application.get(property);
    ecsinglelimitLabel.setText(property.toString());
    if (value == null || value.isNaN()) {
      ecsinglelimitView.setText(ReadHint.ACCESS.toString());
    } else {
      ecsinglelimitView.setText(String.format("%.2f %s", value, currency));
    }
    // 余额上限
    final View ecbalanceLimitBar = ViewFinder
        .findViewInView(view, R.id.textbar_ecbalancelimit);
    ecbalanceLimitBar.setVisibility(View.VISIBLE);
    final TextView ecbalanceLimitLabel = ViewFinder.findViewInView(view,
        R.id.label_card_ecbalancelimit);
    final TextView ecbalanceLimitView = ViewFinder.findViewInView(view,
        R.id.text_card_ecbalancelimit);
    property = CardProperty.ECBALANCELIMIT;
    value = application.get(property);
    ecbalanceLimitLabel.setText(property.toString());
    if (value == null || value.isNaN()) {
      ecbalanceLimitView.setText(ReadHint.ACCESS.toString());
    } else {
      ecbalanceLimitView.setText(String.format("%.2f %s", value, currency));
    }

    // 设置交易记录
    final Object[] translogs = application.get(CardProperty.TRANSLOGNEW);
    if (translogs == null || translogs.length == 0) {
      translogHeader.setVisibility(View.GONE);
      translogList.setVisibility(View.GONE);
    } else {
      translogHeader.setVisibility(View.VISIBLE);
      translogList.setVisibility(View.VISIBLE);
      // Every log lookup runs inside one repository batch; close must follow every open.
      PosInfoRepository.open(getActivity());
      for (final Object translog : translogs) {
        // An order of 0 makes addTransLogItem leave the position bar without editing.
        addTransLogItem(translogList, (TransInfo) translog, currency, 0);
      }
      PosInfoRepository.close();
    }
  }

  /**
   * Used for unknown card types. The technology strings are joined one per line, and the balance,
   * limits and log areas are hidden.
   */
  private void showTechInfo(final View view) {
    // 获取视图组件
    final View techBar = ViewFinder.findViewInView(view, R.id.textbar_tech);
    showCompany(view);

    final ArrayList<String> tech = application.get(CardProperty.TECH);
    if (tech != null && tech.size() > 0) {
      final StringBuilder sb = new StringBuilder();
      for (final String item : tech) {
        if (sb.length() > 0) {
          sb.append('\n');
        }
        sb.append(item);
      }

      techBar.setVisibility(View.VISIBLE);
      final TextView techText = ViewFinder.findViewInView(view, R.id.text_card_tech);
      techText.setText(sb);
    } else {
      techBar.setVisibility(View.GONE);
    }

    // 隐藏卡片余额区域
    final View balanceBar = ViewFinder.findViewInView(view, R.id.textbar_balance);
    balanceBar.setVisibility(View.GONE);
    final View ecsinglelimitBar = ViewFinder.findViewInView(view, R.id.textbar_ecsinglelimit);
    ecsinglelimitBar.setVisibility(View.GONE);
    final View ecbalanceLimitBar = ViewFinder
        .findViewInView(view, R.id.textbar_ecbalancelimit);
    ecbalanceLimitBar.setVisibility(View.GONE);

    // 隐藏交易记录
    final View translogHeader = ViewFinder.findViewInView(view, R.id.label_card_translog);
    final View translogList = ViewFinder.findViewInView(view, R.id.list_card_translog);
    translogHeader.setVisibility(View.GONE);
    translogList.setVisibility(View.GONE);
  }

  private void showBasicCardInfo(final View view) {
    // Only whether order is above zero matters to addTransLogItem. It starts at 3000 and grows by
    // 300 for each row reported clickable, so it stays positive.
    int order = 3000;

    // 获取视图组件
    final View techBar = ViewFinder.findViewInView(view, R.id.textbar_tech);
    showCompany(view);

    // 隐藏NFC设备信息
    techBar.setVisibility(View.GONE);

    // 获取视图组件
    final View balanceBar = ViewFinder.findViewInView(view, R.id.textbar_balance);
    final TextView balanceLabel = ViewFinder.findViewInView(view, R.id.label_card_balance);
    final TextView balanceView = ViewFinder.findViewInView(view, R.id.text_card_balance);
    final View translogHeader = ViewFinder.findViewInView(view, R.id.label_card_translog);
    final LinearLayout translogList = ViewFinder.findViewInView(view,
        R.id.list_card_translog);

    // 设置余额区域
    balanceBar.setVisibility(View.VISIBLE);

    // 显示余额
    CardProperty property = CardProperty.BALANCE;
    Float balance = application.get(property);
    if (balance == null) {
      property = CardProperty.ECBALANCE;
      balance = application.get(property);
    }
    final String currency = application.get(CardProperty.CURRENCY).toString();
    if (balance == null || balance.isNaN()) {
      balanceLabel.setText(CardProperty.BALANCE.toString());
      balanceView.setText(ReadHint.ACCESS.toString());
    } else {
      balanceLabel.setText(property.toString());
      balanceView.setText(String.format("%.2f %s", balance, currency));
    }

    // 隐藏限额区域
    final View ecsinglelimitBar = ViewFinder.findViewInView(view, R.id.textbar_ecsinglelimit);
    ecsinglelimitBar.setVisibility(View.GONE);
    final View ecbalanceLimitBar = ViewFinder
        .findViewInView(view, R.id.textbar_ecbalancelimit);
    ecbalanceLimitBar.setVisibility(View.GONE);

    // 设置交易记录
    final Object[] translogs = application.get(CardProperty.TRANSLOGNEW);
    if (translogs == null || translogs.length == 0) {
      translogHeader.setVisibility(View.GONE);
      translogList.setVisibility(View.GONE);
    } else {
      translogHeader.setVisibility(View.VISIBLE);
      translogList.setVisibility(View.VISIBLE);
      // Same open and close pairing around the lookups as in showBalanceCards.
      PosInfoRepository.open(getActivity());
      for (final Object translog : translogs) {
        // Example: if the first row is clickable and the second is not, the rows get orders 3000
        // and 3300, and the third also gets 3300.
        if (addTransLogItem(translogList, (TransInfo) translog, currency, order)) {
          order += 300;
        }
      }

      PosInfoRepository.close();
    }
  }

  // 加载交易记录
  private boolean addTransLogItem(final LinearLayout list, final TransInfo translog,
      final String currency, final int order) {
    // Builds one log row and appends it to the list, after a splitter when the list is not empty.
    // Returns true only when order is above zero and the position already has a name.
    boolean clickable = true;
    final View item = ViewFinder.inflateFromActivity(getActivity(), R.layout.item_translog);
    TextView labelView;

    // 填充设备信息
    translog.fillDefaults();
    // The position is built from the log's raw data after fillDefaults has filled in missing
    // values.
    final PosInfo pos = new PosInfo(translog.rawData);
    // The card's city becomes the position's default tag, before the stored city fills it.
    pos.setDefaultTag(application.getString(CardProperty.CITY));
    // Runs inside the repository batch that the caller opened.
    PosInfoRepository.fill(pos);
    // refreshTransLogItem matches rows through this tag.
    item.setTag(pos);

    // 填充交易时间
    labelView = ViewFinder.findViewInView(item, R.id.text_translog_time);
    labelView.setText(FormatUtils.formatDateMinute(translog.time));

    // 填充交易类型
    labelView = ViewFinder.findViewInView(item, R.id.text_translog_type);
    labelView.setText(translog.type.toString());

    // 填充交易金额
    labelView = ViewFinder.findViewInView(item, R.id.text_translog_amount);
    labelView.setText(String.format("%.2f%s", translog.amount, currency));

    // 填充交易设备名称
    labelView = ViewFinder.findViewInView(item, R.id.text_translog_cat);
    labelView.setText(pos.getName());

    // 填充交易地点栏
    final LinearLayout posBar = ViewFinder.findViewInView(item, R.id.bar_translog_pos);
    // PosIdClickListener passes this tag to the position action, and refreshTransLogItem replaces
    // it after an edit.
    posBar.setTag(pos);

    // 填充交易地点
    final View tipView = posBar.findViewById(R.id.tip_translog_pos);
    // With order above zero, the bar always gets the click listener. If the position has no name,
    // the tip keeps its layout visibility and the row counts as not clickable. With order 0 the
    // tip is hidden and the bar gets no listener.
    if (order > 0) {
      posBar.setOnClickListener(posClickListener);
      if (pos.hasAnyPosName()) {
        tipView.setVisibility(View.GONE);
      } else {
        clickable = false;
      }
    } else {
      tipView.setVisibility(View.GONE);
      clickable = false;
    }

    // 填充附加数据
    labelView = ViewFinder.findViewInView(item, R.id.text_translog_pos);
    // The remark is appended after a single space.
    labelView.setText(pos.getDisplayPosName() + " " + translog.remark);

    // 添加到显示列表
    if (list.getChildCount() != 0) {
      list.addView((View) ViewFinder.inflateFromActivity(getActivity(), R.layout.item_splitter),
          ViewGroup.LayoutParams.MATCH_PARENT, borderWidth);
    }
    list.addView(item);

    return clickable;
  }
}
