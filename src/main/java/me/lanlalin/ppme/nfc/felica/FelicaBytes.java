/*
 * Wraps FeliCa (NfcF) frames as byte holders and drives a card through them. Reader owns one NfcF
 * connection: each operation builds a Command frame (length byte, command code, optional IDm,
 * parameters), sends it through transceive, and parses the reply into a Response subclass that
 * reads IDm, status flags, payload or PMm at fixed offsets. Reader keeps a current IDm and PMm
 * that poll replaces and later commands embed, so whichever IDm the last poll returned is the one
 * addressed next. With a listener attached, each operation records an Apdu holding the request,
 * the raw reply and a text summary in lastApdu; checkFeliCaLite and getMemoryConfig extend the
 * Apdu left by the call they wrap and hand it to the listener again. connect must precede any
 * exchange.
 */
package me.lanlalin.ppme.nfc.felica;

import android.nfc.tech.NfcF;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import me.lanlalin.ppme.nfc.bean.Apdu;
import me.lanlalin.ppme.util.BytesUtils;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Base byte holder. The byte[] constructor never stores null; subclasses using the no-argument
 * constructor assign data themselves.
 */
public class FelicaBytes {

    /**
     * empty byte array
     */
    public final static byte[] EMPTY = new byte[0];

    /**
     * raw bytes
     */
    protected byte[] data;

    /**
     * Constructor
     */
    protected FelicaBytes() {
    }

    /**
     * Constructor
     * 
     * @param data
     */
    protected FelicaBytes(byte[] data) {
        // A null argument becomes the shared EMPTY array, so getLength and toString see no null
        // for objects built through this constructor.
        this.data = (data == null ? EMPTY : data);
    }

    /**
     * getLength
     * 
     * @return
     */
    public int getLength() {
        // For Response subclasses this is the size of the whole reply, header included; for
        // Command it counts only the parameters, not the IDm.
        return data.length;
    }

    /**
     * getData
     * 
     * @return
     */
    public byte[] getData() {
        // Returns the internal array itself, so callers that modify it modify this object; Command
        // overrides this to build the full frame instead.
        return data;
    }

    @Override
    public String toString() {
        return BytesUtils.bytesToHexRange(data, 0, data.length);
    }

    public static final class Reader {

        /**
         * FeliCa device wrapper API.
         */
        private final NfcF nfcF;

        /**
         * Null disables all logging; getServiceCodes clears it for the duration of its loop.
         */
        private ApduLogger listener;

        /**
         * Only replaced while a listener is set, so it stays null or stale when logging is off.
         */
        private Apdu lastApdu;

        /**
         * System code reported by the NfcF tag.
         */
        private byte[] systemCode;

        /**
         * Starts as the tag id and is replaced by every poll; the read, search and system-code
         * commands all embed it as their address.
         */
        private Idm idm;
        private Pmm pmm;

        /**
         * 是否支持 FeliCa Lite
         */
        private boolean liteSupported;

        /**
         * Reads system code, tag id and manufacturer bytes without connecting; ids shorter than 8
         * bytes become eight zero bytes.
         */
        public Reader(NfcF card) {
            nfcF = card;
            systemCode = card.getSystemCode();
            idm = new Idm(card.getTag().getId());
            pmm = new Pmm(card.getManufacturer());
        }

        /**
         * Attach a APDU data responses listener.
         * 
         * @param l
         */
        public void setListener(ApduLogger l) {
            listener = l;
        }

        public Apdu getLastApdu() {
            return lastApdu;
        }

        /**
         * getIdm
         * 
         * @return
         */
        public Idm getIdm() {
            return idm;
        }

        public Pmm getPmm() {
            return pmm;
        }

        /**
         * check if the FeliCa Card is Lite Card
         * 
         * @return true if support FeliCa Lite
         */
        public boolean checkFeliCaLite() {
            // FeliCa Lite system code; a card without it does not answer the poll
            try {
                // An invalid or short reply yields the all-zero default IDm, so it counts as no
                // Lite support; a transceive failure arrives here as an exception and returns
                // false without updating liteSupported. Either way poll has already replaced the
                // reader's IDm and PMm.
                liteSupported = !poll(0x88B4).getIdm().isAllZero();
            } catch (Exception e) {
                return false;
            }
            // Appends the result to the Apdu that poll just logged and passes the same object to
            // the listener a second time.
            if (listener != null) {
                lastApdu.text = String.format("%s,checkFeliCaLite:%s", lastApdu.text,
                        Boolean.toString(liteSupported));
                listener.addApdu(lastApdu);
            }
            return liteSupported;
        }

