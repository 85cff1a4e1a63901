/*
 * Signs OkHttp requests marked with SmileIDSecurity by adding a SmileID-Request-Mac header
 * computed from their headers and body, while unmarked requests proceed unchanged.
 */
package com.melvadex.security.interceptor

import com.melvadex.security.crypto.SmileIDCryptoManager
import com.melvadex.security.util.getCustomAnnotation
import okhttp3.Interceptor
import okhttp3.Response

object SmileSecurityInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val annotation = request.getCustomAnnotation(SmileIDSecurity::class.java)
        if (annotation == null) return chain.proceed(request)
        // The MAC is computed over the headers before the MAC header itself is added.
        val mac = SmileIDCryptoManager.shared.sign(request.headers, request.body)
        val modifiedRequest =
            request.newBuilder().header("SmileID-Request-Mac", mac)
                .build()
        return chain.proceed(modifiedRequest)
    }
}
