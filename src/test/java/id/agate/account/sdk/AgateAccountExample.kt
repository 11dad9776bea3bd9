/*
 * The library's example: an app signs a user in to the stand-in account server through
 * AgateAccountApi, the browser stand-in playing the user, and prints each result.
 * Run it with: mvn -B test -Dtest=AgateAccountExample
 */
package id.agate.account.sdk

import accountserver.AccountServer
import id.agate.account.sdk.TestApp.call
import id.agate.account.sdk.TestApp.stateCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AgateAccountExample {

    @Test
    fun signInFetchRefreshSignOut() {
        AccountServer().use { server ->
            val api = AgateAccountApi()
            api.setErrorListener { println("error: $it") }

            println("initialize: " + stateCall { api.initialize(RuntimeEnvironment.getApplication(), TestApp.authConfig(server), it) })

            println("login: " + TestApp.inBrowser { api.login(showToast = true, callback = it) })

            println("user info: " + call { done -> api.getUserInfo(true) { userInfo, exception -> done(userInfo ?: exception!!) } })
            println("access token: " + call { done -> api.getAccessToken(true) { token, exception -> done(token ?: exception!!) } })
            println("refresh: " + stateCall { api.refreshAuth(it) })
            println("logout: " + TestApp.inBrowser { api.logout(showToast = true, endSession = true, callback = it) })
            api.dispose()
        }
    }
}
