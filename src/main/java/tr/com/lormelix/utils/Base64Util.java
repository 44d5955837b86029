package tr.com.lormelix.utils;

/**
 * Base64 without line wrapping, through the project's own encoder in BaseUtil.
 */
public class Base64Util {

    public static String encode(byte[] raw) {
        // No null check here; a null array gets whatever BaseUtil does.
        return BaseUtil.encode(raw, 0);
    }
}
