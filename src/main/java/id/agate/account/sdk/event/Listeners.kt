/*
 * Listeners of the SDK's events: the first five take what the client's parts raise, the last three
 * are what an app sets on AgateAccountApi to hear state changes as AuthStateEnum values.
 */
package id.agate.account.sdk.event

import id.agate.account.sdk.AccountException
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.model.UserInfo
import net.openid.appauth.AuthState

fun interface ErrorListener {
    fun onError(exception: AccountException)
}

fun interface AuthClearedListener {
    fun onAuthCleared(state: AuthState)
}

fun interface AuthRefreshedListener {
    fun onAuthRefreshed(state: AuthState)
}

fun interface AuthStateChangedListener {
    fun onAuthStateChanged(state: AuthState)
}

fun interface UserInfoFetchedListener {
    fun onUserInfoFetched(userInfo: UserInfo)
}

fun interface AuthClearedEnumListener {
    fun onAuthClearedEnum(state: AuthStateEnum)
}

fun interface AuthRefreshedEnumListener {
    fun onAuthRefreshedEnum(state: AuthStateEnum)
}

fun interface AuthStateEnumChangedListener {
    fun onAuthStateEnumChanged(state: AuthStateEnum)
}
