/*
 * Groups the enums the NFC card beans use for read hints, read status, card keys, application
 * kinds, card kinds, account and currency labels, card properties and card technologies. Most
 * enums store one Android resource id per constant, and those with a string id resolve it to
 * display text through ThisApplication.getResString each time toString is called. ReadStatus,
 * CardType, AccountLabel and CurrencyLabel also turn an integer back into a constant by ordinal
 * through a cached values array, so their declaration order fixes what each index means. KeyType
 * holds raw key byte arrays instead. CardProperty mixes resource-labelled constants with ones
 * carrying a fixed text.
 */
package me.lanlalin.ppme.nfc.bean;

import me.lanlalin.ppme.R;
import me.lanlalin.ppme.ThisApplication;

public final class CardEnums
{
    /**
     * Hint text is looked up from its string resource on every toString call rather than stored in
     * the enum.
     */
    public static enum ReadHint
    {
        VICINITY(R.string.hint_vicinity), NDEF(R.string.hint_ndef), SMART(R.string.hint_smartcard), COLLECT(
                R.string.hint_collect), DEFAULT(R.string.hint_default), ACCESS(R.string.hint_access), TAGLOST(
                R.string.hint_taglost);

        private final int hintRes;

        private ReadHint(int hintRes)
        {
            this.hintRes = hintRes;
        }

        @Override
        public String toString()
        {
            return ThisApplication.getResString(hintRes);
        }
    }

    /**
     * Read status whose label resource is available both as a raw id through getLabelRes and as
     * resolved text through toString.
     */
    public static enum ReadStatus
    {
        IDLE(R.string.evt_idle), ERROR(R.string.evt_error), READING(R.string.evt_reading), COLLECTING(
                R.string.evt_collecting);

        /**
         * The index is the ordinal in declaration order, e.g. fromIndex(2) is READING; values
         * outside 0 to 3 throw ArrayIndexOutOfBoundsException.
         */
        public static ReadStatus fromIndex(int index)
        {
            return VALUES[index];
        }

        public int getLabelRes()
        {
            return labelRes;
        }

        @Override
        public String toString()
        {
            return ThisApplication.getResString(labelRes);
        }

        /**
         * Cached because values() returns a new array on each call; calling values() here works
         * because enum constants are initialized before the other static fields.
         */
        private static ReadStatus VALUES[] = values();
        private final int labelRes;

        private ReadStatus(int labelRes)
        {
            this.labelRes = labelRes;
        }
    }

    /**
     * Each constant carries a key byte array: MADA, MADB, DEFAULT and BLANK hold six bytes each,
     * CONTENT and KEY_YCT hold zero bytes.
     */
    public static enum KeyType
    {
        MADA(new byte[] { -96, -95, -94, -93, -92, -91 }), MADB(new byte[] { -80, -79, -78, -77, -76, -75 }), DEFAULT(
                new byte[] { -1, -1, -1, -1, -1, -1 }), CONTENT(new byte[] {}), BLANK(new byte[] { 0, 0, 0, 0, 0, 0 }),
        KEY_YCT(new byte[] {});

        public byte[] getKey()
        {
            // Returns the stored array itself, so writing into it changes the key every later
            // caller sees for that constant.
            return key;
        }

        private final byte[] key;

        private KeyType(byte[] key)
        {
            this.key = key;
        }
    }

    /**
     * Only a display label is stored per application kind; unlike ReadStatus or CardType there is
     * no index lookup.
     */
    public static enum AppType
    {
        UNKNOWN(R.string.app_unknown), SHENZHENTONG(R.string.app_shenzhentong), QUICKPASS(R.string.app_quickpass), DEBIT(
                R.string.app_debit), CREDIT(R.string.app_credit), QCREDIT(R.string.app_qcredit), PURE_EC(
                R.string.app_pureec), OCTOPUS(R.string.app_octopus_hk), BEIJINGMUNICIPAL(R.string.app_beijing), WUHANTONG(
                R.string.app_wuhantong), CHANGANTONG(R.string.app_changantong), SHANGHAIGJ(R.string.app_shanghai), CITYUNION(
                R.string.app_cityunion), LINGNANTONG(R.string.app_lingnantong), PUBLIC_TRANSPORT_CARD(
                R.string.app_icbus), FAMICARD(R.string.app_famicard), JINLINGTONG(R.string.app_jinling), TUNIONEC(
                R.string.spec_app_tunion_ec), TUNIONEP(R.string.spec_app_tunion_ep), BAODAOTONG(R.string.app_baodaotong), CEPASS(
                R.string.app_cepas);

