/*
 * Test helpers drive an interceptor through a real Retrofit call without any network. A trailing
 * interceptor captures the request as it leaves and answers with a canned 200. [assertSigned] then
 * recomputes the MAC from that request's other headers and body. The test checks that the security
 * package's interceptor signs only annotated calls.
 */
package com.melvadex.security.interceptor

import com.melvadex.security.crypto.SmileIDCryptoManager
import com.melvadex.security.example.ExampleService
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Retrofit

/** Makes [call] through a client with [interceptor] and returns the request as it leaves. */
fun sent(interceptor: Interceptor, call: ExampleService.() -> Call<ResponseBody>): Request {
    var leaving: Request? = null
    // Added after the interceptor under test, this one sees the request as that interceptor passes
    // it on, and it replaces the network.
    val client = OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor { chain ->
        leaving = chain.request()
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
            .message("OK").body("".toResponseBody()).build()
    }.build()
    // Because the canned response comes first, this base URL is never contacted.
    Retrofit.Builder().baseUrl("http://localhost/").client(client).build()
        .create(ExampleService::class.java).call().execute()
    return leaving!!
}

/** Asserts that [request] carries the MAC of its headers, less that MAC, and body. */
fun assertSigned(request: Request) {
    // The MAC header is removed so the recomputation sees the headers as they were before signing.
    val original = request.headers.newBuilder().removeAll("SmileID-Request-Mac").build()
    assertEquals(
        SmileIDCryptoManager.shared.sign(original, request.body),
        request.header("SmileID-Request-Mac"),
    )
}

@RunWith(RobolectricTestRunner::class)
class SmileSecurityInterceptorTest {
    private val body = """{"b":1,"a":2}""".toRequestBody()

    @Test
    fun signsAnnotatedCallsOnly() {
        assertSigned(sent(SmileSecurityInterceptor) { security("1700000000", body) })
        // The plain() method has no annotation, so the request must pass through unsigned.
        assertNull(sent(SmileSecurityInterceptor) { plain("1700000000", body) }.header("SmileID-Request-Mac"))
    }
}