        /**
         * Felica Lite Poll.
         * 
         * @param systemCode
         * @return
         */
        public PollResponse poll(int systemCode) {
            // system code, request code 0 (none), time slot 0 (one slot)
            byte[] req = new Command((byte) 0x00, new byte[] { (byte) (systemCode >> 8),
                    (byte) systemCode, 0, 0 }).getData();
            // The four parameter bytes are fewer than 8, so Command treats them as data with no
            // IDm; for 0x88B4 the frame is 06 00 88 B4 00 00, length 4 + 2.
            byte[] res = transceive(req);
            // A reply under 10 bytes gives a zero IDm; the PMm is read from bytes 10 to 17 only
            // when the reply is at least 18 bytes long.
            PollResponse poll = new PollResponse(res);
            // Overwrites the reader's addressing state even when the reply was invalid, so later
            // commands use the zero IDm.
            idm = poll.getIdm();
            pmm = poll.getPmm();

            if (listener != null) {
                String text = "";
                text = String.format(text, Integer.toHexString(systemCode), idm.toString(),
                        pmm.toString());
                lastApdu = new Apdu(text);
                lastApdu.command = req;
                lastApdu.payload = res;
                listener.addApdu(lastApdu);
            }
            return poll;
        }

        /**
         * Get the list of system codes that the FeliCa supports.
         * 
         * @return the array of system codes.
         */
        public final SystemCode[] getSystemCodes() {
            // No parameters, so the frame is length 10 (8 IDm bytes + 2), code 0x0C, then the IDm.
            byte[] req = new Command((byte) 0x0C, idm, new byte[] {}).getData();
            byte[] res = transceive(req);
            int codeCount = 0;
            // Needs at least 12 bytes and response code 0x0D in byte 1; byte 10 is the count and
            // codes follow from byte 11, two bytes each, so a count of 2 reads bytes 11-12 and
            // 13-14.
            if (res != null && res.length >= 12 && res[1] == (byte) 0x0D) {
                codeCount = res[10] & 0xFF;
            }
            SystemCode[] systemCodes = new SystemCode[codeCount];
            for (int i = 0; i < codeCount; i++) {
                systemCodes[i] = new SystemCode(Arrays.copyOfRange(res, 11 + i * 2, 11 + i * 2 + 2));
            }

            if (listener != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("getSystemCodeList():");
                // An empty result is logged as "null"; otherwise codes are comma-joined and the
                // trailing comma is removed.
                if (codeCount < 1) {
                    builder.append("null");
                } else {
                    for (SystemCode code : systemCodes) {
                        builder.append(code.toString()).append(',');
                    }
                    builder.deleteCharAt(builder.length() - 1);
                }
                lastApdu = new Apdu(builder.toString());
                lastApdu.command = req;
                lastApdu.payload = res;
                listener.addApdu(lastApdu);
            }
            return systemCodes;
        }