        private final int labelRes;

        private AppType(int labelRes)
        {
            this.labelRes = labelRes;
        }

        @Override
        public String toString()
        {
            return ThisApplication.getResString(labelRes);
        }
    }

    /**
     * Card kinds mapped to drawable icon ids; EC and NDEF share the same card_type_ec icon.
     */
    public static enum CardType
    {
        UNKNOWN(R.drawable.card_type_unknown), EC(R.drawable.card_type_ec), NDEF(R.drawable.card_type_ec), BUS(
                R.drawable.card_type_bus);

        /**
         * Ordinal lookup, e.g. fromIndex(3) is BUS; indexes outside 0 to 3 throw
         * ArrayIndexOutOfBoundsException.
         */
        public static CardType fromIndex(int index)
        {
            return VALUES[index];
        }

        public int getIconRes()
        {
            return iconRes;
        }

        private static CardType VALUES[] = values();
        private final int iconRes;

        private CardType(int iconRes)
        {
            this.iconRes = iconRes;
        }
    }

    /**
     * Account labels indexed by ordinal, OTHER at 0 through CZ at 11, so fromIndex(11) returns CZ;
     * reordering the constants changes what an index means.
     */
    public static enum AccountLabel
    {
        OTHER(R.string.lab_empty), TZ(R.string.lab_over), FS(R.string.lab_fs), TPAY(R.string.lab_tpay), TJ(
                R.string.lab_tj), HK(R.string.lab_hk), CK(R.string.lab_ck), QC(R.string.lab_qc), KYZJ(R.string.lab_kyzj), CXYE(
                R.string.lab_cxye), CKRZZ(R.string.lab_ckrzz), CZ(R.string.lab_recharge);

        public static AccountLabel fromIndex(int index)
        {
            return VALUES[index];
        }

        @Override
        public String toString()
        {
            return ThisApplication.getResString(labelRes);
        }

        private static AccountLabel VALUES[] = values();
        private final int labelRes;

        private AccountLabel(int labelRes)
        {
            this.labelRes = labelRes;
        }
    }

    public static enum CurrencyLabel
    {
        /**
         * Currency labels indexed by ordinal, e.g. fromIndex(2) returns CNY; OTHER at 0 uses the
         * lab_empty resource like AccountLabel.OTHER.
         */
        OTHER(R.string.lab_empty), USD(R.string.lab_dollar), CNY(R.string.lab_rmb), HKD(R.string.lab_hkdollar);

        public static CurrencyLabel fromIndex(int index)
        {
            return VALUES[index];
        }

        @Override
        public String toString()
        {
            return ThisApplication.getResString(labelRes);
        }

        private static CurrencyLabel VALUES[] = values();
        private final int labelRes;

        private CurrencyLabel(int labelRes)
        {
            this.labelRes = labelRes;
        }
    }

    /**
     * Same currency names as CurrencyLabel but labelled from the cur_ resources and without an
     * index lookup.
     */
    public static enum Currency
    {
        UNKNOWN(R.string.cur_unknown), USD(R.string.cur_usd), CNY(R.string.cur_cny), HKD(R.string.cur_hkd);

        @Override
        public String toString()
        {
            return ThisApplication.getResString(labelRes);
        }

        private final int labelRes;

        private Currency(int labelRes)
        {
            this.labelRes = labelRes;
        }
    }

    /**
     * Property keys of two kinds: resource-labelled ones resolved through getResString and ones
     * built with a fixed text. Several share a resource, so ID, APPNAME, APPNAME_LOC, APPID and
     * CITY all print the prop_id label, TYPE and APPTYPE the prop_type label, and TRANSLOG,
     * TRANSLOGNEW and MESSAGE the prop_translog label.
     */
    public static enum CardProperty
    {
        TYPE(R.string.prop_type), ID(R.string.prop_id),

