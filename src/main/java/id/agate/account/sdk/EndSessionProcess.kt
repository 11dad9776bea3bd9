/*
 * One end session in the browser: builds AppAuth's end-session request (AppAuth adds state) with
 * the ID token as hint, gives the browser intent for it, and clears the local session once the
 * redirect comes back. AgateAccountClient keeps one in a holder until it finishes.
 */
package id.agate.account.sdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import id.agate.account.sdk.callback.AuthStateCallback
import net.openid.appauth.AuthorizationException
import net.openid.appauth.EndSessionRequest

class EndSessionProcess(
    override val context: Context,
    val authConfig: AuthConfig,
    val authStateManager: AuthStateManager,
    val tokenService: TokenService
) : BrowserProcess {

    private var request: EndSessionRequest? = null

    override fun createBrowserIntent(): Intent {
        val endSessionRequest = EndSessionRequest.Builder(authConfig.providerConfiguration)
            .setIdTokenHint(authStateManager.current.idToken)
            .setPostLogoutRedirectUri(authConfig.endSessionRedirectUri)
            .build()
        request = endSessionRequest
        return Intent(Intent.ACTION_VIEW, endSessionRequest.toUri())
    }

    override fun complete(redirectUri: Uri?, callback: AuthStateCallback) {
        val endSessionRequest = request
        request = null
        when {
            redirectUri == null || endSessionRequest == null ->
                callback.invoke(null, AccountException.EndSessionErrors.USER_CANCELED)
            redirectUri.getQueryParameter("state") != endSessionRequest.state ->
                callback.invoke(null, AccountException.fromInternalException(AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH))
            else -> callback.invoke(authStateManager.clearState(), null)
        }
    }
}
