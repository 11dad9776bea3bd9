/*
 * Talks to the account server's token endpoint through AppAuth's AuthorizationService: the code
 * exchange after a sign-in, the refresh-token grant and fresh tokens on demand. Each answer is
 * written back through the AuthStateManager.
 */
package id.agate.account.sdk

import android.content.Context
import id.agate.account.sdk.callback.AuthStateCallback
import id.agate.account.sdk.event.AuthRefreshedListener
import id.agate.account.sdk.event.BaseEvent
import id.agate.account.sdk.event.ErrorListener
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenRequest

class TokenService(
    context: Context,
    val authConfig: AuthConfig,
    private val authStateManager: AuthStateManager
) {

    private val authorizationService = AuthorizationService(context)

    val errorEvent: BaseEvent<ErrorListener> = BaseEvent()
    val tokenRefreshedEvent: BaseEvent<AuthRefreshedListener> = BaseEvent()

    /**
     * The refresh-token grant; on success tokenRefreshedEvent fires before the callback.
     */
    fun refreshTokens(callback: AuthStateCallback? = null) {
        val request = try {
            authStateManager.current.createTokenRefreshRequest()
        } catch (ex: IllegalStateException) {
            // no refresh token
            fail(AccountException.fromInternalException(ex), callback)
            return
        }
        performTokenRequest(request, callback) { state ->
            tokenRefreshedEvent.forEach { it.onAuthRefreshed(state) }
        }
    }

    /**
     * Exchanges the code of an authorization response for tokens.
     */
    fun exchangeAuthorizationCode(response: AuthorizationResponse, callback: AuthStateCallback) {
        performTokenRequest(response.createTokenExchangeRequest(), callback) {}
    }

    /**
     * Calls back with the current state once its tokens are fresh, refreshing them first when
     * they need it.
     */
    fun performActionWithFreshTokens(callback: AuthStateCallback) {
        val state = authStateManager.current
        state.performActionWithFreshTokens(authorizationService) { _, _, ex ->
            authStateManager.replaceState(state)
            if (ex == null) {
                callback.invoke(state, null)
            } else {
                fail(AccountException.fromInternalException(ex), callback)
            }
        }
    }

    private fun performTokenRequest(request: TokenRequest, callback: AuthStateCallback?, onSuccess: (AuthState) -> Unit) {
        authorizationService.performTokenRequest(request) { response, ex ->
            val state = authStateManager.current
            state.update(response, ex)
            authStateManager.replaceState(state)
            if (response != null) {
                onSuccess(state)
                callback?.invoke(state, null)
            } else {
                fail(AccountException.fromInternalException(ex!!), callback)
            }
        }
    }

    private fun fail(exception: AccountException, callback: AuthStateCallback?) {
        errorEvent.forEach { it.onError(exception) }
        callback?.invoke(null, exception)
    }

    fun dispose() {
        authorizationService.dispose()
    }
}
