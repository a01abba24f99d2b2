package uhf.api;

/**
 * Stand-in for the UHF9 reader library's conversions between spaced hex and chars (a byte each).
 */
public class ShareData {

    /** Fills len chars from len space-separated hex bytes; false when one is missing or not hex. */
    public static boolean StringToChar(String hex, char[] out, int len) {
        String[] parts = hex.split(" ");
        if (parts.length < len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (!parts[i].matches("[0-9A-Fa-f]{1,2}")) {
                return false;
            }
            out[i] = (char) Integer.parseInt(parts[i], 16);
        }
        return true;
    }

    public static String CharToString(char[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