        /**
         * Get the service-code list.
         * 
         * @return
         */
        public ServiceCode[] getServiceCodes() {
            // Walks sequence numbers upward from 1 with searchServiceCode; logging is suspended so
            // the individual searches are not recorded, and one summary Apdu is built afterwards.
            ArrayList<ServiceCode> lstServiceCode = new ArrayList<ServiceCode>();
            ApduLogger logger = listener;
            listener = null;
            int i = 1;
            for (; true; i++) {
                byte[] data = searchServiceCode(i);
                // A 2-byte result is a service code and is kept, a 4-byte result is an area code
                // and is skipped, any other length (EMPTY from a rejected reply) ends the walk, as
                // does FFFF.
                if (data.length == 2 || data.length == 4) {
                    if (data.length == 2) {
                        // FFFF ends the list; four-byte area codes are skipped
                        if (data[0] == data[1] && data[0] == (byte) 0xFF) {
                            break;
                        }
                        lstServiceCode.add(new ServiceCode(data));
                    }
                } else {
                    break;
                }
            }
            if (logger != null) {
                // i is the number that stopped the walk, so i - 1 is the last one that returned
                // data; services at 1 and 2 with FFFF at 3 give "[1-2]".
                i--;
                int length = 2 * lstServiceCode.size();
                // Rebuilt only for the log and never sent: a search frame without the
                // sequence-number parameter.
                byte[] command = new Command((byte) 0x0A, idm, new byte[] {}).getData();
                String desc = String.format("getServiceCodeList():[1-%d]", i);
                lastApdu = new Apdu(desc);
                lastApdu.command = command;
                if (lstServiceCode.size() < 1) {
                    lastApdu.payload = null;
                } else {
                    // The logged payload concatenates the first two bytes of each service code,
                    // two bytes per entry; an empty list is logged as a null payload.
                    ByteArrayBuffer baf = new ByteArrayBuffer(length);
                    for (ServiceCode serviceCode : lstServiceCode) {
                        baf.append(serviceCode.getData(), 0, 2);
                    }
                    lastApdu.payload = baf.toByteArray();
                }
                logger.addApdu(lastApdu);
            }
            // Restores the caller's listener once the summary is logged.
            listener = logger;
            return lstServiceCode.toArray(new ServiceCode[lstServiceCode.size()]);
        }

        /**
         * Search Service Code.
         * 
         * @param nextServiceNumber Sequence number of the next service.
         * @return Two(2) bytes service code or Four(4) bytes area code data.
         */
        public byte[] searchServiceCode(int nextServiceNumber) {
            // The sequence number goes low byte first, so 0x0102 is sent as 02 01; the frame is 12
            // bytes long.
            byte[] req = new Command((byte) 0x0A, idm, new byte[] { (byte) nextServiceNumber,
                    (byte) (nextServiceNumber >> 8) }).getData();
            byte[] res = transceive(req);
            byte[] data = FelicaBytes.EMPTY;
            // Needs at least 12 bytes and response code 0x0B; everything from byte 10 on is
            // returned, so a 12-byte reply gives a 2-byte service code and a 14-byte reply a
            // 4-byte area code.
            if (res != null && res.length >= 12 && res[1] == (byte) 0x0B) {
                data = Arrays.copyOfRange(res, 10, res.length);
            }
            if (listener != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("searchServiceCode(").append(nextServiceNumber).append("):");
                if (data.length < 1) {
                    builder.append("null");
                } else {
                    builder.append("").append(BytesUtils.bytesToHexRange(data, 0, data.length));
                }
                lastApdu = new Apdu(builder.toString());
                lastApdu.command = req;
                lastApdu.payload = res;
                listener.addApdu(lastApdu);
            }
            return data;
        }

        /**
         * 读单个Service.
         * 
         * @param service service code bytes
         * @param address block no.
         * @return
         */
        public ReadResponse readWithoutEncryption(byte address, byte... service) {
            // service must hold at least two bytes, used in the order given. Frame parameters: one
            // service, its two bytes, one block, the element byte 0x80, then address; length 8 + 6
            // + 2 = 16.
            byte[] req = new Command((byte) 0x06, idm, new byte[] { 1, service[0], service[1], 1,
                    (byte) 0x80, address }).getData();
            byte[] res = transceive(req);
            ReadResponse response = new ReadResponse(res);
            if (listener != null) {
                StringBuilder builder = new StringBuilder();
                // %X does not pad, so service bytes 0B 00 print as 0xB0; the status code is also
                // shown in unpadded hex.
                builder.append(String.format("readWithoutEncryption(0x%X%X,%d):", service[0],
                        service[1], (address & 0xFF)));
                if (res == null || res.length < 1) {
                    builder.append("null");
                } else {
                    builder.append("").append(Integer.toHexString(response.getStatusCode()));
                }
                lastApdu = new Apdu(builder.toString());
                lastApdu.command = req;
                lastApdu.payload = res;
                listener.addApdu(lastApdu);
            }
            return response;
        }

        /**
         * 读取指定的Service.
         * 
         * @param service
         * @param address
         * @return
         */
        public ReadResponse readWithServiceCode(ServiceCode service, byte address) {
            return readWithoutEncryption(address, service.getData());
        }

