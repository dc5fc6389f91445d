/*
 * Stand-in for the outside NFC library's parse result: the bytes of the tag's first NDEF message.
 */
package com.hp.ttstarlib.nfc;

public class NfcResult {

    private final byte[] msgBytes;

    public NfcResult(byte[] msgBytes) {
        this.msgBytes = msgBytes;
    }

    public byte[] getMsgBytes() {
        return msgBytes;
    }
}
