/*
 * Acts as the calling app to show both interceptors and the file helpers together. A throwaway
 * local HTTP server prints each request's path, timestamp, MAC header and body. The same JSON body
 * is posted three times, once to a method for each annotation and once to a method with neither.
 * The file paths from the remaining arguments are then signed and round-tripped through
 * FileListSerializer.
 */
package com.melvadex.security.example

import com.melvadex.secure.interceptor.SmileIDSecurityInterceptor
import com.melvadex.secure.util.FileListSerializer
import com.melvadex.security.crypto.SmileIDCryptoError
import com.melvadex.security.crypto.SmileIDCryptoManager
import com.melvadex.security.interceptor.SmileIDSecurity
import com.melvadex.security.interceptor.SmileSecurityInterceptor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Used both as the Retrofit header name and as the key the server reads, so the two always agree.
 */
const val TIMESTAMP = "SmileID-Request-Timestamp"

/** The calling app's service: one method for each package's annotation, and one with neither. */
interface ExampleService {
    @SmileIDSecurity
    @POST("security")
    fun security(@Header(TIMESTAMP) timestamp: String, @Body body: RequestBody): Call<ResponseBody>

    /**
     * This annotation is fully qualified because it shares its simple name with the imported one.
     */
    @com.melvadex.secure.interceptor.SmileIDSecurity
    @POST("secure")
    fun secure(@Header(TIMESTAMP) timestamp: String, @Body body: RequestBody): Call<ResponseBody>

    /**
     * With no annotation, neither interceptor should add a MAC here.
     */
    @POST("plain")
    fun plain(@Header(TIMESTAMP) timestamp: String, @Body body: RequestBody): Call<ResponseBody>
}

/**
 * Plays the calling app's part: sends the JSON body [args]`[0]` through both interceptors to a
 * local server that prints what it gets, then signs and serializes the files named by the rest.
 */
fun main(args: Array<String>) {
    // Binding port 0 lets the OS choose a free port, which is read back when the base URL is
    // built.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val headers = exchange.requestHeaders
        println(
            "${exchange.requestURI.path} timestamp=${headers.getFirst(TIMESTAMP)}" +
                " mac=${headers.getFirst("SmileID-Request-Mac") ?: "none"}" +
                " body=${exchange.requestBody.readBytes().decodeToString()}",
        )
        // A length of -1 sends a response with no body.
        exchange.sendResponseHeaders(200, -1)
        exchange.close()
    }
    server.start()
    try {
        // Both interceptors sit in one chain, and each acts only on its own annotation, so each
        // request is signed at most once.
        val client = OkHttpClient.Builder()
            .addInterceptor(SmileSecurityInterceptor)
            .addInterceptor(SmileIDSecurityInterceptor)
            .build()
        val service = Retrofit.Builder().baseUrl("http://127.0.0.1:${server.address.port}/")
            .client(client).build().create(ExampleService::class.java)
        // Unix seconds, the same form as "1700000000" in the tests.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        println("timestamp: $timestamp")
        for (method in listOf(service::security, service::secure, service::plain)) {
            // args[0] must be present. Closing the body releases the connection before the next
            // call.
            method(timestamp, args[0].toRequestBody("application/json".toMediaType())).execute().body()?.close()
        }
        val files = args.drop(1).map(::File)
        // A missing or unreadable file prints the error instead of ending the run.
        val signature = try {
            SmileIDCryptoManager.shared.sign(timestamp, files)
        } catch (e: SmileIDCryptoError) {
            e.toString()
        }
        println("files signature: $signature")
        val json = Json.encodeToString(FileListSerializer, files)
        println("files json: $json")
        // Relative paths print here in their absolute form.
        println("files back: ${Json.decodeFromString(FileListSerializer, json).joinToString()}")
    } finally {
        // Delay 0 stops the server at once, even when a call fails.
        server.stop(0)
    }
}
