/*
 * Acts as the SDK's entry point: it builds the auth state manager and token service once and
 * shares them with the result view, the auth process and each end-session process. Login, logout,
 * authorize and endSession look at the current AuthStateEnum, then refresh tokens, clear local
 * state or start a server-status-gated flow. Atomic holders mark an authorization or end session
 * as running, so a second request is rejected until the first one's wrapped callback fires. Errors
 * are returned through each caller's callback, and some are also broadcast to errorEvent
 * listeners.
 */
package id.agate.account.sdk

import android.content.Context
import android.net.Uri
import android.util.Log
import id.agate.account.sdk.callback.AuthStateCallback
import id.agate.account.sdk.event.BaseEvent
import id.agate.account.sdk.event.ErrorListener
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.model.ServerStatus
import java.util.concurrent.atomic.AtomicReference

/**
 * The raw context goes to the token service, process objects and toasts, while the state manager
 * gets the application context.
 */
class AgateAccountClient(
    val context: Context,
    val authConfig: AuthConfig
) {

    /**
     * manages the auth state, created with the application context
     * */
    val authStateManager: AuthStateManager = AuthStateManager(context.applicationContext, authConfig)

    /**
     * token services
     * */
    val tokenService: TokenService = TokenService(context, authConfig, authStateManager)

    /**
     * converts auth state to AuthResult object
     * */
    val authResult = AuthResult(authStateManager, tokenService)

    /**
     * server status checker, provided by the auth config
     * */
    val serverStatusChecker: IServerStatusChecker = authConfig.serverStatusChecker

    /**
     * Listeners are notified through onError, which runs only when end session fails during logout
     * or when the server has no end-session endpoint.
     */
    val errorEvent: BaseEvent<ErrorListener> = BaseEvent()


    /**
     * Holds the lazily created AuthProcess that authorize and getAuthProcess share; once set it is
     * never cleared here.
     */
    private val atomAuthProcess = AtomicReference<AuthProcess?>()

    private val atomToastBuilder = AtomicReference<ToastBuilder?>()

    /**
     * Builds a process only when the holder is empty, so repeated calls reuse the first instance.
     */
    private fun prepareAuth() {
        if (atomAuthProcess.get() == null) {
            atomAuthProcess.set(AuthProcess(context, authConfig, authStateManager, tokenService))
        }
    }

    private fun prepareToast() {
        if (atomToastBuilder.get() == null) {
            atomToastBuilder.set(ToastBuilder(context))
        }
    }

    /**
     * The !! cannot fail here because prepareAuth has just filled the holder.
     */
    fun getAuthProcess(): AuthProcess {
        prepareAuth()
        return atomAuthProcess.get()!!
    }

    /**
     * Sends the exception to every registered ErrorListener in the event's iteration order.
     */
    private fun onError(exception: AccountException) {
        errorEvent.forEach { it.onError(exception) }
    }

    /**
     * Creates the ToastBuilder on first use and then reuses it.
     */
    fun getToastBuilder(): ToastBuilder {
        prepareToast()
        return atomToastBuilder.get()!!
    }


    /**
     * Each holder is non-null only while its flow is running; the wrapped callbacks reset them to
     * null when the flow finishes.
     */
    var authCallbackHolder: AtomicReference<AuthStateCallback?> = AtomicReference()
    var endSessionCallbackHolder: AtomicReference<AuthStateCallback?> = AtomicReference()
    var endSessionProcessHolder: AtomicReference<EndSessionProcess?> = AtomicReference()

    /**
     * checks whether the auth config has changed,
     * then prepares the auth process if the state is unauthorized
     *
     * be aware it only prepares the auth process
     * */
    fun initialize(callback: AuthStateCallback? = null) {
        // The auth process is prepared only for a definite unauthorized state with no error, but
        // the caller's callback is always invoked with whatever the check produced.
        authStateManager.checkConfigChange { state, exception ->
            if (exception == null && state != null && !state.isAuthorized) {
                // if there's no exception, and it is unauthorized,
                // then it means we need to prepare for future auth
                prepareAuth()
            }
            callback?.invoke(state, exception)
        }
    }


    /**
     * if you want to login, you can use this function
     * based on current state:
     *
     * 1. for authorized state, callback with an already-authorized error
     * 2. for needs-refresh state, it will first try to refresh the token
     *    if success, callback success
     *    if failed, authorize again
     * 3. for expired or unauthorized state, starts auth process
     * */
    fun login(showToast: Boolean = false, callback: AuthStateCallback? = null) {

        // The login toast is shown only on the authorize paths and only when there is no
        // exception; the refresh-success path calls the raw callback, so it shows no toast.
        val authCallback: AuthStateCallback = AuthStateCallback { state, exception ->
            if (showToast && exception == null) {
                getToastBuilder().showDefaultLoginToast()
            }
            callback?.invoke(state, exception)
        }

        // For example, a state of AuthorizedNeedsRefresh tries a token refresh first, and only a
        // failed refresh falls through to a full authorize.
        when (authResult.authStateEnum) {

            AuthStateEnum.Authorized -> {
                Log.w(TAG, "trying to login, but state currently is already authorized")
                // Already being authorized is reported as an error, together with the current
                // state, and no toast is shown.
                callback?.invoke(authResult.authState, AccountException.GeneralErrors.ALREADY_AUTHORIZED)
            }
            AuthStateEnum.AuthorizedNeedsRefresh -> {
                Log.i(TAG, "trying to login, state currently needs refresh, refreshing tokens")
                // If the refresh fails, the error is not passed to the caller; authorize runs
                // instead, and its own outcome becomes the result.
                tokenService.refreshTokens { state, exception ->
                    if (exception == null) {
                        // refresh token success
                        callback?.invoke(state, null)
                    } else {
                        Log.w(TAG, "refresh token failed when trying to login, reauthorizing")
                        // refresh token failed, need reauthorize
                        authorize(authCallback)
                    }
                }
            }
            AuthStateEnum.AuthorizedExpired -> {
                Log.i(TAG, "trying to login, state currently expired with no refresh token, reauthorizing")
                authorize(authCallback)
            }
            else -> {
                Log.i(TAG, "trying to login, state currently is unauthorized, authorizing")
                authorize(authCallback)
            }
        }

    }

    /**
     * if you want to log out, you can use this function
     * based on the state, it will sign out user actually
     * and whether to end session on identity server side
     *
     * key differences:
     * clear state: only the local auth state is cleared
     * end session: the session is ended before the state is cleared
     * */
    fun logout(showToast: Boolean = false, endSession: Boolean = false, callback: AuthStateCallback? = null) {

        // Unlike login, every logout path goes through this wrapper, but the already-unauthorized
        // path carries an exception and so never shows a toast.
        val logoutCallback = AuthStateCallback { state, exception ->
            if (showToast && exception == null) {
                getToastBuilder().showDefaultLogoutToast()
            }
            callback?.invoke(state, exception)
        }

        val state = authResult.authStateEnum
        when {
            // This check comes first, so with no local state the endSession flag is ignored and no
            // server call is made.
            state == AuthStateEnum.Unauthorized -> {
                Log.w(TAG, "trying to logout, but current state is already unauthorized")
                logoutCallback.invoke(null, AccountException.GeneralErrors.ALREADY_UNAUTHORIZED)
            }
            // A failed end session still clears local state and reports success (null) to the
            // caller; the failure reaches only errorEvent listeners.
            endSession -> {
                Log.i(TAG, "trying to logout, requested to end session, ending session")
                // end session
                endSession(AuthStateCallback { endedState, exception ->
                    if (exception != null) {
                        Log.w(TAG, "trying to logout, end session failed, clearing auth anyways, exception: $exception")
                        // endSession has already broadcast this one
                        if (exception != AccountException.EndSessionErrors.SERVER_DO_NOT_HAVE_END_SESSION) onError(exception)
                        // end session failed, but we still want to clear auth state
                        logoutCallback.invoke(authStateManager.clearState(), null)
                    } else {
                        // end session success
                        logoutCallback.invoke(endedState, null)
                    }
                })
            }
            else -> {
                Log.i(TAG, "trying to logout, end session not requested, silently clear auth")
                // silently logout
                logoutCallback.invoke(authStateManager.clearState(), null)
            }
        }
    }

    /**
     * checks the server status, then starts auth activity
     * only one auth process can run at a time
     * */
    fun authorize(callback: AuthStateCallback? = null) {
        Log.i(TAG, "authorize")

        // prepare auth process if not already prepared
        prepareAuth()

        // While another authorization is running, the new caller gets IS_IN_AUTH_PROCESS and the
        // holder stays as it is.
        if (authCallbackHolder.get() != null) {
            callback?.invoke(null, AccountException.AuthorizationErrors.IS_IN_AUTH_PROCESS)
            return
        }

        // wrap callback so that it removes authCallbackHolder when callback is called
        val authCallback = AuthStateCallback { state, exception ->
            callback?.invoke(state, exception)
            // after finish auth, set authCallbackHolder to null
            authCallbackHolder.set(null)
        }

        authCallbackHolder.set(authCallback)

        // A transport exception takes precedence over the status, so the unhealthy branch always
        // builds SERVER_NOT_HEALTHY with a null cause.
        serverStatusChecker.checkStatus { serverStatus, exception ->

            when {
                exception != null -> {
                    Log.e(TAG, "Cannot authorize, exception: $exception")
                    authCallback.invoke(null, exception)
                }
                serverStatus != ServerStatus.Healthy -> {
                    Log.e(TAG, "Cannot authorize, server status is $serverStatus")
                    authCallback.invoke(null, AccountException.fromTemplate(AccountException.GeneralErrors.SERVER_NOT_HEALTHY, exception))
                }
                else -> {
                    // The holder stays set until AuthActivity invokes authCallback, which is what
                    // keeps a single auth flow running at a time.
                    AuthActivity.startAuth(getAuthProcess(), authCallback)
                }
            }

        }

    }


    /**
     * Ends session, update authState status
     * this will update auth state only for session ended successfully
     * e.g. exceptions will include:
     *
     * 1. user in end session process
     * 2. app does not support end session
     * 3. server status is not healthy
     * */
    fun endSession(callback: AuthStateCallback? = null) {

        Log.i(TAG, "Ending session")

        // check if user is in end session process
        if (endSessionCallbackHolder.get() != null || endSessionProcessHolder.get() != null) {
            callback?.invoke(null, AccountException.EndSessionErrors.IS_IN_END_SESSION_PROCESS)
            return
        }

        // check if this app supports end session
        if (authConfig.endSessionRedirectUri == null || authConfig.endSessionRedirectUri == Uri.EMPTY) {
            Log.e(TAG, "App does not support browser end session")
            callback?.invoke(null, AccountException.EndSessionErrors.APP_NOT_SUPPORT_END_SESSION)
            return
        }


        // The process is stored before the callback is wrapped; both holders are cleared together
        // by the wrapper, on every exit from the status check.
        val endSessionProcess = EndSessionProcess(context, authConfig, authStateManager, tokenService)
        endSessionProcessHolder.set(endSessionProcess)

        // wrap callback so that it removes endSessionCallbackHolder when callback is called
        val wrapCallback = AuthStateCallback { state, exception ->
            callback?.invoke(state, exception)
            // after finish auth process, set the holders to null
            endSessionCallbackHolder.set(null)
            endSessionProcessHolder.set(null)
        }

        endSessionCallbackHolder.set(wrapCallback)

        serverStatusChecker.checkStatus { serverStatus, exception ->

            // check server status into a boolean
            val healthy = exception == null && serverStatus == ServerStatus.Healthy


            if (healthy) {

                // Runs only once the auth configuration is available; with an endpoint the process
                // ends the session in the browser, and its redirect clears local state.
                authStateManager.callWhenAuthConfigured {

                    if (authConfig.providerConfiguration.endSessionEndpoint != null) {
                        AuthActivity.startAuth(endSessionProcess, wrapCallback)
                    } else {
                        // This error goes both to the caller and to errorEvent listeners.
                        val accountException = AccountException.EndSessionErrors.SERVER_DO_NOT_HAVE_END_SESSION
                        Log.e(TAG, "Cannot start end session")
                        wrapCallback.invoke(null, accountException)
                        onError(accountException)
                    }

                }

            } else {

                Log.e(TAG, "Cannot start end session, Server status is $serverStatus, exception: $exception")

                // The checker's exception, or null, becomes the cause of the SERVER_NOT_HEALTHY
                // error; it is not broadcast to errorEvent.
                wrapCallback.invoke(null, AccountException.fromTemplate(AccountException.GeneralErrors.SERVER_NOT_HEALTHY, exception))
            }

        }

    }


    /**
     * Only the token service is disposed; the holders, the auth process and the toast builder keep
     * their current values.
     */
    fun dispose() {
        tokenService.dispose()
    }


    companion object {
        /**
         * Tag used for every log line from this client.
         */
        private const val TAG = "AAccount_Client"
    }

}
