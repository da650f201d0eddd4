package com.brasatec.shequ;

/**
 * Holds only the key that WebViewManage reads.
 */
public final class XorBase64Decoder {
    public static final byte[] secretKey = new byte[0];

    private XorBase64Decoder() {
    }
}
