package me.lanlalin.ppme.nfc.bean;

import android.text.TextUtils;

import java.util.Collection;

import me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty;
import me.lanlalin.ppme.util.FormatUtils;

import static me.lanlalin.ppme.nfc.bean.CardEnums.CardProperty.*;

final class CardXmlWriter {

    /**
     * Encode a Card object to XML string
     * 
     * @param card Card to be encoded
     * @return XML string of rawdata
     */
    static String toXml(Card card) {
        StringBuilder xml = new StringBuilder();

        // Open root Element
        CharSequence attrs = collectAttributes(card, RAWDATA_TECH, RAWDATA_ID);
        appendOpenTag(xml, false, RAWDATA_CARD, attrs);

        // Text Elements
        appendTextElement(xml, card, RAWDATA_DESC);
        appendTextElement(xml, card, RAWDATA_CHIP);
        appendTextElement(xml, card, EXCEPTION);

        // Container Elements, one per technology
        appendCardData(xml, card, RAWDATA_ISODEP, RAWDATA_HIS, RAWDATA_EXT, RAWDATA_MTU);

        appendCardData(xml, card, RAWDATA_NFCF, RAWDATA_MID, RAWDATA_SYSCODE, RAWDATA_MTU);

        appendCardData(xml, card, RAWDATA_MIFAREC, RAWDATA_MTU);

        appendCardData(xml, card, RAWDATA_MIFAREU, RAWDATA_MTU);

        appendCardData(xml, card, RAWDATA_NFCV, RAWDATA_DSFID, RAWDATA_FLAG, RAWDATA_MTU);

        appendCardData(xml, card, RAWDATA_NFCA, RAWDATA_ATQA, RAWDATA_SAK, RAWDATA_MTU);

        appendCardData(xml, card, RAWDATA_NFCB, RAWDATA_APPDATA, RAWDATA_PROTINFO, RAWDATA_MTU);

        // Close root Element
        appendCloseTag(xml, RAWDATA_CARD);
        return xml.toString();
    }

    /**
     * Build the attribute string of a parent Element from the given property
     * list
     * 
     * @param app object holding the property values
     * @param props optional list of CardProperty
     * @return space separated attribute key-value pairs.
     */
    private static CharSequence collectAttributes(Application app, CardProperty... props) {
        StringBuilder xml = new StringBuilder();
        if (props != null) {
            for (CardProperty prop : props) {
                appendAttribute(xml, (xml.length() == 0), true, prop, app.get(prop));
            }
        }
        return xml;
    }

    /**
     * <pre>
     * Builds XML representation of an attribute in following format.
     * key="value" 
     * </pre>
     * 
     * @param xml StringBuilder object to contain new attribute string
     * @param first if this is the first attribute
     * @param escape escape attribute text
     * @param prop property
     * @param value object
     */
    private static void appendAttribute(StringBuilder xml, boolean first, boolean escape,
            CardProperty prop, Object value) {
        if (value != null) {
            if (!first) {
                xml.append(' ');
            }
            xml.append(prop.toString()).append("=\"");
            if (escape) {
                xml.append(FormatUtils.escapeXml(value.toString()));
            } else {
                xml.append(value);
            }
            xml.append('"');
        }
    }

