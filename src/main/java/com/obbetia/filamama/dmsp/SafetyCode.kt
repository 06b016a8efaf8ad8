package com.obbetia.filamama.dmsp

import java.math.BigInteger

/**
 * Crockford base32: 0-9 then A-Z without the ambiguous I, L, O and U.
 */
private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
/**
 * A multiple of 8 and 5, so it splits evenly: 20 hex digits in, sixteen five-bit characters out.
 */
private const val BITS = 80
private const val GROUP = 4
val FINGERPRINT = Regex("^[0-9a-f]{64}$")

/**
 * The human-comparable form of a key fingerprint: the first 80 bits,
 * rendered as sixteen Crockford base32 characters in groups of four.
 */
fun safetyCode(fingerprint: String): String {
    require(FINGERPRINT.matches(fingerprint)) { "A key fingerprint is 64 lowercase hex digits" }
    // The top 80 bits are the first 20 hex digits read as a number; characters
    // are filled from the rightmost, each taking the lowest five bits left.
    var rest = BigInteger(fingerprint.substring(0, BITS / Byte.SIZE_BITS * 2), 16)
    val chars = CharArray(BITS / 5)
    for (index in chars.indices.reversed()) {
        chars[index] = ALPHABET[rest.and(BigInteger.valueOf(31)).toInt()]
        rest = rest.shiftRight(5)
    }
    // Four groups joined by hyphens, nineteen characters in all.
    return String(chars).chunked(GROUP).joinToString("-")
}
