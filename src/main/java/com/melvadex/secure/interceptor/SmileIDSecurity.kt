package com.melvadex.secure.interceptor

/**
 * This annotation is used to apply the SmileIDSecurityInterceptor
 * on specific requests that require SmileID device and user verification.
 */

@Retention(AnnotationRetention.RUNTIME)
annotation class SmileIDSecurity