        /**
         * readWithoutServiceCode
         * 
         * @param address
         * @return
         */
        public ReadResponse readWithoutServiceCode(byte address) {
            // the FeliCa Lite read-only service, 0x000B
            return readWithoutEncryption(address, new byte[] { 0x0B, 0x00 });
        }

        public MemoryConfig getMemoryConfig() {
            // Reads block 0x88 through the fixed 0x000B service; a failed read gives an EMPTY
            // payload, which MemoryConfig turns into four zero bytes.
            ReadResponse res = readWithoutServiceCode((byte) 0x88);
            MemoryConfig memoryConfig = new MemoryConfig(res.getPayload());
            if (listener != null) {
                // Extends the Apdu logged by the read and submits it to the listener again.
                lastApdu.text = lastApdu.text + ",getMemoryConfigBlock():";
                if (res.isSuccess()) {
                    lastApdu.text = lastApdu.text + memoryConfig.describe();
                } else {
                    lastApdu.text = lastApdu.text + "null";
                }
                listener.addApdu(lastApdu);
            }
            return memoryConfig;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // Hex of the IDm followed directly by the PMm, with no separator.
            if (idm != null) {
                builder.append(idm.toString());
                if (pmm != null) {
                    builder.append(pmm.toString());
                }
            }
            return builder.toString();
        }

        /**
         * 打开RF连接
         * 
         * @throws IOException
         */
        public void connect() throws IOException {
            // Must be called before any transceive; the constructor does not connect.
            nfcF.connect();
        }

        /**
         * 关闭RF连接
         * 
         * @throws IOException
         */
        public void close() throws IOException {
            nfcF.close();
        }

