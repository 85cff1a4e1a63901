/*
 * Pins SmileIDCryptoManager's signing rules against an independent javax.crypto computation.
 * Header signing covers only the SmileID headers, matched case-insensitively, with lower-cased
 * names and sorted keys, followed by the key-sorted JSON body. File signing must depend on both
 * the timestamp and the file contents, and an unreadable file must raise EncodingError.
 */
package com.melvadex.security.crypto

import com.melvadex.security.BuildConfig
import java.io.File
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Headers.Companion.headersOf
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmileIDCryptoManagerTest {
    private val manager = SmileIDCryptoManager.shared
    private val headers = headersOf("SmileID-Request-Timestamp", "1700000000", "SmileID-Partner-ID", "42")
    /**
     * This is the expected canonical form: names are lower-cased, keys are sorted, and the JSON is
     * compact.
     */
    private val headersJson = """{"smileid-partner-id":"42","smileid-request-timestamp":"1700000000"}"""

    /** The rule worked out with javax.crypto alone. */
    private fun expected(data: String): String {
        // The salt is the byte length of the signed data in decimal followed by the timestamp, so
        // 100 bytes of data give "1001700000000".
        val salt = "${data.toByteArray().size}1700000000".toByteArray()
        val spec = PBEKeySpec(BuildConfig.DEFAULT_SDK_SECRET.toCharArray(), salt, 10_000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return Base64.getEncoder().encodeToString(mac.doFinal(data.toByteArray()))
    }

    @Test
    fun signsSortedSmileIdHeadersAndSortedJsonBody() {
        val sorted = """{"a":{"c":[{"e":1,"f":2}],"d":3},"b":"x"}"""
        val mac = expected(headersJson + sorted)
        // The nested body is deliberately unsorted at every depth, yet it must give the MAC of its
        // sorted form, while the array keeps its order.
        assertEquals(mac, manager.sign(headers, """{"b":"x","a":{"d":3,"c":[{"f":2,"e":1}]}}""".toRequestBody()))
        val otherHeaders = headersOf(
            "Content-Type", "application/json",
            "smileid-partner-id", "42",
            "SMILEID-REQUEST-TIMESTAMP", "1700000000",
        )
        // Content-Type is left out, and the differently cased SmileID header names still match.
        assertEquals(mac, manager.sign(otherHeaders, sorted.toRequestBody()))
        val changedHeaders = headers.newBuilder().set("SmileID-Partner-ID", "43").build()
        assertNotEquals(mac, manager.sign(changedHeaders, sorted.toRequestBody()))
        assertNotEquals(mac, manager.sign(headers, sorted.replace("x", "y").toRequestBody()))
        // A null body signs the header JSON alone, with the salt length counted over that JSON
        // only.
        assertEquals(expected(headersJson), manager.sign(headers, null))
    }

    @Test
    fun signsFileHashesWithTimestamp() {
        val first = File.createTempFile("first", ".jpg").apply { writeText("one"); deleteOnExit() }
        val second = File.createTempFile("second", ".jpg").apply { writeText("two"); deleteOnExit() }
        val mac = manager.sign("1700000000", listOf(first, second))
        assertNotEquals(mac, manager.sign("1700000001", listOf(first, second)))
        second.writeText("three")
        assertNotEquals(mac, manager.sign("1700000000", listOf(first, second)))
        assertThrows(SmileIDCryptoError.EncodingError::class.java) {
            // A missing file fails when it is read, which surfaces as EncodingError.
            manager.sign("1700000000", listOf(first, File("missing.jpg")))
        }
    }
}
