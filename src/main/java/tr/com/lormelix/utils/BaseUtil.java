/*
 * Static helpers for date and time formatting, hex and Base64 encoding, hashing, reading
 * attributes out of DN strings, whole-file reads and writes, logging, Swing message dialogs, and
 * installing the bundled pkcs11wrapper.dll on Windows. printLog writes each entry to standard
 * output and appends it through writeFileLog to a file in the user's home directory, which
 * getLogfile reads back. encode splits input into 3-byte blocks for encodeFullBlock and hands any
 * 1- or 2-byte tail to encodeBlock; both map 6-bit groups through getChar. checkPkcs11Wrapper
 * copies the DLL resource via writePkcsFile, and on failure it logs, shows dialogs through
 * showMessage and lets the user save the DLL elsewhere.
 */
package tr.com.lormelix.utils;

import java.awt.Component;
import java.awt.Font;
import java.awt.TrayIcon.MessageType;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.exceptions.EtugramCardException;

public class BaseUtil {

    /**
     * Each call builds a new instance; the instance methods keep no state, so any instance serves.
     */
    public static BaseUtil getInstance() {
        return new BaseUtil();
    }

    /**
     * Random (version 4) UUID in its 36-character hyphenated text form.
     */
    public static String getGuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    private final static String m_timeFormat = "HH:mm:ss.SSS";
    private final static String m_dateFormat = "dd.MM.yyyy HH:mm:ss";
    // JavaScript's Date counts months from 0, so the month is put in as its own argument
    private final static String m_jsonDateFormat = "'new Date('yyyy, '%d', dd, HH, mm, ss')'";

    /**
     * A new SimpleDateFormat per call means no formatter is shared between threads. A null date
     * yields null, and any formatting error is printed to standard error and also yields null.
     */
    public static String date2str(Date d) {
        String s = null;
        try {
            SimpleDateFormat f = new SimpleDateFormat(m_dateFormat);
            if (d != null) {
                s = f.format(d);
            }
        } catch (Exception ex) {
            System.err.println("Error formating date: " + ex);
        }

        return s;
    }

    /**
     * Formatting leaves the quoted %d in place, and String.format then fills in the zero-based
     * calendar month, so a March date gives new Date(<year>, 2, <day>, ...).
     */
    public static String date2json(Date d) {
        String s = null;
        try {
            SimpleDateFormat f = new SimpleDateFormat(m_jsonDateFormat);
            if (d != null) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(d);
                s = String.format(f.format(d), calendar.get(GregorianCalendar.MONTH));
            }
        } catch (Exception ex) {
            System.err.println("Error formating date: " + ex);
        }

