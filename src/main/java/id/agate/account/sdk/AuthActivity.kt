/*
 * Hosts a browser sign-in or end session: opens the browser once, takes the redirect that comes
 * back through its intent filter, hands it to the BrowserProcess and finishes. Coming back with no
 * redirect means the user canceled.
 */
package id.agate.account.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import id.agate.account.sdk.callback.AuthStateCallback

class AuthActivity : Activity() {

    private var browserOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        browserOpened = savedInstanceState?.getBoolean(KEY_BROWSER_OPENED) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_BROWSER_OPENED, browserOpened)
    }

    /**
     * The redirect from the browser, through the intent filter.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        complete(intent.data)
    }

    /**
     * Opens the browser the first time; resuming again without a redirect means the user came
     * back without signing in.
     */
    override fun onResume() {
        super.onResume()
        val process = authProcess
        if (process != null && !browserOpened) {
            browserOpened = true
            startActivity(process.createBrowserIntent())
        } else {
            complete(null)
        }
    }

    private fun complete(redirectUri: Uri?) {
        val process = authProcess
        val callback = authCallback
        // the callback runs once
        authProcess = null
        authCallback = null
        if (process != null && callback != null) {
            process.complete(redirectUri, callback)
        }
        finish()
    }

    companion object {
        private const val KEY_BROWSER_OPENED = "browserOpened"

        private var authProcess: BrowserProcess? = null
        private var authCallback: AuthStateCallback? = null

        fun startAuth(authProcess: BrowserProcess, callback: AuthStateCallback) {
            this.authProcess = authProcess
            this.authCallback = callback
            val context: Context = authProcess.context
            context.startActivity(Intent(context, AuthActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
