package com.melvadex.security.interceptor

/**
 * Use this annotation on top of requests to Smile Identity APIs that are REQUIRED to carry a
 * request payload signature header. [com.melvadex.security.interceptor.SmileSecurityInterceptor]
 * uses this to determine whether it should generate a signature for the payload of given request.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class SmileIDSecurity
