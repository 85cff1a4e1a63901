/*
 * Sealed, serializable exception hierarchy with two singleton cases, declared as thrown by the
 * SmileIDCryptoManager signing methods.
 */
package com.melvadex.security.crypto

import kotlinx.serialization.Serializable

@Serializable
sealed class SmileIDCryptoError : Exception() {
    @Serializable
    data object DeriveKeyError : SmileIDCryptoError()

    @Serializable
    data object EncodingError : SmileIDCryptoError()
}