    /**
     * XML Element: Card data container Element, this Element may contain
     * an APDU group list and a sector list.
     * 
     * <pre>
     *     &lt;[tagName] ...&gt;
     *         &lt;apdugroup ...&gt;
     *             ...
     *         &lt;/apdugroup&gt;
     *         &lt;sector ...&gt;
     *             ...
     *         &lt;/sector&gt;
     *     &lt;/[tagName]&gt;
     * </pre>
     * 
     * @param xml StringBuilder object to contain new Element
     * @param card card data object
     * @param catagory container element name
     * @param attrs children attribute names
     */
    private static void appendCardData(StringBuilder xml, Card card, CardProperty catagory,
            CardProperty... attrs) {
        int groupCount = 0;
        CardData data = (CardData) card.get(catagory);
        if (data != null) {
            appendOpenTag(xml, false, catagory, collectAttributes(data, attrs));
            groupCount = data.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                appendApduGroup(xml, i, data.getGroup(i));
            }
            Collection<Sector> sectors = data.getSectors();
            if (sectors != null) {
                for (Sector sector : sectors) {
                    appendSector(xml, sector.getIndex(), sector);
                }
            }
            appendCloseTag(xml, catagory);
        }
    }

    /**
     * XML Element:
     * 
     * <pre>
     *     &lt;sector id="" keyA="" keyB=""&gt;
     *         &lt;block&gt;
     *         &lt;/block&gt;
     *         &lt;block&gt;
     *         &lt;/block&gt;
     *         ...
     *     &lt;/sector&gt;
     * </pre>
     * 
     * @param xml StringBuilder object to contain new Element
     * @param i index
     * @param sector Mifare classic sector object
     */
    private static void appendSector(StringBuilder xml, int i, Sector sector) {
        StringBuilder attrs = new StringBuilder();
        appendAttribute(attrs, true, false, RAWDATA_ID, Integer.toString(sector.getIndex()));
        appendAttribute(attrs, false, false, RAWDATA_KEYA, sector.getKeyAHex());
        appendAttribute(attrs, false, false, RAWDATA_KEYB, sector.getKeyBHex());

        appendOpenTag(xml, false, RAWDATA_SECTOR, attrs);
        int blockCount = sector.getBlockCount();
        for (int j = 0; j < blockCount; j++) {
            appendBlock(xml, j, sector.getRelativeBlock(j));
        }
        appendCloseTag(xml, RAWDATA_SECTOR);
    }

    /**
     * XML Element:
     * 
     * <pre>
     *     &lt;block id=""&gt;
     *         Hex data here
     *     &lt;/block&gt;
     * </pre>
     * 
     * @param xml StringBuilder object to contain new Element
     * @param i index
     * @param block Mifare classic block object
     */
    private static void appendBlock(StringBuilder xml, int i, Block block) {
        StringBuilder attrs = new StringBuilder();
        appendAttribute(attrs, true, false, RAWDATA_ID, Integer.toString(block.getIndex()));
        appendOpenTag(xml, false, RAWDATA_BLOCK, attrs);
        // Hex Text Content
        xml.append(block.toString()).append('\n');
        appendCloseTag(xml, RAWDATA_BLOCK);
    }

    /**
     * XML Element:
     * 
     * <pre>
     *     &lt;apdugroup id="" desc=""&gt;
     *        &lt;apdu&gt;
     *             ...
     *        &lt;/apdu&gt;
     *        ...
     *        &lt;apdugroup&gt;
     *             ...
     *        &lt;/apdugroup&gt;
     *        ...
     *     &lt;/apdugroup&gt;
     * </pre>
     * 
     * @param xml StringBuilder object to contain new Element
     * @param i index
     * @param group APDU group object
     */
    private static void appendApduGroup(StringBuilder xml, int i, ApduGroup group) {
        int subGroupCount = 0;
        StringBuilder attrs = new StringBuilder();
        appendAttribute(attrs, true, false, RAWDATA_ID, Integer.toString(i));
        appendAttribute(attrs, false, true, RAWDATA_DESC, group.getName());

        appendOpenTag(xml, false, RAWDATA_APDUGROUP, attrs);
        for (int j = 0, l = group.getApduCount(); j < l; j++) {
            appendApdu(xml, j, group.getApdu(j));
        }
        subGroupCount = group.getSubGroupCount();
        for (int k = 0; k < subGroupCount; k++) {
            appendApduGroup(xml, k, group.getSubGroup(k));
        }
        appendCloseTag(xml, RAWDATA_APDUGROUP);
    }

    /**
     * <pre>
     *     &lt;apdu id="" desc="" cmd="" rsp="" /&gt;
     * </pre>
     * 
     * Or sometimes,
     * 
     * <pre>
     *     &lt;apdu id="" desc="" cmd="" rsp=""&gt;
     *          &lt;tlv /&gt;
     *          &lt;tlv /&gt;
     *          ...
     *     &lt;/apdu&gt;
     * </pre>
     * 
     * @param xml StringBuilder object to contain new Element
     * @param i index
     * @param apdu APDU data response object
     */
    private static void appendApdu(StringBuilder xml, int i, Apdu apdu) {
        int itemCount = 0;
        StringBuilder attrs = new StringBuilder();
        appendAttribute(attrs, true, false, RAWDATA_ID, Integer.toString(i));
        appendAttribute(attrs, false, true, RAWDATA_DESC, apdu.getText());
        appendAttribute(attrs, false, false, RAWDATA_CMD, apdu.getCommandHex());
        appendAttribute(attrs, false, false, RAWDATA_RSP, apdu.getPayloadHex());
        itemCount = apdu.getItemCount();
        if (itemCount == 0) {
            // closed Tag
            appendOpenTag(xml, true, RAWDATA_APDU, attrs);
        } else {
            // open and close Tags
            appendOpenTag(xml, false, RAWDATA_APDU, attrs);
            for (int j = 0; j < itemCount; j++) {
                appendDataItem(xml, j, apdu.getItem(j));
            }
            appendCloseTag(xml, RAWDATA_APDU);
        }
    }

    /**
     * <pre>
     *     &lt;tlv id="" desc="" t="" l="" v="" /&gt;
     * </pre>
     * 
     * @param xml StringBuilder object to contain new Element
     * @param i index
     * @param item data item
     */
    private static void appendDataItem(StringBuilder xml, int i, DataItem item) {
        StringBuilder attrs = new StringBuilder();
        appendAttribute(attrs, true, false, RAWDATA_ID, Integer.toString(i));
        appendAttribute(attrs, false, true, RAWDATA_DESC, item.getName());
        appendAttribute(attrs, false, false, RAWDATA_TLV_T, item.getTagHex());
        appendAttribute(attrs, false, false, RAWDATA_TLV_L, item.getLengthString());
        appendAttribute(attrs, false, false, RAWDATA_TLV_V, item.getValueHex());

        appendOpenTag(xml, true, RAWDATA_DATAITEM, attrs);
    }

    /**
     * appendOpenTag
     * 
     * @param xml StringBuilder object to contain open Tag
     * @param close whether the tag is self-closing
     * @param tag tag name
     * @param attrs attributes
     */
    private static void appendOpenTag(StringBuilder xml, boolean close, Object tag,
            CharSequence... attrs) {
        xml.append('<').append(tag.toString());
        if (attrs != null) {
            for (CharSequence attr : attrs) {
                xml.append(' ').append(attr);
            }
        }
        if (close) {
            xml.append('/');
        }
        xml.append('>').append('\n');
    }

    /**
     * appendCloseTag
     * 
     * @param xml StringBuilder object to contain close Tag
     * @param tag tag name
     */
    private static void appendCloseTag(StringBuilder xml, Object tag) {
        xml.append('<').append('/').append(tag.toString()).append('>').append('\n');
    }

    /**
     * Create an Element whose content is a text string.
     * 
     * <pre>
     *     &lt;element&gt;text content&lt;/element&gt;
     * </pre>
     * 
     * @param xml StringBuilder object to contain Text Element
     * @param app object holding the property value
     * @param prop property used as element name and value key
     */
    private static void appendTextElement(StringBuilder xml, Application app, CardProperty prop) {
        Object value = app.get(prop);
        if (value != null) {
            String text = value.toString();
            if (!TextUtils.isEmpty(text)) {
                xml.append('<').append(prop.toString()).append('>');
                xml.append(FormatUtils.escapeXml(text));
                xml.append("</").append(prop.toString()).append(">\n");
            }
        }
    }
}
