package cysaren;

import java.io.UnsupportedEncodingException;

/**
 * Form encoding (application/x-www-form-urlencoded) of the UTF-8 bytes of a string, as the
 * payment gateway form of CardTopUpPage (inputCharset 1 = UTF-8) needs it.
 */
final class UrlEncoder {
    private static final String HEX = "0123456789ABCDEF";

    static String encode(String s) {
        byte[] data;
        try {
            data = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0x0F));
            }
        }
        return sb.toString();
    }
}
