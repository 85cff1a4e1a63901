/*
 * Signs requests with helpers that read an annotation off the Retrofit method behind an OkHttp
 * request, hash files, derive a key and compute an HMAC. The body is canonicalized by sorting JSON
 * object keys, so equal JSON content gives equal bytes. The key comes from [deriveKey] called on a
 * salt, and it then becomes the receiver of [computeHmac]. I/O and JCA failures surface only as
 * [SmileIDCryptoError] cases.
 */
package com.melvadex.security.util

import com.melvadex.security.BuildConfig
import com.melvadex.security.crypto.SmileIDCryptoError
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import retrofit2.Invocation

/**
 * The annotation of [annotationClass] on the Retrofit service method that made this request, or
 * null when the request carries no [Invocation] or the method lacks it.
 */
fun <T : Annotation> Request.getCustomAnnotation(annotationClass: Class<T>): T? =
    tag(Invocation::class.java)?.method()?.getAnnotation(annotationClass)

/**
 * The SHA-256 digest of each file's bytes, concatenated in list order.
 */
@Throws(SmileIDCryptoError::class)
fun calculateFileContent(files: List<File>): ByteArray = try {
    // One digest instance serves every file, since digest() resets it after each call. An empty
    // list gives an empty array.
    val digest = MessageDigest.getInstance("SHA-256")
    // Each file adds 32 bytes, so two files give 64, and reordering the list changes the result.
    files.fold(ByteArray(0)) { hashes, file -> hashes + digest.digest(file.readBytes()) }
} catch (e: IOException) {
    // A file that can't be read, such as a missing one, ends here.
    throw SmileIDCryptoError.EncodingError
}

/**
 * The auth key: PBKDF2WithHmacSHA256 over [BuildConfig.DEFAULT_SDK_SECRET] with this salt.
 */
@Throws(SmileIDCryptoError::class)
fun ByteArray.deriveKey(): ByteArray = try {
    // Using 10,000 iterations and a 256-bit length yields a 32-byte key; the receiver is the salt.
    val spec = PBEKeySpec(BuildConfig.DEFAULT_SDK_SECRET.toCharArray(), this, 10_000, 256)
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
} catch (e: GeneralSecurityException) {
    throw SmileIDCryptoError.DeriveKeyError
}

/**
 * HmacSHA256 of [data], keyed with this key.
 */
@Throws(SmileIDCryptoError::class)
fun ByteArray.computeHmac(data: ByteArray): ByteArray = try {
    // The result is always 32 bytes, whatever the length of [data].
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(this@computeHmac, "HmacSHA256"))
        doFinal(data)
    }
} catch (e: GeneralSecurityException) {
    throw SmileIDCryptoError.EncodingError
}

/**
 * The body's bytes; a JSON body is re-encoded compactly with the keys of every object sorted.
 */
@Throws(SmileIDCryptoError::class)
fun processSortedRequestBody(requestBody: RequestBody?): ByteArray {
    if (requestBody == null) return ByteArray(0)
    val bytes = try {
        Buffer().also { requestBody.writeTo(it) }.readByteArray()
    } catch (e: IOException) {
        throw SmileIDCryptoError.EncodingError
    }
    val json = try {
        Json.parseToJsonElement(bytes.decodeToString())
    } catch (e: SerializationException) {
        // A body that doesn't parse as JSON, such as form data or plain text, is signed byte for
        // byte as sent.
        return bytes
    }
    // The output is compact with no spaces, so {"b":1,"a":2} becomes {"a":2,"b":1}.
    return json.sorted().toString().toByteArray(Charsets.UTF_8)
}

/**
 * Object keys are sorted in natural String order at every depth, arrays keep their element order
 * while their contents are sorted, and primitives pass through unchanged.
 */
private fun JsonElement.sorted(): JsonElement = when (this) {
    is JsonObject -> JsonObject(toSortedMap().mapValues { it.value.sorted() })
    is JsonArray -> JsonArray(map { it.sorted() })
    else -> this
}
