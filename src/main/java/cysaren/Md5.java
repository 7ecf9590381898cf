/*
 * Computes MD5 over a string's UTF-8 bytes and returns it as uppercase hex. The input is padded to
 * whole 64-byte blocks. Each block is read as sixteen little-endian words, mixed through 64 steps
 * using K and SHIFT, and added into four running words. Those words are then printed byte by byte.
 */
package cysaren;

import java.io.UnsupportedEncodingException;

/**
 * MD5 (RFC 1321) of the UTF-8 bytes of a string, as 32 uppercase hex digits: the signMsg of the
 * payment gateway form in CardTopUpPage. CLDC has no MessageDigest, so it is computed here.
 */
final class Md5 {
    /**
     * Rotation amounts, four per round; the step index picks one through (i >> 4) * 4 + (i & 3).
     */
    private static final int[] SHIFT = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
    };

    /** floor(abs(sin(i + 1)) * 2^32) */
    private static final int[] K = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
        0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
        0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
        0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
        0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
        0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
        0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
        0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
        0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    private static final String HEX = "0123456789ABCDEF";

    static String hash(String s) {
        byte[] data;
        try {
            data = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding if UTF-8 is unavailable.
            data = s.getBytes();
        }
        // Padding: 0x80, zeros up to 56 mod 64, then the bit length as 64-bit little-endian.
        int padded = ((data.length + 8) / 64 + 1) * 64;
        // Worked sizes: 3 bytes give (11 / 64 + 1) * 64 = 64; 55 bytes still fit in 64 (55 + 1 +
        // 8); 56 bytes need 128.
        byte[] msg = new byte[padded];
        System.arraycopy(data, 0, msg, 0, data.length);
        msg[data.length] = (byte) 0x80;
        long bits = (long) data.length * 8;
        for (int i = 0; i < 8; i++) {
            msg[padded - 8 + i] = (byte) (bits >>> (8 * i));
        }

        // The standard MD5 starting state, updated after each block.
        int h0 = 0x67452301, h1 = 0xefcdab89, h2 = 0x98badcfe, h3 = 0x10325476;
        int[] m = new int[16];
        for (int off = 0; off < padded; off += 64) {
            for (int j = 0; j < 16; j++) {
                int p = off + j * 4;
                // Bytes are packed little-endian, the lowest address in the low byte.
                m[j] = (msg[p] & 0xFF) | ((msg[p + 1] & 0xFF) << 8)
                        | ((msg[p + 2] & 0xFF) << 16) | ((msg[p + 3] & 0xFF) << 24);
            }
            int a = h0, b = h1, c = h2, d = h3;
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    // Each round reads the message words in its own order; for example, i = 17
                    // gives g = (85 + 1) & 15 = 6.
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int t = d;
                d = c;
                c = b;
                int x = a + f + K[i] + m[g];
                // For i = 17, the index is 1 * 4 + 1 = 5, which selects 9.
                int r = SHIFT[(i >> 4) * 4 + (i & 3)];
                b = b + ((x << r) | (x >>> (32 - r)));
                a = t;
            }
            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
        }

        int[] h = {h0, h1, h2, h3};
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Each word is printed low byte first, each byte high nibble first, giving 32
                // digits.
                int v = (h[i] >>> (8 * j)) & 0xFF;
                sb.append(HEX.charAt(v >> 4)).append(HEX.charAt(v & 0x0F));
            }
        }
        return sb.toString();
    }
}
