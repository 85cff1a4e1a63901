package com.melvadex.secure.interceptor

import com.melvadex.security.crypto.SmileIDCryptoManager
import com.melvadex.security.util.getCustomAnnotation
import okhttp3.Interceptor
import okhttp3.Response

/**
 * [SmileIDSecurityInterceptor] is responsible to intercept any request that needs to go through SmileID
 * verification of user processing. Requests opt in by being annotated with @SmileIDSecurity.
 *
 * [Request]s that are decorated with the SmileID Annotation, will be processed
 * by the [intercept] method, which will result into signing this request.
 *
 * This process is being implemented using the shared [SmileIDCryptoManager].
 *
 */
object SmileIDSecurityInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Get the original request and check if it has the SmileIDSecurity annotation
        val originalRequest = chain.request()
        // A missing annotation gives null, and the request is sent unsigned.
        val annotation =
            originalRequest.getCustomAnnotation(SmileIDSecurity::class.java)
        // If the annotation is not present, proceed with the original request
        return if (annotation == null) {
            chain.proceed(originalRequest)
        } else {
            // The MAC covers only the original headers and body, computed before its own header is
            // added, so any change made to them after signing invalidates it.
            val sign = SmileIDCryptoManager.shared.sign(originalRequest.headers, originalRequest.body)
            // header() replaces any SmileID-Request-Mac value already on the request.
            val newRequest = originalRequest.newBuilder()
                .header(
                    "SmileID-Request-Mac",
                    sign,
                )
                .build()

            chain.proceed(newRequest)
        }
    }

}
