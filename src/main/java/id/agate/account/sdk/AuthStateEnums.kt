/*
 * Reads an AppAuth AuthState as the AuthStateEnum that the SDK reports.
 */
@file:JvmName("AuthStateEnums")

package id.agate.account.sdk

import id.agate.account.sdk.model.AuthStateEnum
import net.openid.appauth.AuthState

val AuthState.authStateEnum: AuthStateEnum
    get() = when {
        !isAuthorized -> AuthStateEnum.Unauthorized
        needsTokenRefresh && refreshToken != null -> AuthStateEnum.AuthorizedNeedsRefresh
        needsTokenRefresh -> AuthStateEnum.AuthorizedExpired
        else -> AuthStateEnum.Authorized
    }
