/*
 * One sign-in at a time in the browser: builds AppAuth's authorization request (AppAuth adds
 * state, nonce and PKCE), gives the browser intent for it, and completes with the redirect that
 * comes back, exchanging its code for tokens.
 */
package id.agate.account.sdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import id.agate.account.sdk.callback.AuthStateCallback
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.ResponseTypeValues

class AuthProcess(
    override val context: Context,
    val authConfig: AuthConfig,
    val authStateManager: AuthStateManager,
    val tokenService: TokenService
) : BrowserProcess {

    /**
     * The request of the sign-in that is running, a new one for each sign-in.
     */
    private var request: AuthorizationRequest? = null

    override fun createBrowserIntent(): Intent {
        val authorizationRequest = AuthorizationRequest.Builder(
            authConfig.providerConfiguration,
            authConfig.clientId,
            ResponseTypeValues.CODE,
            authConfig.redirectUri
        ).setScope(authConfig.scope).build()
        request = authorizationRequest
        return Intent(Intent.ACTION_VIEW, authorizationRequest.toUri())
    }

    override fun complete(redirectUri: Uri?, callback: AuthStateCallback) {
        val authorizationRequest = request
        request = null
        when {
            redirectUri == null || authorizationRequest == null ->
                callback.invoke(null, AccountException.AuthorizationErrors.USER_CANCELED)
            redirectUri.getQueryParameter(AuthorizationException.PARAM_ERROR) != null ->
                callback.invoke(null, AccountException.fromInternalException(AuthorizationException.fromOAuthRedirect(redirectUri)))
            redirectUri.getQueryParameter("state") != authorizationRequest.state ->
                callback.invoke(null, AccountException.fromInternalException(AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH))
            else -> {
                val response = AuthorizationResponse.Builder(authorizationRequest).fromUri(redirectUri).build()
                val state = authStateManager.current
                state.update(response, null)
                authStateManager.replaceState(state)
                tokenService.exchangeAuthorizationCode(response, callback)
            }
        }
    }
}
