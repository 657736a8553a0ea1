/*
 * Maps lowercase format keys to ZXing barcode formats, using a fixed table built once when the
 * class loads. Some keys share a format, such as the two keys that both map to ITF.
 */
package com.melvetra.pushcard.utils;

import com.google.zxing.BarcodeFormat;

public class BarcodeFormats {
    private static final android.support.v4.util.ArrayMap<String, BarcodeFormat> formats;
    static
    {
        formats = new android.support.v4.util.ArrayMap<>(12);
        formats.put("upc", BarcodeFormat.UPC_E);
        formats.put("code39", BarcodeFormat.CODE_39);
        formats.put("code43", BarcodeFormat.CODE_39);
        formats.put("ean13", BarcodeFormat.EAN_13);
        formats.put("ean8", BarcodeFormat.EAN_8);
        formats.put("code93", BarcodeFormat.CODE_93);
        formats.put("code128", BarcodeFormat.CODE_128);
        formats.put("pdf417", BarcodeFormat.PDF_417);
        formats.put("qrcode", BarcodeFormat.QR_CODE);
        formats.put("aztec", BarcodeFormat.AZTEC);
        formats.put("itf", BarcodeFormat.ITF);
        formats.put("itf14", BarcodeFormat.ITF);
    }

    public static BarcodeFormat getFormat(String key)
    {
        // Lookup is exact and case-sensitive, so a key that is absent or differently cased returns
        // null.
        return formats.get(key);
    }

}
