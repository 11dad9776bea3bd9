/*
 * What an app tells the SDK about itself and its account server. The endpoints are given, not
 * discovered; an endSessionRedirectUri of null or Uri.EMPTY means the app has no end session.
 */
package id.agate.account.sdk

import android.net.Uri
import net.openid.appauth.AuthorizationServiceConfiguration

class AuthConfig(
    val clientId: String,
    val redirectUri: Uri,
    val scope: String,
    val providerConfiguration: AuthorizationServiceConfiguration,
    val userInfoEndpoint: Uri,
    val serverStatusChecker: IServerStatusChecker,
    val endSessionRedirectUri: Uri? = null
)
