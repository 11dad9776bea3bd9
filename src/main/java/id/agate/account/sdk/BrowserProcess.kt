/*
 * A flow that AuthActivity runs in the browser: the sign-in (AuthProcess) or the end session
 * (EndSessionProcess).
 */
package id.agate.account.sdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import id.agate.account.sdk.callback.AuthStateCallback

interface BrowserProcess {

    val context: Context

    fun createBrowserIntent(): Intent

    /**
     * Completes the flow with the redirect, or with null when the user came back without one.
     */
    fun complete(redirectUri: Uri?, callback: AuthStateCallback)
}
