/*
 * The jobs of AgateAccountApi as an app calls them, against the stand-in account server and
 * browser, and the branches that they rest on.
 */
package id.agate.account.sdk

import accountserver.AccountServer
import android.app.Application
import android.net.Uri
import id.agate.account.sdk.TestApp.call
import id.agate.account.sdk.TestApp.inBrowser
import id.agate.account.sdk.TestApp.stateCall
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.model.AuthStateEnum.Authorized
import id.agate.account.sdk.model.AuthStateEnum.Unauthorized
import id.agate.account.sdk.model.ServerStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric supplies the Application, SharedPreferences, toasts and started activities that the
 * SDK uses; each test gets its own server, closed afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class AgateAccountApiTest {

    private val server = AccountServer()
    /**
     * Codes that reach the error listener, so a test can check failures that are reported without
     * reaching the callback.
     */
    private val errors = mutableListOf<Int>()
    /**
     * Every AuthStateEnum heard by the change listener, in order.
     */
    private val states = mutableListOf<AuthStateEnum>()

    @After
    fun stopServer() = server.close()

    /**
     * Every instance reads the same SharedPreferences file, so a second api made with the same
     * config finds the session that an earlier one saved.
     */
    private fun newApi(config: AuthConfig = TestApp.authConfig(server)) = AgateAccountApi().apply {
        setErrorListener { errors += it.code }
        setAuthStateChangedListener { states += it }
        // The pair's second element is the exception, so a successful initialize has none.
        assertNull(stateCall { initialize(RuntimeEnvironment.getApplication(), config, it) }.second)
    }

    /**
     * A full browser sign-in is expected to end in Authorized with no exception.
     */
    private fun signedIn(api: AgateAccountApi = newApi()) = api.apply {
        assertEquals(Authorized to null, inBrowser { login(callback = it) })
    }

    /**
     * Compares codes, not objects, because fromTemplate and fromInternalException make new
     * exceptions that only share the template's code.
     */
    private fun assertFails(expected: AccountException, result: Pair<Any?, AccountException?>) {
        assertNull(result.first)
        assertEquals(expected.code, result.second?.code)
    }

    private fun accessToken(api: AgateAccountApi, ensureFresh: Boolean = false) =
        call { done -> api.getAccessToken(ensureFresh) { token, exception -> done(token to exception) } }

    @Test
    fun initializeGuardsTheCallsAndFindsTheSessionAgain() {
        val api = AgateAccountApi()
        api.setErrorListener { errors += it.code }
        // Before initialize, login fails with NOT_INITIALIZED, the listener hears it, and the
        // state still reads Unauthorized.
        assertFails(AccountException.GeneralErrors.NOT_INITIALIZED, stateCall { api.login(callback = it) })
        assertEquals(Unauthorized, api.getAuthState())
        assertEquals(listOf(AccountException.GeneralErrors.NOT_INITIALIZED.code), errors)

        // The first initialize finds no saved session and answers Unauthorized; the second is
        // refused.
        assertEquals(Unauthorized to null, stateCall { api.initialize(RuntimeEnvironment.getApplication(), TestApp.authConfig(server), it) })
        assertFails(AccountException.GeneralErrors.ALREADY_INITIALIZED,
            stateCall { api.initialize(RuntimeEnvironment.getApplication(), TestApp.authConfig(server), it) })
        // an app that initializes before its Application is attached to a context
        assertFails(AccountException.GeneralErrors.INTERNAL_ERROR,
            stateCall { AgateAccountApi().initialize(Application(), TestApp.authConfig(server), it) })

        // The signed-in session is saved with the config key, so a fresh api with the same config
        // reads Authorized; clientId "other-app" changes the key, so that session is cleared.
        signedIn(api)
        assertEquals(Authorized, newApi().getAuthState())
        assertEquals(Unauthorized, newApi(TestApp.authConfig(server, clientId = "other-app")).getAuthState())

        RuntimeEnvironment.getApplication().getSharedPreferences("id.agate.account.sdk.auth_state", 0)
            .edit().putString("state", "{").commit()
        errors.clear()
        // readState reports the JSONException as code 1000 on the error event and falls back to an
        // empty state, hence Unauthorized.
        assertEquals(Unauthorized, newApi(TestApp.authConfig(server, clientId = "other-app")).getAuthState())
        assertEquals(listOf(AccountException.GeneralErrors.INTERNAL_ERROR.code), errors)
    }

    @Test
    fun loginSignsInThroughTheBrowserOnce() {
        val api = newApi()
        // With showToast, the latest toast is ToastBuilder's login text, and the listener's last
        // state is Authorized.
        assertEquals(Authorized to null, inBrowser { api.login(showToast = true, callback = it) })
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast())
        assertEquals(Authorized, states.last())
        assertEquals(Authorized to null, stateCall { api.getAuthState(it) })
        val again = stateCall { api.login(callback = it) }
        // A repeated login gives both the current state and ALREADY_AUTHORIZED.
        assertEquals(Authorized to AccountException.GeneralErrors.ALREADY_AUTHORIZED.code, again.first to again.second?.code)
    }

    @Test
    fun loginRefreshesATokenThatNeedsItAndFallsBackToTheBrowser() {
        server.expiresIn = 30 // within the minute before expiry in which AppAuth refreshes
        val api = newApi()
        // Tokens that expire in 30 seconds, together with a refresh token, read as
        // AuthorizedNeedsRefresh in authStateEnum's order of cases.
        assertEquals(AuthStateEnum.AuthorizedNeedsRefresh to null, inBrowser { api.login(callback = it) })
        val token = accessToken(api).first
        // A second login refreshes without opening any activity and gets a new access token; the
        // new one also expires in 30 seconds, so the state still needs a refresh.
        assertEquals(AuthStateEnum.AuthorizedNeedsRefresh to null, stateCall { api.login(callback = it) })
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertNotEquals(token, accessToken(api).first)

        // With the tokens revoked the refresh fails, the listener hears one code 1000, and login
        // goes back to the browser, this time getting hour-long tokens.
        server.revokeTokens()
        server.expiresIn = 3600
        assertEquals(Authorized to null, inBrowser { api.login(callback = it) })
        assertEquals(listOf(AccountException.GeneralErrors.INTERNAL_ERROR.code), errors)
    }

    @Test
    fun authorizeNeedsAHealthyServerAndRunsOneFlowAtATime() {
        val api = newApi()
        // While the server is down, authorize stops with SERVER_NOT_HEALTHY before any browser
        // opens.
        server.up = false
        assertFails(AccountException.GeneralErrors.SERVER_NOT_HEALTHY, stateCall { api.authorize(it) })
        server.up = true

        var second: Pair<AuthStateEnum?, AccountException?>? = null
        // While the first flow's browser is open, a second authorize is refused; the user then
        // returns without a redirect, so AuthActivity completes with null and AuthProcess reports
        // USER_CANCELED.
        val canceled = inBrowser(userCompletes = false) {
            api.authorize(it)
            second = stateCall { other -> api.authorize(other) }
        }
        assertFails(AccountException.AuthorizationErrors.IS_IN_AUTH_PROCESS, second!!)
        assertFails(AccountException.AuthorizationErrors.USER_CANCELED, canceled)

        // A new flow runs after the cancel, so the canceled one no longer holds the one-at-a-time
        // slot.
        assertEquals(Authorized to null, inBrowser { api.authorize(it) })
    }

    @Test
    fun logoutClearsTheSession() {
        val api = newApi()
        // Logging out with no session fails with ALREADY_UNAUTHORIZED.
        assertFails(AccountException.GeneralErrors.ALREADY_UNAUTHORIZED, stateCall { api.logout(callback = it) })
        signedIn(api)
        // A plain logout clears the session without the browser and shows ToastBuilder's logout
        // text.
        assertEquals(Unauthorized to null, stateCall { api.logout(showToast = true, callback = it) })
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast())
        assertEquals(Unauthorized, api.getAuthState())
    }

    @Test
    fun logoutWithEndSessionEndsItInTheBrowserAndClearsTheSessionEvenWhereItCannotEndIt() {
        val api = signedIn()
        // With endSession, EndSessionProcess clears the session once the redirect returns.
        assertEquals(Unauthorized to null, inBrowser { api.logout(endSession = true, callback = it) })
        signedIn(api)
        // When the user cancels the end session, the caller still gets Unauthorized with no
        // exception; USER_CANCELED (3004) reaches only the listener.
        assertEquals(Unauthorized to null, inBrowser(userCompletes = false) { api.logout(endSession = true, callback = it) })
        assertEquals(listOf(AccountException.EndSessionErrors.USER_CANCELED.code), errors)

        // An empty end-session redirect or a server without an end-session endpoint each give
        // their own code to the listener, while logout still answers Unauthorized without the
        // browser.
        val cases = mapOf(
            TestApp.authConfig(server, endSessionRedirectUri = Uri.EMPTY) to AccountException.EndSessionErrors.APP_NOT_SUPPORT_END_SESSION,
            TestApp.authConfig(server, endSessionEndpoint = null) to AccountException.EndSessionErrors.SERVER_DO_NOT_HAVE_END_SESSION
        )
        for ((config, expected) in cases) {
            errors.clear()
            val other = signedIn(newApi(config))
            assertEquals(Unauthorized to null, stateCall { other.logout(endSession = true, callback = it) })
            assertEquals(listOf(expected.code), errors)
        }
    }

    @Test
    fun refreshAuthGetsNewTokensAndTellsTheListener() {
        val api = newApi()
        // Before sign-in there is no refresh token, so createTokenRefreshRequest throws and
        // TokenService reports code 1000.
        assertFails(AccountException.GeneralErrors.INTERNAL_ERROR, stateCall { api.refreshAuth(it) })
        signedIn(api)
        val refreshed = mutableListOf<AuthStateEnum>()
        api.setAuthRefreshedListener { refreshed += it }
        val token = accessToken(api).first
        // A successful refresh tells the refreshed listener once, as Authorized, and replaces the
        // access token.
        assertEquals(Authorized to null, stateCall { api.refreshAuth(it) })
        assertEquals(listOf(Authorized), refreshed)
        assertNotEquals(token, accessToken(api).first)
    }

    @Test
    fun clearAuthEmptiesTheSessionAndTellsTheListener() {
        val api = signedIn()
        val cleared = mutableListOf<AuthStateEnum>()
        api.setAuthClearedListener { cleared += it }
        // The callback form and the return-value form both clear; the cleared listener hears each,
        // and the change listener ends on Unauthorized.
        assertEquals(Unauthorized to null, stateCall { api.clearAuth(it) })
        assertEquals(Unauthorized, api.clearAuth())
        assertEquals(listOf(Unauthorized, Unauthorized), cleared)
        assertEquals(Unauthorized, states.last())
    }

    @Test
    fun checkServerStatusFollowsTheServer() {
        val api = newApi()
        // A lambda, so each status() runs a new check against the server as it is at that moment.
        val status = { call { done -> api.checkServerStatus { status, exception -> done(status to exception) } } }
        assertEquals(ServerStatus.Healthy to null, status())
        server.up = false
        // With up false the check reports Unhealthy rather than an error; a closed server gives an
        // I/O failure and code 1000.
        assertEquals(ServerStatus.Unhealthy to null, status())
        server.close()
        assertFails(AccountException.GeneralErrors.INTERNAL_ERROR, status())
    }

    @Test
    fun scopesAndTokensComeFromTheSession() {
        val api = newApi()
        // Without a session, scopes and refresh token read as null and the access token fails;
        // over these three calls the listener hears NOT_AUTHORIZED twice.
        assertNull(api.getScopes())
        assertNull(api.getRefreshToken())
        assertFails(AccountException.AuthorizationErrors.NOT_AUTHORIZED, accessToken(api))
        assertEquals(List(2) { AccountException.AuthorizationErrors.NOT_AUTHORIZED.code }, errors)

        signedIn(api)
        // The scope comes back as the space-separated string, and the set holds its words.
        assertEquals("openid profile email", api.getScopes())
        assertEquals(setOf("openid", "profile", "email"), api.getScopeSet())
        val refreshToken = api.getRefreshToken()
        assertEquals(refreshToken to null, call { done -> api.getRefreshToken { token, exception -> done(token to exception) } })
        val idToken = call { done -> api.getIdToken { token, exception -> done(token to exception) } }
        // The ID token is a compact JWT, whose encoded JSON header begins with these two letters.
        assertTrue(idToken.first!!.startsWith("ey"))

        val token = accessToken(api).first
        // Tokens that are not about to expire are handed back unchanged even when ensureFresh is
        // set.
        assertEquals(token, accessToken(api, ensureFresh = true).first)
        // After a refresh that issues 30-second tokens, ensureFresh refreshes again, so both the
        // access token and the refresh token differ from before.
        server.expiresIn = 30
        stateCall { api.refreshAuth(it) }
        val expiring = accessToken(api).first
        assertNotEquals(expiring, accessToken(api, ensureFresh = true).first)
        assertNotEquals(refreshToken, api.getRefreshToken())
    }

    @Test
    fun getUserInfoGivesTheClaimsAndTellsTheListener() {
        val api = signedIn()
        val heard = mutableListOf<String>()
        api.setUserInfoFetchedListener { heard += it.toString() }
        val userInfo = call { done -> api.getUserInfo(false) { info, exception -> done(info to exception) } }
        // The claims carry the server's user id as sub, and the listener heard the same claims
        // text as the callback got.
        assertEquals(AccountServer.USER_ID, userInfo.first!!.claims.getString("sub"))
        assertEquals(listOf(userInfo.first.toString()), heard)

        // With the tokens revoked the user-info call fails with code 1000, reported once to the
        // listener and to the callback.
        server.revokeTokens()
        assertFails(AccountException.GeneralErrors.INTERNAL_ERROR,
            call { done -> api.getUserInfo(false) { info, exception -> done(info to exception) } })
        assertEquals(listOf(AccountException.GeneralErrors.INTERNAL_ERROR.code), errors)
    }

    @Test
    fun disposeEndsEveryLaterCall() {
        val api = signedIn()
        // Dispose reports success with null; afterwards logout and initialize fail with
        // IS_DISPOSED and getScopes gives null, yet the listener hears IS_DISPOSED only once.
        assertNull(call { done -> api.dispose { done(listOf(it)) } }.single())
        assertFails(AccountException.GeneralErrors.IS_DISPOSED, stateCall { api.logout(callback = it) })
        assertFails(AccountException.GeneralErrors.IS_DISPOSED,
            stateCall { api.initialize(RuntimeEnvironment.getApplication(), TestApp.authConfig(server), it) })
        assertNull(api.getScopes())
        assertEquals(listOf(AccountException.GeneralErrors.IS_DISPOSED.code), errors)

        // A second dispose hands back the IS_DISPOSED template itself, since assertEquals here
        // passes only when it is that same object.
        val other = newApi()
        other.dispose()
        assertEquals(AccountException.GeneralErrors.IS_DISPOSED, call { done -> other.dispose { done(listOf(it)) } }.single())
    }
}