        return s;
    }
    
    /**
     * Same null and error handling as date2str, but only the time of day with milliseconds.
     */
    public static String time2str(Date d) {
        String s = null;
        try {
            SimpleDateFormat f = new SimpleDateFormat(m_timeFormat);
            if (d != null) {
                s = f.format(d);
            }
        } catch (Exception ex) {
            System.err.println("Error formating date: " + ex);
        }

        return s;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so (byte)0xAB gives ffffffab and only the
     * last two digits are kept. Values under 16 get a leading zero, so 5 gives 05. Output is
     * lowercase with two digits per byte, and a null array throws.
     */
    public static String bin2hex(byte[] arr) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < arr.length; i++) {
            String str = Integer.toHexString(arr[i]);

            if (str.length() == 2) {
                sb.append(str);
            }
            if (str.length() < 2) {
                sb.append("0");
                sb.append(str);
            } else if (str.length() > 2) {
                sb.append(str.substring(str.length() - 2));
            }
        }

        return sb.toString();
    }

    /**
     * Reads two hex digits per byte, so ff becomes 255, stored as byte -1. A null string gives an
     * empty array. An odd length or a bad digit ends the loop through the catch, and the bytes
     * decoded so far are returned, so 0aF gives just 0x0A.
     */
    public static byte[] hex2bin(String hexString) {
        String tmp;
        Integer x;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            for (int i = 0; hexString != null && i < hexString.length(); i += 2) {
                tmp = hexString.substring(i, i + 2);
                x = new Integer(Integer.parseInt(tmp, 16));
                bos.write(x.byteValue());
            }
        } catch (Exception ex) {
            System.err.println("Error converting hex string: " + ex);
        }

        return bos.toByteArray();
    }

    /**
     * alg is a JCA algorithm name such as SHA-256; an unknown name throws
     * NoSuchAlgorithmException.
     */
    public static byte[] getDigest(byte[] tohash, String alg)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(alg);
        return md.digest(tohash);
    }

    /**
     * Takes the first CN= in dn and prints the DN and the result to standard output. A quoted
     * value ends before the next quote, otherwise before the next comma: in CN=Test User, O=Org
     * the comma is at 12, idx2 is 11 and the result is Test User. With no closing delimiter, idx2
     * is -2 and the rest of the string is taken. dn must be non-null with a character after CN=.
     */
    public static String getCN(String dn) {
        String cn = null;
        int idx1 = 0;
        int idx2 = 0;

        System.out.println("DN: " + dn);
        idx1 = dn.indexOf("CN=");
        if (idx1 >= 0) {
            idx1 += 3;
            if (dn.charAt(idx1) == '\"') {
                idx1++;
                idx2 = dn.indexOf("\"", idx1) - 1;
            } else {
                idx2 = dn.indexOf(",", idx1) - 1;
            }
            if (idx2 > 0) {
                cn = dn.substring(idx1, idx2 + 1);
            } else {
                cn = dn.substring(idx1);
            }

            System.out.println("CN: " + cn);
        }

        return cn;
    }

    /**
     * Same search as getCN, here for SERIALNUMBER=, whose 13-character key is skipped before the
     * value.
     */
    public static String getSerialnumber(String dn) {
        String serialNumber = null;
        int idx1 = 0;
        int idx2 = 0;

        System.out.println("DN: " + dn);
        idx1 = dn.indexOf("SERIALNUMBER=");
        if (idx1 >= 0) {
            idx1 += "SERIALNUMBER=".length();
            if (dn.charAt(idx1) == '\"') {
                idx1++;
                idx2 = dn.indexOf("\"", idx1) - 1;
            } else {
                idx2 = dn.indexOf(",", idx1) - 1;
            }
            if (idx2 > 0) {
                serialNumber = dn.substring(idx1, idx2 + 1);
            } else {
                serialNumber = dn.substring(idx1);
            }

            System.out.println("SN: " + serialNumber);
        }

        return serialNumber;
    }

    /**
     *
     * get byte data of the string in the given codepage
     *
     *
     */
    public static byte[] str2data(String str, String codepage)
            throws UnsupportedEncodingException {
        return str.getBytes(codepage);
    }

    /**
     * Reads the bytes as a big-endian two's-complement number, so {0xFF} gives -1 and {0x00, 0xFF}
     * gives 255; an empty array throws NumberFormatException.
     */
    public static BigInteger ByteToBigInteger(byte[] value) {
        return new BigInteger(value);
    }

    /**
     * The level label goes to standard output without a newline, ahead of the timestamped line,
     * and a null or unlisted level prints no label. Only the [time] message text, without the
     * label, reaches the log file.
     */
    public static void printLog(LogType logType, String message) {
        if (logType == LogType.INFO) {
            System.out.print("INFO:");
        } else if (logType == LogType.DEBUG) {
            System.out.print("DEBUG:");
        } else if (logType == LogType.WARN) {
            System.out.print("WARN:");
        } else if (logType == LogType.ERROR) {
            System.out.print("ERROR:");
        }
        String loggedMessage = "[" + time2str(new Date()) + "] " + message;
        System.out.println(loggedMessage);
        writeFileLog(loggedMessage);
    }

    /**
     * With type NONE, msg is treated as a code. OK and four CKR_PIN codes map to fixed texts and a
     * matching severity, and any other code is shown unchanged as a warning; msg must then be
     * non-null. Any other type shows msg unchanged.
     */
    public static void showMessage(MessageType type, String msg, Component frame) {
        String msgContent = null;
        if (type == MessageType.NONE) {
            if (msg.equals("OK")) {
                msgContent = "\u00c4\u00b0\u00c5\u0178lem Ba\u00c5\u0178ar\u00c4\u00b1l\u00c4\u00b1 bir \u00c5\u0178ekilde ger\u00c3\u00a7ekle\u00c5\u0178ti";
                type = MessageType.INFO;
            } 
            else if (msg.equals("CKR_PIN_INCORRECT")) {
                msgContent = "Yanl\u00c4\u00b1\u00c5\u0178 Pin Numaras\u00c4\u00b1";
                type = MessageType.WARNING;
            }
            else if (msg.equals("CKR_PIN_INVALID")) {
                msgContent = "Ge\u00c3\u00a7ersiz Pin Numaras\u00c4\u00b1";
                type = MessageType.WARNING;
            }
            else if (msg.equals("CKR_PIN_LEN_RANGE")) {
                   msgContent = "Pin Numaran\u00c4\u00b1z Ge\u00c3\u00a7ersiz bir uzunlukta";
                    type = MessageType.ERROR;
            }
             else if (msg.equals("CKR_PIN_LOCKED")) {
                    msgContent = "Pin Kilitlendi";
                    type = MessageType.WARNING;
            }
            else {
                type = MessageType.WARNING;
                msgContent = msg;
            }
        }
        else {
            msgContent = msg;
        }

        String boxHead = null;
        int messageIcon = 0;
        switch (type) {
            case ERROR:
                boxHead = "Hata";
                messageIcon = JOptionPane.ERROR_MESSAGE;
                break;
            case WARNING:
                messageIcon = JOptionPane.WARNING_MESSAGE;
                boxHead = "Uyar\u00c4\u00b1";
                break;
            case INFO:
                boxHead = "Bilgilendirme";
                messageIcon = JOptionPane.INFORMATION_MESSAGE;
                break;

            default:
                messageIcon = JOptionPane.WARNING_MESSAGE;
                boxHead = "Uyari";
      
        }
        // The font is stored in the global UIManager defaults, so it also applies to every later
        // option pane. The dialog is modal and blocks until it is closed.
        FontUIResource font = new FontUIResource(new Font("Segoe UI", Font.BOLD, 15));
        UIManager.put("OptionPane.messageFont", font);
        javax.swing.JOptionPane.showMessageDialog(frame, msgContent, boxHead, messageIcon);
    }

    public static final int BASE64DEFAULTLENGTH = 64;
    public static final String LINE_SEPARATOR = "\n";

    /**
     * Base64-encodes raw with the standard alphabet and = padding. A wrap below 4 turns wrapping
     * off. Otherwise wrap is rounded down to a multiple of 4, so 66 becomes 64, because each block
     * adds exactly 4 characters. Empty input returns an empty string.
     */
    public static String encode(byte[] raw, int wrap) {
        // encoded byte stores the number of resulting characters
        // from raw.length bytes
        // 3 bytes ==> 4 characters
        int encLen = ((raw.length + 2) / 3) * 4;

        // calculate the size of the resulting StringBuffer
        if (wrap > 3) {
            // set the number of characters to a multiply of 4
            wrap = wrap - (wrap % 4);
            // add the number of newlines
            encLen = encLen + 2 * (encLen / wrap);
        } else {
            // disable wrapping by setting the length to maximum
            // Integer.MAX_VALUE is approx. 2 billion characters
            wrap = Integer.MAX_VALUE;
        }

        StringBuffer encoded = new StringBuffer(encLen);

        // the length of tmpRaw is a multiply of 3
        int len3 = (raw.length / 3) * 3;
        int outLen = 0; // record the resulting StringBuffer encoded length

        // encode each 3-byte block
        for (int i = 0; i < len3; i += 3) {
            // check for line length
            if (outLen + 4 > wrap) {
                // The separator goes in before any block that would pass the width: with wrap 8
                // and 9 bytes, the output is two groups, a newline, then the third group.
                encoded.append(LINE_SEPARATOR);
                outLen = 0;
            }
            encoded.append(encodeFullBlock(raw, i));

            outLen = outLen + 4;
        }
        // check for line length
        if (outLen >= wrap) {
            // When the full blocks end exactly at the width, a separator follows them even if no
            // tail bytes remain, so 48 bytes with wrap 64 end in a newline.
            encoded.append(LINE_SEPARATOR);
        }

        // encode the remaining 1 or 2 bytes
        if (len3 < raw.length) {
            encoded.append(encodeBlock(raw, raw.length, len3));
        }

        return encoded.toString();
    }

    //
    // encode the 3-byte block to four base64 characters
    //
    protected static char[] encodeFullBlock(byte[] raw, int offset) {
        // encode the first 3 bytes in block to int

        int block = 0;

        // Packs the three bytes big-endian into 24 bits, masking each with 0xff so negative bytes
        // do not spread sign bits.
        for (int i = 0; i < 3; i++) {
            block = block << 8;
            block = block + (0x00ff & raw[offset + i]);
        }

        block = ((raw[offset] & 0xff) << 16) + ((raw[offset + 1] & 0xff) << 8)
                + (raw[offset + 2] & 0xff);

        char[] base64 = new char[4];

        // encode the 4 sexted-bit to Base64 character
        for (int i = 3; i >= 0; i--) {
            // mask the lowest six bits
            int sixBit = block & (0x003f);
            // Characters are filled right to left from the low six bits: bytes 0x4D 0x61 0x6E form
            // 0x4D616E and encode as TWFu.
            base64[i] = getChar(sixBit);
            block = block >> 6;
        }

        return base64;
    }
