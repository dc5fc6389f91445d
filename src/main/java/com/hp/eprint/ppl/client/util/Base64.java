/*
 * Encodes bytes to standard Base64 with '=' padding, returns the result as an ASCII byte array,
 * and puts a newline after every 72 input bytes. A phase counter tracks the position in each
 * 3-byte group, and the previous byte is carried forward to build the 6-bit indices into
 * encodeData.
 */
package com.hp.eprint.ppl.client.util;

public class Base64 {

    static String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Filled once by the static block from charSet, mapping each 6-bit value 0 to 63 to its ASCII
     * output byte.
     */
    static byte[] encodeData = new byte[64];

    static {
        for(int i=0;i<64;i++){
            encodeData[i] = (byte)charSet.charAt(i);
        }
    }

    public static byte[] encode(String str) {
        return encode(str.getBytes());
    }

    public static byte[] encode(byte[] bytes) {
        return encode(bytes, 0, bytes.length);
    }

    public static byte[] encode(byte[] bytes, int begin, int len) {

        byte ch0;
        byte ch1;
        byte ch2;
        byte[] buf;          // dst stream
        byte b;
        int end;            // marker just past last byte to go
        int dst = 0;        // next output byte in buf
        int phase;
        int inCount = 0;    //chars in this line

        // Four output bytes for each started group of three, plus one per 72 input bytes for the
        // newlines; for len 2 this gives 4.
        buf = new byte[((len + 2) / 3 * 4) + (len / 72)];
        end = begin + len;
        phase = 0;
        b = 0;

        while (begin < end) {
            ch0 = bytes[begin];
            phase++;
            switch (phase) {
                case 1:
                    // The masks after each shift drop the sign bits that Java's signed bytes carry
                    // into >>.
                    buf[dst++] = encodeData[(ch0 >> 2) & 0x3f];
                    break;
                case 2:
                    buf[dst++] = encodeData[((b << 4) & 0x30) + ((ch0 >> 4) & 0xf)];
                    break;
                case 3:
                    buf[dst++] = encodeData[((b << 2) & 0x3c) + ((ch0 >> 6) & 0x3)];
                    buf[dst++] = encodeData[ch0 & 0x3f];
                    phase = 0;
                    break;
            }
            inCount++;

            // inCount counts input bytes, so a newline follows every 96 output characters.
            if (inCount >= 72) {
                buf[dst++] = 0x0a;
                inCount = 0;
            }
            begin++;
            b = ch0;
        }

        // Deal with any bytes we didn't get to yet.
        switch (phase) {
            case 1:
                ch1 = b;
                buf[dst++] = encodeData[(ch1 << 4) & 0x30];
                buf[dst++] = '=';
                buf[dst++] = '=';
                break;

            case 2:
                ch2 = b;
                buf[dst++] = encodeData[(ch2 << 2) & 0x3c];
                buf[dst++] = '=';
                break;
        }
        return buf;
    }
}
