/*
 * What the tests and the example share: an AuthConfig for the stand-in account server, waiting on
 * the main looper for a result, and the user's part of a sign-in or end session through
 * AuthActivity and the browser stand-in.
 */
package id.agate.account.sdk

import accountserver.AccountServer
import android.content.Intent
import android.net.Uri
import android.os.Looper
import browser.Browser
import id.agate.account.sdk.callback.AuthStateEnumCallback
import id.agate.account.sdk.model.AuthStateEnum
import net.openid.appauth.AuthorizationServiceConfiguration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object TestApp {

    val redirectUri: Uri = Uri.parse("com.talvotix.ciayostories:/oauth2redirect")

    fun authConfig(
        server: AccountServer,
        clientId: String = "test-app",
        endSessionRedirectUri: Uri? = redirectUri,
        endSessionEndpoint: Uri? = server.endSessionEndpoint
    ) = AuthConfig(
        clientId = clientId,
        redirectUri = redirectUri,
        scope = "openid profile email",
        providerConfiguration = AuthorizationServiceConfiguration(
            server.authorizationEndpoint, server.tokenEndpoint, null, endSessionEndpoint
        ),
        userInfoEndpoint = server.userInfoEndpoint,
        serverStatusChecker = ServerStatusChecker(server.statusEndpoint),
        endSessionRedirectUri = endSessionRedirectUri
    )

    /**
     * Runs the main looper until value gives non-null: AppAuth's and the SDK's callbacks arrive
     * there from their own threads.
     */
    fun <T : Any> await(value: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Calls start with a callback and waits for what it is called with.
     */
    fun <T : Any> call(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        return await { result }
    }

    fun stateCall(start: ((AuthStateEnum?, AccountException?) -> Unit) -> Unit): Pair<AuthStateEnum?, AccountException?> =
        call { done -> start { state, exception -> done(state to exception) } }

    /**
     * A sign-in or end session as the app starts it with start: the user's part is played for the
     * AuthActivity that it starts, the browser stand-in going through it and the redirect going to
     * the activity that the package manager resolves it to; with userCompletes false the user comes
     * back without it. Gives what the app's callback was called with.
     */
    fun inBrowser(userCompletes: Boolean = true, start: (AuthStateEnumCallback) -> Unit): Pair<AuthStateEnum?, AccountException?> {
        var result: Pair<AuthStateEnum?, AccountException?>? = null
        start(AuthStateEnumCallback { state, exception -> result = state to exception })
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val authIntent = await { application.nextStartedActivity }
        val activity = Robolectric.buildActivity(AuthActivity::class.java, authIntent).setup()
        val browserIntent = application.nextStartedActivity
        if (userCompletes) {
            val redirect = Intent(Intent.ACTION_VIEW, Browser.open(browserIntent.data!!))
            val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(redirect, 0)
            check(resolved?.activityInfo?.name == AuthActivity::class.java.name) { "redirect resolves to $resolved" }
            activity.newIntent(redirect)
        } else {
            activity.pause().resume()
        }
        return await { result }
    }
}
