/*
 * Produces base64 HMAC signatures, either over a list of files or over an HTTP request's smileid-
 * headers plus its body. Both paths follow the same chain: build a byte payload, form a salt
 * string from the payload length followed by the timestamp, derive a key from the salt's UTF-8
 * bytes, HMAC the payload with that key, and base64-encode the result without line breaks. The
 * class keeps no state between calls. Its constructor is private, so the only instance is the
 * lazily created shared property.
 */
package com.melvadex.security.crypto

import android.util.Base64
import com.melvadex.security.util.calculateFileContent
import com.melvadex.security.util.computeHmac
import com.melvadex.security.util.deriveKey
import com.melvadex.security.util.processSortedRequestBody
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Headers
import okhttp3.RequestBody
import timber.log.Timber

class SmileIDCryptoManager private constructor() {

    /**
     * The salt ties the payload size to the timestamp: 4096 bytes of file content with timestamp T
     * give the salt "4096T", so changing either value changes the derived key and therefore the
     * signature.
     */
    @Throws(SmileIDCryptoError::class)
    fun sign(timestamp: String, files: List<File>): String {
        Timber.d("Smile Secure Images: ${files.size}")

        // Combined content of all image files
        val combinedImageHashes = calculateFileContent(files)

        Timber.d("Smile Secure Payload length: ${combinedImageHashes.size}")

        // Generate salt and derive keys
        val salt = "${combinedImageHashes.size}$timestamp"

        Timber.d(
            "Smile Secure Salt: $salt (data size: ${combinedImageHashes
                .size}, timestamp: $timestamp)",
        )
        val saltBytes = salt.toByteArray(Charsets.UTF_8)
        val authKey = saltBytes.deriveKey()

        // Compute HMAC signature
        val signature = authKey.computeHmac(combinedImageHashes)

        // Return base64 encoded signature
        return Base64.encodeToString(signature, Base64.NO_WRAP)
    }

    /**
     * Signs HTTP headers and request body using HMAC.
     *
     * @param headers The HTTP headers to include in the signature
     * @param requestBody The HTTP request body (optional)
     * @return A base64-encoded HMAC signature
     */
    @Throws(SmileIDCryptoError::class)
    fun sign(headers: Headers, requestBody: RequestBody?): String {
        // Process headers: lowercase keys, filter smileid-* headers, sort by key
        val smileIdHeaders = headers.toMap()
            .mapKeys { it.key.lowercase() }
            .filter { it.key.startsWith("smileid-") }
            .toSortedMap()

        // Convert headers to JSON and encode to bytes
        val headersJson = buildJsonObject {
            // Keys were lowercased and sorted beforehand, so the JSON key order, and with it the
            // signed bytes, is deterministic. If two header names differ only in case, mapKeys
            // keeps the value of the later one.
            for ((key, value) in smileIdHeaders) {
                // Only String values are written, so entries with any other value type are left
                // out of the signed JSON.
                if (value is String) {
                    put(key, JsonPrimitive(value))
                }
            }
        }.let { json ->
            json.toString().toByteArray(Charsets.UTF_8)
        }

        Timber.d("Smile Secure Header length: ${headersJson.size}")

        // Process body data
        val bodyData = processSortedRequestBody(requestBody)

        Timber.d("Smile Secure Payload length: ${bodyData.size}")

        // Concatenate headers and body data
        val dataToSign = headersJson + bodyData

        Timber.d("Smile Secure Total data length: ${dataToSign.size}")

        // Generate salt using timestamp from headers
        val timestamp = smileIdHeaders["smileid-request-timestamp"]
        // The size counts the headers JSON and the body together. If the smileid-request-timestamp
        // header is absent, the string template writes the text null into the salt.
        val salt = "${dataToSign.size}$timestamp"

        Timber.d(
            "Smile Secure Salt: $salt (data size: ${dataToSign
                .size}, timestamp: $timestamp)",
        )

        // Derive keys from salt
        val saltBytes = salt.toByteArray(Charsets.UTF_8)
        val authKey = saltBytes.deriveKey()

        // Compute HMAC signature
        val signature = authKey.computeHmac(dataToSign)

        // Return base64 encoded signature
        return Base64.encodeToString(signature, Base64.NO_WRAP)
    }

    companion object {
        /**
         * lazy uses synchronized initialization by default, so only one instance is created even
         * when several threads read it for the first time at once.
         */
        @JvmStatic
        val shared: SmileIDCryptoManager by lazy { SmileIDCryptoManager() }
    }
}
