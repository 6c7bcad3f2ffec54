/*
 * Represents one labelled user event with a kind and a value, timestamped when created. It also
 * supplies helpers that turn preference-held data into such events: the monthly card-read counts
 * and the first-run flag. Reads are counted per calendar month under a key built from the year and
 * month, and getMonthlyStat reports last month's count. consumeAction then clears or marks the
 * matching preference, but only for actions that were never synced. An action that has already
 * been synced leaves preferences unchanged.
 */
package me.lanlalin.ppme.db;

import android.os.Parcel;
import android.text.format.Time;

import me.lanlalin.ppme.ThisApplication;
import me.lanlalin.ppme.nfc.bean.Card;
import me.lanlalin.ppme.util.FormatUtils;

/**
 * 用户行为相关类
 *
 */
public final class UserAction extends Syncable {

    public final String label;
    public final String kind;
    public final String value;

    public static final Creator<UserAction> CREATOR = new UserActionCreator();

    public UserAction(String label, String kind, String value) {
        this.timestamp = System.currentTimeMillis();
        this.label = label;
        this.kind = kind;
        this.value = value;
    }

    public UserAction(long ts, String label, String kind, String value) {
        this.timestamp = ts;
        this.label = label;
        this.kind = kind;
        this.value = value;
    }

    public String getLabel() {
        return FormatUtils.nullToEmpty(label);
    }

    public String getKind() {
        return FormatUtils.nullToEmpty(kind);
    }

    public String getValue() {
        return FormatUtils.nullToEmpty(value);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(label);
        dest.writeString(kind);
        dest.writeString(value);
    }

    public UserAction(Parcel source) {
        super(source);
        this.label = source.readString();
        this.kind = source.readString();
        this.value = source.readString();
    }

    /**
     * 记录本月的读卡次数
     */
    public static void recordCardRead(Card card) {
        Time now = new Time();
        now.setToNow();
        // Time.month counts from 0, hence the +1: month index 0 gives the suffix "_01". The
        // pattern in lastMonthKey must stay identical, or the stored counts are never found.
        final String key = String.format("nfc_read_card_%04d_%02d",
                now.year, now.month + 1);
        ThisApplication.putPrefInt(key, ThisApplication.getPrefInt(key, 0) + 1);
    }

    /**
     * 获取上个月的读卡次数统计，没有记录时返回 null
     */
    public static UserAction getMonthlyStat() {
        UserAction ua = null;
        final int count = ThisApplication.getPrefInt(lastMonthKey(), 0);
        // Zero or a missing key means there were no reads last month, so null is returned instead
        // of an action with value "0".
        if (count > 0) {
            final Time time = lastMonthTime();
            final String label = String.format("%04d年%02d月", time.year, time.month + 1);
            ua = new UserAction(label, "读卡次数统计", String.valueOf(count));
        }
        return ua;
    }

    /**
     * 标志用户是否是第一次运行
     */
    public static UserAction getFirstRunAction() {
        final int consumed = -1;
        UserAction ua = null;
        // Any stored value other than -1, including the default -2, means the first run has not
        // yet been recorded.
        if (ThisApplication.getPrefInt("app_first_run", -2) != consumed) {
            ua = new UserAction("", "1", null);
        }
        return ua;
    }

    /**
     * 对已知类型的行为更新本地记录，返回是否为已知类型
     */
    public static boolean consumeAction(UserAction action) {
        if (action == null)
            return false;
        // Kinds are matched against the literal strings used in getFirstRunAction and
        // getMonthlyStat. Changing either string there needs the same change here.
        if ("1".equals(action.kind)) {
            if (action.isNeverSynced())
                ThisApplication.putPrefInt("app_first_run", -1);
            return true;
        } else if ("读卡次数统计".equals(action.kind)) {
            if (action.isNeverSynced())
                ThisApplication.removePref(lastMonthKey());
            return true;
        }
        return false;
    }

    private static Time lastMonthTime() {
        Time last = new Time();
        last.setToNow();
        // Day 0 of this month is the last day of the previous one: normalize carries it into the
        // earlier month and year. The true argument makes it ignore daylight saving.
        last.monthDay = 0;
        last.normalize(true);
        return last;
    }

    private static String lastMonthKey() {
        Time last = lastMonthTime();
        return String.format("nfc_read_card_%04d_%02d", last.year, last.month + 1);
    }

}