        /**
         * send data to target PICC; I/O errors are rethrown unchecked.
         * 
         * @param data
         * @return
         */
        public byte[] transceive(byte... data) {
            try {
                // Any Throwable from NfcF, IOException included, is rethrown unchanged without
                // being declared, so callers see it as an unchecked exception.
                return nfcF.transceive(data);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original throwable is thrown as is; the
            // RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }
    }

    public static final class Command extends FelicaBytes {

        private final byte commandCode;
        private final Idm idm;
        private final int length;

        public Command(byte commandCode, byte... data) {
            this.commandCode = commandCode;
            // With 8 or more bytes the first 8 are taken as the IDm and the rest as parameters;
            // length still counts all of them plus 2, so 10 bytes give length 12.
            if (data.length >= 8) {
                this.idm = new Idm(Arrays.copyOfRange(data, 0, 8));
                this.data = Arrays.copyOfRange(data, 8, data.length);
            } else {
                this.idm = null;
                this.data = data;
            }
            this.length = data.length + 2;
        }

        public Command(byte commandCode, Idm idm, byte... data) {
            this.commandCode = commandCode;
            this.idm = idm;
            this.data = data;
            // idm must not be null; its full byte count is used, whatever its size.
            this.length = idm.getData().length + this.data.length + 2;
        }

        @Override
        public byte[] getData() {
            // The buffer holds exactly length bytes; the first byte is the total frame length,
            // including itself.
            ByteBuffer buf = ByteBuffer.allocate(length);
            if (this.idm != null) {
                buf.put((byte) length).put(commandCode).put(idm.getData()).put(data);
            } else {
                buf.put((byte) length).put(commandCode).put(data);
            }
            return buf.array();
        }
    }

    /**
     * Response with length, response code and IDm; shorter than 10 bytes is
     * treated as invalid.
     */
    public static class Response extends FelicaBytes {

        protected final Idm idm;
        protected final byte responseCode;
        protected final int length;

        public Response(byte[] data) {
            // The fields are zero and data is EMPTY for replies under 10 bytes; otherwise data
            // keeps the full reply, so subclass offsets count from the length byte.
            if (data == null || data.length < 10) {
                // Invalid
                this.length = 0;
                this.responseCode = 0;
                this.idm = new Idm(null);
                this.data = EMPTY;
            } else {
                this.length = data[0] & 0xFF;
                this.responseCode = data[1];
                this.idm = new Idm(Arrays.copyOfRange(data, 2, 10));
                this.data = data;
            }
        }

        public Idm getIdm() {
            return idm;
        }
    }

    public static final class Pmm extends FelicaBytes {

        public final static byte[] DEFAULT = { 0, 0, 0, 0, 0, 0, 0, 0 };

        public Pmm(byte[] data) {
            // Fewer than 8 bytes falls back to the shared all-zero DEFAULT array.
            super(data == null || data.length < 8 ? DEFAULT : data);
        }

    }

    public static final class Idm extends FelicaBytes {

        public final static byte[] DEFAULT = { 0, 0, 0, 0, 0, 0, 0, 0 };

        public Idm(byte[] data) {
            super(data == null || data.length < 8 ? DEFAULT : data);
        }

        /**
         * True for the default IDm substituted on invalid replies, which is how checkFeliCaLite
         * detects that no card answered.
         */
        public boolean isAllZero() {
            boolean all = true;
            for (byte b : data) {
                if (b != (byte) 0x00) {
                    all = false;
                    break;
                }
            }
            return all;
        }
    }

    public static final class SystemCode extends FelicaBytes {

        public final static byte[] DEFAULT = { 0, 0 };

        public SystemCode(byte[] data) {
            super(data == null || data.length < 2 ? DEFAULT : data);
        }

        /**
         * @return Felica System Code.
         */
        public int getCode() {
            return parseCode(data);
        }

        public static int parseCode(byte[] data) {
            // Big-endian: the mask drops the sign extension of data[0] << 8, so 88 B4 gives
            // 0xFFFF8800 | 0xB4, masked to 0x88B4.
            return 0xFFFF & ((data[0] << 8) | (data[1] & 0xFF));
        }
    }

    public static final class ServiceCode extends FelicaBytes {

        public final static byte[] DEFAULT = { 0, 0 };

        public ServiceCode(byte[] data) {
            super(data == null || data.length < 2 ? DEFAULT : data);
        }

        public ServiceCode(int i) {
            // Stores the low byte first, the same order searchServiceCode sends; 0x090F becomes 0F
            // 09.
            this(new byte[] { (byte) i, (byte) (i >> 8) });
        }

        /**
         * Verify if authentication is required.
         * 
         * @return true if authentication is required
         */
        public boolean isAuthRequired() {
            // Bit 0 of the first byte clear means authentication is required: 0x08 gives true,
            // 0x0B gives false.
            return (data[0] & 1) != 0 ? false : true;
        }

        /**
         * Get the access attribute bits of the service code.
         * 
         * @return
         */
        public int getAccessAttribute() {
            // Low six bits of the first byte, so 0x4B yields 0x0B.
            return (data[0] & 0x3F);
        }

        public String describeAccess() {
            String accessDesc;
            switch (getAccessAttribute()) {
            case 0x08:// RW,K
                accessDesc = "Random Service(RW,Locked)";
                break;
            case 0x09:// RW
                accessDesc = "Random Service(RW)";
                break;
            case 0x0A:// RO,K
                accessDesc = "Random Service(RO,Locked)";
                break;
            case 0x0B:// RO
                accessDesc = "Random Service(RO)";
                break;
            case 0x0C:// RW,K
                accessDesc = "Cyclic Service(RW,Locked)";
                break;
            case 0x0D:// RW
                accessDesc = "Cyclic Service(RW)";
                break;
            case 0x0E:// RO,K
                accessDesc = "Cyclic Service(RO,Locked)";
                break;
            case 0x0F:// RO
                accessDesc = "Cyclic Service(RO)";
                break;
            case 0x10:// SET,K
                accessDesc = "Purse Service(SET,Locked)";
                break;
            case 0x11:// SET
                accessDesc = "Purse Service(SET)";
                break;
            case 0x12:// ADD,K
                accessDesc = "Purse Service(ADD,Locked)";
                break;
            case 0x13:// ADD
                accessDesc = "Purse Service(ADD)";
                break;
            case 0x14:// DEC,K
                accessDesc = "Purse Service(DEC,Locked)";
                break;
            case 0x15:// DEC
                accessDesc = "Purse Service(DEC)";
                break;
            case 0x16:// RO,K
                accessDesc = "Purse Service(RO,Locked)";
                break;
            case 0x17:// RO
                accessDesc = "Purse Service(RO)";
                break;
            default:
                // Values outside 0x08-0x17 show as lowercase hex, e.g. 0x3f.
                accessDesc = "Unknown Access Attr: 0x" + Integer.toHexString(getAccessAttribute());
                break;
            }
            return accessDesc;
        }
    }

    public static final class ReadResponse extends Response {

        /**
         * The 12-byte fallback has status flags FF FF, so isSuccess is false, the status code is
         * 0xFFFF and the payload is EMPTY.
         */
        public static final byte[] DEFAULT_DATA = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF,
                (byte) 0xFF };
        private final byte[] payload;

        public ReadResponse(byte[] data) {
            super(data == null || data.length < 12 ? DEFAULT_DATA : data);
            // Payload is everything after byte 12 when flag 1 is zero and byte 12 is nonzero; a
            // 29-byte reply yields 16 bytes. Its size is not checked against byte 12.
            if (getStatusFlag1() == 0 && getDataLength() > 0) {
                payload = Arrays.copyOfRange(this.data, 13, this.data.length);
            } else {
                payload = EMPTY;
            }
        }

        public int getStatusFlag1() {
            return this.data[10] & 0xFF;
        }

        public int getStatusFlag2() {
            return this.data[11] & 0xFF;
        }

        public int getStatusCode() {
            // Flag 1 is the high byte and flag 2 the low byte.
            return (getStatusFlag1() << 8 | getStatusFlag2());
        }

        public int getDataLength() {
            return (this.data.length > 12 ? this.data[12] & 0xFF : 0);
        }

        public byte[] getPayload() {
            return payload;
        }

        public boolean isSuccess() {
            // Only flag 1 is checked.
            return getStatusFlag1() == 0;
        }
    }

