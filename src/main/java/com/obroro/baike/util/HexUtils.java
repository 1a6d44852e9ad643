package com.obroro.baike.util;

/**
 * Bytes to hex text and back, for the lock's Bluetooth frames: the same conversion as the Bluetooth
 * library's {@link quasato.yuxi.com.bluelab.utils.quote.HexUtils}.
 */
public class HexUtils extends quasato.yuxi.com.bluelab.utils.quote.HexUtils {
}
