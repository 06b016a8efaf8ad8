/*
 * Checks the pairing helpers. It covers reading the QR payload, turning a typed server address
 * into an https origin, the safety code shown for a key fingerprint, and how a server identity
 * reorders and trims its remembered origins.
 */
package com.obbetia.filamama.dmsp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PairingTest {
    /**
     * 20 + 2 × 22 = 64 lower-case hex characters, the length of a SHA-256 written in hex.
     */
    private val fingerprint = "00112233445566778899" + "ab".repeat(22)

    private fun payload(v: Int = 1, origin: String = "https://203.0.113.10:8443", fingerprint: String = this.fingerprint) =
        """{"v":$v,"origins":["$origin"],"code":"123456","fingerprint":"$fingerprint"}"""

    @Test
    fun parsePayloadTakesOnlyAVersionOneHttpsCode() {
        assertEquals(
            PairingPayload(1, listOf("https://203.0.113.10:8443"), "123456", fingerprint),
            Pairing.parsePayload(payload()),
        )
        // Each case fails one rule: version 2, a plain http origin, an upper-case fingerprint, or
        // text that is not JSON. The case itself is the assertion message, so a failure names it.
        for (bad in listOf(
            payload(v = 2),
            payload(origin = "http://203.0.113.10:8443"),
            payload(fingerprint = fingerprint.uppercase()),
            "not json",
        )) assertThrows(bad, IllegalArgumentException::class.java) { Pairing.parsePayload(bad) }
    }

    @Test
    fun normalizeOriginGivesAnHttpsOrigin() {
        // Surrounding spaces and a trailing slash or path are dropped. With no port given, 5400 is
        // added.
        assertEquals("https://photos.example:5400", Pairing.normalizeOrigin(" photos.example/ "))
        assertEquals("https://photos.example:8443", Pairing.normalizeOrigin("https://photos.example:8443/web"))
        // A bare IPv6 address gets brackets and the default port; a bracketed one keeps its own
        // port.
        assertEquals("https://[fe80::1]:5400", Pairing.normalizeOrigin("fe80::1"))
        assertEquals("https://[::1]:8443", Pairing.normalizeOrigin("[::1]:8443"))
        assertThrows(IllegalArgumentException::class.java) { Pairing.normalizeOrigin("http://photos.example") }
        assertThrows(IllegalArgumentException::class.java) { Pairing.normalizeOrigin("  ") }
    }

    @Test
    fun safetyCodeShowsTheFirst80BitsInCrockfordBase32() {
        // 80 bits are the first 20 hex characters. At 5 bits per Crockford character that makes 16
        // characters, shown as four groups of four.
        assertEquals("008J-4CT4-ANK7-F24S", safetyCode(fingerprint))
        assertThrows(IllegalArgumentException::class.java) { safetyCode(fingerprint.uppercase()) }
    }

    @Test
    fun rememberingPutsTheAnsweredOriginFirstAndKeepsThreeAddresses() {
        val identity = ServerIdentity(
            listOf("https://[fd00::1]:5400", "https://photos.example:5400", "https://[fd00::2]:5400", "https://[fd00::3]:5400"),
            fingerprint,
        )
        assertEquals(
            listOf("https://[fd00::9]:5400", "https://[fd00::1]:5400", "https://photos.example:5400", "https://[fd00::2]:5400"),
            identity.remembering("https://[fd00::9]:5400").origins,
        )
        // An origin already known moves to the front without being duplicated, and the other three
        // keep their order.
        assertEquals(
            listOf("https://photos.example:5400", "https://[fd00::1]:5400", "https://[fd00::2]:5400", "https://[fd00::3]:5400"),
            identity.remembering("https://photos.example:5400").origins,
        )
    }
}