    /**
     * Poll response
     */
    public static final class PollResponse extends Response {

        private final Pmm pmm;

        public PollResponse(byte[] data) {
            super(data);
            // getLength is the reply array size, so the PMm needs at least 18 bytes.
            if (getLength() >= 0x12) {
                pmm = new Pmm(Arrays.copyOfRange(this.data, 10, 0x12));
            } else {
                pmm = new Pmm(null);
            }
        }

        public Pmm getPmm() {
            return pmm;
        }
    }

    /**
     * Is ndef support and Specify blocks.
     */
    public static final class MemoryConfig extends FelicaBytes {

        public MemoryConfig(byte[] data) {
            // Fewer than 4 bytes becomes four zero bytes: NDEF unsupported and every block bit
            // clear.
            super(data == null || data.length < 4 ? new byte[4] : data);
        }

        public boolean isNdefSupported() {
            // True only when byte 3 equals 1; masking a byte with (byte) 0xFF leaves it unchanged.
            return data != null && (data[3] & (byte) 0xFF) == 1;
        }

        /**
         * indexs specify block indexes.
         * 
         * @return is blocks in specify index are setted.
         */
        public boolean isBlockSet(int... indexs) {
            boolean accepted = true;
            if (data != null) {
                byte mark;
                for (int index : indexs) {
                    // index % 8 picks the bit, and indexes 0-7, 8-15 and 16 or more read bytes 0,
                    // 1 and 2; index 10 tests mask 0x04 in byte 1. With no indexes the result is
                    // true.
                    mark = (byte) (1 << (index % 8));
                    if (index < 8) {
                        accepted &= ((data[0] & mark) == mark);
                    } else if (index < 16) {
                        accepted &= ((data[1] & mark) == mark);
                    } else {
                        accepted &= ((data[2] & mark) == mark);
                    }
                }
            } else {
                accepted = false;
            }
            return accepted;
        }

        public String describe() {
            StringBuilder describe = new StringBuilder();
            describe.append("Ndef Support:").append(isNdefSupported());
            describe.append(",Memory Config:");
            // Lists indexes 0 to length - 1 separated by '/', so a 4-byte config gives 0/1/2/3.
            for (int i = 0, l = getLength(); i < l; i++) {
                if (i > 0) {
                    describe.append('/');
                }
                describe.append(i).append((isBlockSet(i) ? "" : ""));
            }
            return describe.toString();
        }
    }
}