        APPNAME(R.string.prop_id), APPNAME_LOC(R.string.prop_id), APPID(R.string.prop_id), APPTYPE(R.string.prop_type), SERIAL(
                R.string.prop_serial), PAN(R.string.prop_pan), CARDHOLDER(R.string.prop_cardholder), IDENTITY(
                R.string.prop_identity), PARAM(R.string.prop_param), TECH(R.string.prop_tech), VERSION(
                R.string.prop_version), DATE(R.string.prop_date), COUNT(R.string.prop_count), CURRENCY(
                R.string.prop_currency), ECSINGLELIMIT(R.string.prop_ecsinglelimit), ECBALANCELIMIT(
                R.string.prop_ecbalancelimit), ECBALANCE(R.string.prop_ecbalance), BALANCE(R.string.prop_balance), CITY(
                R.string.prop_id), TRANSLOG(R.string.prop_translog), TRANSLOGNEW(R.string.prop_translog), MESSAGE(
                R.string.prop_translog), EXCEPTION(R.string.prop_exception),

        /**
         * From here the constants use the String constructor, so toString returns their given text
         * as is, with no resource lookup.
         */
        HINT("HINT"), READABLE_TECH("TECH"), RAWDATA_CARD("CARD"), RAWDATA_ID(""), RAWDATA_MID("MID"), RAWDATA_DESC(
                "DESC"), /** nfcv info begin. */
        RAWDATA_CHIP("CHIP"), RAWDATA_HIS("HIS"), RAWDATA_EXT(""), RAWDATA_CAP("CAP"), RAWDATA_LOCKABLE("LOCKABLE"),
        RAWDATA_DSFID("DSFID"), RAWDATA_FLAG("FLAG"), /** nfcv info end. */

        /** nfca/b and nfc info begin. */
        RAWDATA_ATQA(""), RAWDATA_APPDATA("APPDATA"), RAWDATA_PROTINFO("PROTINFO"), RAWDATA_SAK(""), /**
         * nfca/b and nfc
         * info end.
         */

        /** nfcf info begin. */
        RAWDATA_MTU(""), RAWDATA_SYSCODE("SYSCODE"), /** nfcf info end. */

        /** common output begin. */
        RAWDATA_TECH("TECH"), RAWDATA_ISODEP("ISODEP"), RAWDATA_MIFAREC("MIFAREC"), RAWDATA_MIFAREU("MIFAREU"), RAWDATA_NFCA(
                ""), RAWDATA_NFCB(""), RAWDATA_NFCF(""), RAWDATA_NFCV(""), /** common output end. */

        /** ndef info begin. */
        RAWDATA_NDEF("NDEF"), RAWDATA_NDEFMT("NDEFMT"), RAWDATA_NFCBARCODE("NFCBARCODE"), /** ndef info end. */

        /** apdu info begin. */
        RAWDATA_APDUGROUP("APDUGROUP"), RAWDATA_APDU(""), RAWDATA_DATAITEM("DATAITEM"), /** apdu info end. */

        /** classic info begin. */
        RAWDATA_SECTOR("SECTOR"), RAWDATA_KEYA(""), RAWDATA_KEYB(""), RAWDATA_BLOCK("BLOCK"), /**
         * classic
         * info end.
         */

        RAWDATA_CMD("CMD"), RAWDATA_TLV_T(""), RAWDATA_TLV_L(""), RAWDATA_TLV_V(""), RAWDATA_RSP(""), FLAG_UPLOAD_EXTRAINFO(
                ""),
        
        /**
         * OLIMIT goes back to a string resource even though it follows the fixed-text constants.
         */
        OLIMIT(R.string.spec_prop_olimit),
        COMPANY("COMPANY");

        @Override
        public String toString()
        {
            // Only a null text falls back to the resource, so fixed-text constants never reach
            // getResString.
            return text != null ? text : ThisApplication.getResString(labelRes);
        }

        private final int labelRes;
        private final String text;

        private CardProperty(int strRes)
        {
            labelRes = strRes;
            text = null;
        }

        private CardProperty(String text)
        {
            // -1 marks that there is no resource; toString never reads it for these constants
            // because their text is set.
            labelRes = -1;
            this.text = text;
        }
    }

    /**
     * Card technologies shown by label; PBOC is labelled with the type_iso7816 resource.
     */
    public static enum CardTech
    {
        UNKNOWN(R.string.type_unknown), FELICA(R.string.type_felica), PBOC(R.string.type_iso7816), DESFIRE(
                R.string.type_desfire), MIFARECLASSIC(R.string.type_mifareclassic);

        @Override
        public String toString()
        {
            return ThisApplication.getResString(labelRes);
        }

        private final int labelRes;

        private CardTech(int labelRes)
        {
            this.labelRes = labelRes;
        }
    }
}
