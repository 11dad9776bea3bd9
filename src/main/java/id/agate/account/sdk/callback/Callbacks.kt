/*
 * One-method callbacks through which the SDK hands a result, or the AccountException that stopped
 * it, back to its caller.
 */
package id.agate.account.sdk.callback

import id.agate.account.sdk.AccountException
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.model.ServerStatus
import id.agate.account.sdk.model.UserInfo
import net.openid.appauth.AuthState

/**
 * In the SDK's own calls one of the two arguments is null: a state with no exception, or null with
 * the exception.
 */
fun interface AuthStateCallback {
    fun invoke(state: AuthState?, exception: AccountException?)
}

/**
 * Here a result and an exception can come together: a repeated login is expected to give
 * Authorized along with ALREADY_AUTHORIZED.
 */
fun interface AuthStateEnumCallback {
    fun invoke(state: AuthStateEnum?, exception: AccountException?)
}

fun interface AccessTokenCallback {
    fun invoke(accessToken: String?, exception: AccountException?)
}

fun interface IdTokenCallback {
    fun invoke(idToken: String?, exception: AccountException?)
}

fun interface StringCallback {
    fun invoke(value: String?, exception: AccountException?)
}

/**
 * On success the UserInfo arrives after the userInfoFetchedEvent listeners have heard it.
 */
fun interface UserInfoCallback {
    fun invoke(userInfo: UserInfo?, exception: AccountException?)
}

fun interface ServerStatusCallback {
    fun invoke(serverStatus: ServerStatus?, exception: AccountException?)
}

/**
 * A null exception means success; the tests expect a second dispose to hand back IS_DISPOSED.
 */
fun interface ExceptionCallback {
    fun invoke(exception: AccountException?)
}