/**
 * Map the six-bit value to its Base64 character.
 *
 *
 * @param sixBit - int value
 * @return character - char value
 */
    protected static char getChar(int sixBit) {
        if (sixBit >= 0 && sixBit < 26) {
            return (char) ('A' + sixBit);
        }
        if (sixBit >= 26 && sixBit < 52) {
            return (char) ('a' + (sixBit - 26));
        }
        if (sixBit >= 52 && sixBit < 62) {
            return (char) ('0' + (sixBit - 52));
        }
        if (sixBit == 62) {
            return '+';
        }
        if (sixBit == 63) {
            return '/';
        }

        // Both callers mask with 0x3f, so values stay within 0 to 63 and this fallback is not
        // reached from them.
        return '?';
    }

    //
    // encode the block (less than 3-byte) to four base64 characters
    //
    protected static char[] encodeBlock(byte[] raw, int rawLen, int offset) {
        int block = 0;
        // slack is 0 for one leftover byte and 1 for two. Missing bytes read as zero, and neuter
        // turns a negative byte into a value from 0 to 255.
        int slack = rawLen - offset - 1;
        int end = (slack >= 2) ? 2 : slack;

        for (int i = 0; i < 3; i++) {
            byte b = (offset + i) < raw.length ? raw[offset + i] : 0;
            int neuter = (b < 0) ? b + 256 : b;
            block = block << 8;
            block = block + neuter;
        }
        char[] base64 = new char[4];

        for (int i = 3; i >= 0; i--) {
            int sixBit = block & (0x003f);
            base64[i] = getChar(sixBit);
            block = block >> 6;
        }

        // One leftover byte pads the last two characters, while two bytes pad only the last one:
        // the single byte 0x4D becomes TQ==.
        if (slack < 1) {
            base64[2] = '=';
        }
        if (slack < 2) {
            base64[3] = '=';
        }

        return base64;
    }

    // Returns the contents of the file in a byte array.
    public static byte[] getBytesFromFile(File file) throws IOException {
        // Get the size of the file
        long length = file.length();

        // Arrays are int-indexed, so files over Integer.MAX_VALUE bytes are refused. A missing
        // file reports length 0, so the FileInputStream below is what throws
        // FileNotFoundException.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("File is too large!");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        InputStream is = new FileInputStream(file);

        try {
            // read may return fewer bytes than asked, so it repeats until the array is full or the
            // stream ends with -1.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }
        } finally {
            is.close();
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Fewer bytes than the reported length means the stream ended early, for example when
            // the file shrank while being read.
            throw new IOException("Could not completely read file " + file.getName());
        }

        return bytes;
    }

    /**
     * Appends each entry with \r\n and a space in front, in the platform default charset, to the
     * same user-home file that getLogfile reads. Any failure is printed to standard output and
     * swallowed, so a logging failure does not throw into printLog.
     */
    private static void writeFileLog(String msj) {
        try {
            String tempPath = System.getProperty("user.home");
            FileWriter fw = new FileWriter(tempPath + "/etugramlog2.txt", true);
            fw.write("\r\n " + msj);
            fw.close();
        } catch (Exception ex) {
            System.out.println("msj can't be saved to log file caused by  : " + ex.getMessage());

        }
    }

    /**
     * Any failure, including a log file that was never written, is wrapped in EtugramCardException
     * with CANT_READ_LOGFILE and the cause's message.
     */
    public static byte[] getLogfile() throws EtugramCardException {
        try {
            String tempPath = System.getProperty("user.home");
            File logfile = new File(tempPath + "/etugramlog2.txt");
            return getBytesFromFile(logfile);
        } catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CANT_READ_LOGFILE, "Log Dosyası Alınamadı! Sebep :" + ex.getMessage());
        }
    }

    /**
     * FileOutputStream truncates an existing file, so the bytes replace its contents. If opening
     * fails, bos stays null and the exception passes straight to the caller.
     */
    public static void writeBytesToFile(File theFile, byte[] bytes)
            throws IOException {
        BufferedOutputStream bos = null;

        try {
            FileOutputStream fos = new FileOutputStream(theFile);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        } finally {
            // An error from flush or close, the final write, reaches the caller.
            if (bos != null) {
                try {
                    //flush and close the BufferedOutputStream
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }
    }

    /**
     * Copies until read returns -1, in 16 KB chunks. The stream is left open for the caller to
     * close, as writePkcsFile does.
     */
    public static byte[] getByteArrayFromInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = in.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }

    /**
     * getResourceAsStream returns null when the DLL is not on the classpath; reading it then
     * throws NullPointerException, which checkPkcs11Wrapper catches. The target file is
     * overwritten.
     */
    public void writePkcsFile(File pkcsWrapFile) throws IOException {
        InputStream pkcsIn = getClass().getResourceAsStream("/tr/ebg/wrapper/pkcs11wrapper.dll");

        byte[] wrapperFile = getByteArrayFromInputStream(pkcsIn);
        pkcsIn.close();

        writeBytesToFile(pkcsWrapFile, wrapperFile);
    }

    /**
     * An existing SysWOW64 folder is taken to mean 64-bit Windows, so the DLL goes there,
     * otherwise into System32, and it is written only when absent. Returns true when the file
     * exists or was written. On an exception it logs, shows an error dialog, then offers a save
     * dialog preset to pkcs11wrapper.dll. It returns false even after a successful save, and an
     * IOException from that save propagates.
     */
    public Boolean checkPkcs11Wrapper(Component fromObj) throws IOException {

        Boolean isX86 = true;
        String filePath = "c:\\windows\\system32\\";
        String filePath64 = "c:\\windows\\SysWOW64\\";
        if (new File(filePath64).exists()) {
            isX86 = false;
        }
        try {
            if (isX86) {
                File pkcsWrapFile = new File(filePath + "pkcs11wrapper.dll");
                if (!pkcsWrapFile.exists()) {
                    writePkcsFile(pkcsWrapFile);
                }
            } else {
                File pkcsWrapFile = new File(filePath64 + "pkcs11wrapper.dll");
                if (!pkcsWrapFile.exists()) {
                    writePkcsFile(pkcsWrapFile);
                }
            }
            return true;
        } catch (Exception ex) {
            printLog(LogType.ERROR, "Occuring un expected error When saving pkcs11Wrapper to system :" + ex.getMessage());
            if (isX86) {
                showMessage(MessageType.ERROR, "Pkcs11Wrapper Dll'i  Y\u00c3\u00bcklenemedi.L\u00c3\u00bctfen C:\\Windows\\System32 klas\u00c3\u00b6r\u00c3\u00bcn\u00c3\u00bcn Alt\u00c4\u00b1na kopyalay\u00c4\u00b1n\u00c4\u00b1z", null);
            } else {
                showMessage(MessageType.ERROR, "Pkcs11Wrapper Dll'i  Y\u00c3\u00bcklenemedi.L\u00c3\u00bctfen C:\\Windows\\SysWOW64  klas\u00c3\u00b6r\u00c3\u00bcn\u00c3\u00bcn Alt\u00c4\u00b1na kopyalay\u00c4\u00b1n\u00c4\u00b1z", null);
            }
            JFileChooser fileCh = new JFileChooser();
            fileCh.setApproveButtonToolTipText("pkcs11wrapper.dll Dosyas\u00c4\u00b1n\u00c4\u00b1z Kaydediniz");
            fileCh.setApproveButtonText("Kaydet");
            File wrapFile = new File("pkcs11wrapper.dll");
            fileCh.setSelectedFile(wrapFile);
            int returnVal = fileCh.showSaveDialog(fromObj);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File saveFile = fileCh.getSelectedFile();
                writePkcsFile(saveFile);
                showMessage(MessageType.INFO, "Dosya Kay\u00c4\u00b1t Edildi.", null);
            } else {
                showMessage(MessageType.INFO, "\u00c4\u00b0\u00c5\u0178lem \u00c4\u00b0ptal Edildi.", null);
            }

            return false;
        }

    }

    /**
     * Joins the seven values with ';' plus a fixed final field, with a null argument becoming the
     * text null, and returns true. Any exception is wrapped in EtugramCardException with code 50.
     */
    public static boolean InsertLog(String UretimId, String TcKimlikNo, String Aciklama, String CertificateSN,
            String Hata, String islemiYapan, String Sonuc) throws EtugramCardException {

        try {
            String UretimLog = UretimId + ';' + TcKimlikNo + ';' + Aciklama + ';'
                    + CertificateSN + ';' + Hata + ';'
                    + islemiYapan + ';' + Sonuc + ';' + "19";

            return true;

        } catch (Exception ex) {
            throw new EtugramCardException(50, "Uretim Log can't be inserted caused by :"
                    + ex.getMessage());
        }

    }

    /**
     * Returns the value of the first attr= in dn, running to the next ',' or '/' or the end; a
     * null dn or a missing attribute gives null. With CN=Test User,SERIALNUMBER=123 it returns
     * Test User for CN and 123 for SERIALNUMBER. Unlike getCN, it does not handle quotes or trim
     * the value.
     */
    public static String getDnPart(String dn, String attr) {
        String name = null;
        if (dn != null) {
            int idx1 = dn.indexOf(attr + "=");

            if (idx1 != -1) {
                idx1 += attr.length() + 1;
                int idx2 = idx1;

                while ((idx2 < dn.length()) && (dn.charAt(idx2) != ','
                        && dn.charAt(idx2) != '/')) {
                    idx2 += 1;
                }

                name = dn.substring(idx1, idx2);
            }
        }

        return name;
    }

    public static byte[] stringToByte(String strValue) throws EtugramCardException {
        try {
            // UTF-8 support is required of every Java platform, so the catch is not expected to
            // run. null comes back only if EtugramCardException.handleException returns instead of
            // throwing.
            return strValue.getBytes("UTF-8");

        } catch (Exception ex) {
            EtugramCardException.handleException(ex, 8);
            return null;
        }
    }

    public static String byteToString(byte[] bValue) throws UnsupportedEncodingException, EtugramCardException {
        try {
            return new String(bValue, "UTF-8");
        } catch (Exception ex) {
            EtugramCardException.handleException(ex, 8);
            return null;

        }
    }

    public static String getTempPath() throws EtugramCardException {

        try {
            // A SecurityException from reading the property is wrapped with CANT_GET_TEMP_PATH.
            return System.getProperty("java.io.tmpdir");
        } catch (Exception ex) {
            throw new EtugramCardException(EtugramCardException.CANT_GET_TEMP_PATH, ex.getMessage());
        }

    }

    public static String byteToHex(byte b) {
        // Returns hex String representation of byte b
        int i = b & 0xFF;
        // Masking to 0..255 stops negative bytes from sign-extending. There is no zero padding, so
        // 0x0A gives a and 0xAB gives ab.
        return Integer.toHexString(i);

    }
    public static final String imagePath = "/tr/ebg/etugramcard/images/";

    /**
     * A null name gives null, and a name with no dot in its last segment gives an empty string.
     */
    public static String getExtensionFromName(String filename) {
        String afterLastSlash;
        int afterLastBackslash;
        int dotIndex;

        if (filename == null) {
            return null;
        }

        // the extension starts after the first dot of the last path segment
        afterLastSlash = filename.substring(filename.lastIndexOf('/') + 1);
        afterLastBackslash = afterLastSlash.lastIndexOf('\\') + 1;
        // Both separators count: for C:\dir\a.tar.gz the search starts after the last backslash
        // and returns tar.gz, while .bashrc gives bashrc.
        dotIndex = afterLastSlash.indexOf('.', afterLastBackslash);
        return (dotIndex == -1) ? "" : afterLastSlash.substring(dotIndex + 1);

    }

    /**
     * Current time in the default time zone. DatatypeFactory.newInstance runs on every call and
     * throws DatatypeConfigurationException when no implementation can be loaded.
     */
    public static XMLGregorianCalendar getXMLGregorianCalendarNow()
            throws DatatypeConfigurationException {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
        return datatypeFactory.newXMLGregorianCalendar(gregorianCalendar);
    }
      
      /**
       * Uses the first interface, in enumeration order, whose getHardwareAddress is non-null, as
       * uppercase hex pairs joined by '-'. %02X formats negative bytes as unsigned, so (byte)0xAB
       * gives AB. A zero-length address also ends the search, and with no address at all the
       * result is empty. Any exception, including a null enumeration, becomes
       * CANT_HANDLE_MACADDRESS.
       */
      public static String getMacAddress() throws EtugramCardException {
    	  try {
              StringBuilder sb = new StringBuilder();
              Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
              while(networks.hasMoreElements()) {
                  NetworkInterface inter = networks.nextElement();
                  byte[] mac = inter.getHardwareAddress();
                  if(mac != null) {
                      for(int i = 0;i<mac.length;i++) {
                          sb.append(String.format("%02X%s",mac[i],(i < mac.length -1)? "-" : ""));
                      }
                      break;
                  }
                  
              }
              printLog(LogType.INFO, "MacID :"+ sb.toString());
              return sb.toString();
          } catch (Exception ex) {
              throw new EtugramCardException(EtugramCardException.CANT_HANDLE_MACADDRESS,"Mac Adresi Alınamdı!");    
          }
	    }
      
}
