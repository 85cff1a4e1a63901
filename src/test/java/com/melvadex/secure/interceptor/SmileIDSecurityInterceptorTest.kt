/*
 * Checks that this package's interceptor signs a call only when it carries this package's
 * SmileIDSecurity annotation, and ignores the same-named annotation from the security package.
 */
package com.melvadex.secure.interceptor

import com.melvadex.security.interceptor.assertSigned
import com.melvadex.security.interceptor.sent
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmileIDSecurityInterceptorTest {
    private val body = """{"b":1,"a":2}""".toRequestBody()

    @Test
    fun signsCallsWithItsOwnAnnotationOnly() {
        assertSigned(sent(SmileIDSecurityInterceptor) { secure("1700000000", body) })
        // The security() method carries the other package's annotation, so no MAC header may
        // appear.
        assertNull(sent(SmileIDSecurityInterceptor) { security("1700000000", body) }.header("SmileID-Request-Mac"))
    }
}
