/*
 * Wraps an AgateAccountClient behind calls that all follow one pattern: reject with IS_DISPOSED,
 * then NOT_INITIALIZED, and otherwise forward to the client's token service, auth state manager,
 * auth result or server status checker. An instance moves from new, to initialized once the
 * client's own initialize reports success, to disposed, and disposed is final. During initialize
 * it subscribes itself under one random key to eight client events. The listener overrides at the
 * end convert AppAuth AuthState values to AuthStateEnum and pass them to whichever app listener is
 * set. Synchronous getters report failures through onError and return a fallback, while callback
 * variants hand the exception to the callback.
 */
package id.agate.account.sdk

import android.content.Context
import android.util.Log
import id.agate.account.sdk.callback.AccessTokenCallback
import id.agate.account.sdk.callback.AuthStateCallback
import id.agate.account.sdk.callback.AuthStateEnumCallback
import id.agate.account.sdk.callback.ExceptionCallback
import id.agate.account.sdk.callback.IdTokenCallback
import id.agate.account.sdk.callback.ServerStatusCallback
import id.agate.account.sdk.callback.StringCallback
import id.agate.account.sdk.callback.UserInfoCallback
import id.agate.account.sdk.event.AuthClearedEnumListener
import id.agate.account.sdk.event.AuthClearedListener
import id.agate.account.sdk.event.AuthRefreshedEnumListener
import id.agate.account.sdk.event.AuthRefreshedListener
import id.agate.account.sdk.event.AuthStateChangedListener
import id.agate.account.sdk.event.AuthStateEnumChangedListener
import id.agate.account.sdk.event.ErrorListener
import id.agate.account.sdk.event.UserInfoFetchedListener
import id.agate.account.sdk.model.AuthStateEnum
import id.agate.account.sdk.model.UserInfo
import java.util.UUID
import net.openid.appauth.AuthState

/**
 * Implements the client's listener interfaces itself so that this one object can be subscribed to
 * every client event; the app only ever sees the enum-based listeners set through the setters
 * below.
 */
class AgateAccountApi : ErrorListener, AuthClearedListener, AuthRefreshedListener,
    AuthStateChangedListener, UserInfoFetchedListener {
    companion object {
        private const val TAG = "AAccount_API"
    }

    // Key under which this instance subscribes to and unsubscribes from client events
    private val eventKey: String = UUID.randomUUID().toString()
    /**
     * Assigned in initialize; reading a lateinit property before assignment throws, which is why
     * isInitialized tests this::agateAccountClient.isInitialized before anything else.
     */
    lateinit var agateAccountClient: AgateAccountClient
    /**
     * Becomes true only inside the client's initialize callback on success, so it stays false
     * while that call is pending, after a failure and after dispose.
     */
    private var mInitialized = false
    /**
     * Once set it is never reset, so every guarded call on this instance then fails with
     * IS_DISPOSED.
     */
    private var isDisposed = false

    /**
     * Each app listener is nullable; while one is null, the matching override at the end of the
     * class drops the event.
     */
    private var errorListener: ErrorListener? = null
    private var authStateEnumChangedListener: AuthStateEnumChangedListener? = null
    private var authClearedEnumListener: AuthClearedEnumListener? = null
    private var authRefreshedEnumListener: AuthRefreshedEnumListener? = null
    private var userInfoFetchedListener: UserInfoFetchedListener? = null

    /**
     * Both parts are needed because the client is assigned before its initialize completes, and in
     * that window, or after a failure, mInitialized is still false.
     */
    val isInitialized: Boolean get() = this::agateAccountClient.isInitialized && mInitialized
    fun isDisposed() = isDisposed

    /**
     * Replaces any earlier listener; null stops error forwarding, including the guard errors
     * raised by the synchronous getters.
     */
    fun setErrorListener(listener: ErrorListener?) {
        this.errorListener = listener
    }

    fun setAuthStateChangedListener(listener: AuthStateEnumChangedListener?) {
        authStateEnumChangedListener = listener
    }

    fun setAuthClearedListener(listener: AuthClearedEnumListener?) {
        authClearedEnumListener = listener
    }

    fun setAuthRefreshedListener(listener: AuthRefreshedEnumListener?) {
        authRefreshedEnumListener = listener
    }

    fun setUserInfoFetchedListener(listener: UserInfoFetchedListener?) {
        userInfoFetchedListener = listener
    }

    /**
     * The disposed check runs before the already-initialized check, so calling initialize after
     * dispose reports IS_DISPOSED instead of building a new client.
     */
    fun initialize(
        context: Context,
        authConfig: AuthConfig,
        callback: AuthStateEnumCallback? = null
    ) {
        if (isDisposed) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.ALREADY_INITIALIZED)
            return
        }
        Log.i(TAG, "Initializing")
        try {
            // A fresh client is built on every accepted call, and the subscriptions follow before
            // its initialize runs so that events raised during initialization already reach this
            // object.
            agateAccountClient = AgateAccountClient(context, authConfig)

            // All eight subscriptions share eventKey so that dispose() can remove exactly these
            // handlers with unsub(eventKey).
            agateAccountClient.errorEvent.sub(this, eventKey)
            agateAccountClient.tokenService.errorEvent.sub(this, eventKey)
            agateAccountClient.tokenService.tokenRefreshedEvent.sub(this, eventKey)
            agateAccountClient.authStateManager.errorEvent.sub(this, eventKey)
            agateAccountClient.authStateManager.authClearedEvent.sub(this, eventKey)
            agateAccountClient.authStateManager.authStateChangedEvent.sub(this, eventKey)
            agateAccountClient.authResult.errorEvent.sub(this, eventKey)
            agateAccountClient.authResult.userInfoFetchedEvent.sub(this, eventKey)

            // The result may arrive after this method returns, so the caller's callback fires from
            // here; until then isInitialized is false and other calls get NOT_INITIALIZED.
            val client = agateAccountClient
            agateAccountClient.initialize { authState, exception ->
                if (exception == null) {
                    // authState may be null even without an exception, in which case the callback
                    // receives a null enum and a null error.
                    val authStateEnum = authState?.authStateEnum
                    Log.i(TAG, "Initialize success, authStateEnum: $authStateEnum")
                    mInitialized = true
                    callback?.invoke(authStateEnum, null)
                } else {
                    Log.e(TAG, "Initialize failed, exception: $exception")
                    mInitialized = false
                    callback?.invoke(null, exception)
                    // Only the client is disposed on failure; this object is not marked disposed,
                    // so isInitialized stays false and a later initialize call is accepted and
                    // builds a new client.
                    client.dispose()
                }
            }
        } catch (ex: Exception) {
            // Reached when construction, a subscription or the client's initialize throws
            // synchronously; the exception is wrapped by fromInternalException before it reaches
            // the callback.
            Log.e(TAG, "Initialize failed, exception: $ex")
            callback?.invoke(null, AccountException.fromInternalException(ex))
            // construction itself may have thrown, leaving no client to dispose
            if (this::agateAccountClient.isInitialized) agateAccountClient.dispose()
        }
    }

    /**
     * login, logout, authorize and refreshAuth share this guard order and adapt the enum callback
     * with convertToEnumCallback; the client reports the outcome through it.
     */
    fun login(showToast: Boolean = false, callback: AuthStateEnumCallback? = null) {
        if (isDisposed()) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }

        if (!isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        agateAccountClient.login(showToast, convertToEnumCallback(callback))
    }

    fun logout(showToast: Boolean = false, endSession: Boolean = false, callback: AuthStateEnumCallback? = null) {
        if (isDisposed()) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }

        if (!isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        agateAccountClient.logout(showToast, endSession, convertToEnumCallback(callback))
    }

    fun authorize(callback: AuthStateEnumCallback? = null) {
        if (isDisposed()) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }

        if (!isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        agateAccountClient.authorize(convertToEnumCallback(callback))
    }

    fun refreshAuth(callback: AuthStateEnumCallback? = null) {
        if (isDisposed()) {
            callback?.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }

        if (!isInitialized) {
            callback?.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        // Goes straight to the token service; its tokenRefreshedEvent is delivered separately to
        // onAuthRefreshed, whether or not a callback was given.
        agateAccountClient.tokenService.refreshTokens(convertToEnumCallback(callback))
    }

    /**
     * Synchronous form: a guard failure goes only to the error listener and the return value is
     * Unauthorized, so the return value alone does not tell it apart from a genuinely cleared
     * state.
     */
    fun clearAuth(): AuthStateEnum {
        if (isDisposed()) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return AuthStateEnum.Unauthorized
        }
        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return AuthStateEnum.Unauthorized
        }

        // clearState returns the resulting state directly; any authClearedEvent from the auth
        // state manager reaches onAuthCleared on its own path.
        return agateAccountClient.authStateManager.clearState().authStateEnum
    }

    /**
     * Same steps as clearAuth(), but guard errors go to the callback instead of the error
     * listener.
     */
    fun clearAuth(callback: AuthStateEnumCallback) {
        if (isDisposed()) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }
        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        callback.invoke(agateAccountClient.authStateManager.clearState().authStateEnum, null)
    }

    /**
     * Both the status and any error come back through the callback, passed unchanged to the server
     * status checker.
     */
    fun checkServerStatus(callback: ServerStatusCallback) {
        if (isDisposed()) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }

        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        agateAccountClient.serverStatusChecker.checkStatus(callback)
    }

    /**
     * Reads the state held by authResult, not the auth state manager; guard failures fall back to
     * Unauthorized as in clearAuth().
     */
    fun getAuthState(): AuthStateEnum {
        if (isDisposed()) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return AuthStateEnum.Unauthorized
        }

        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return AuthStateEnum.Unauthorized
        }

        return agateAccountClient.authResult.getAuthStateEnum()
    }

    fun getAuthState(callback: AuthStateEnumCallback) {
        if (isDisposed()) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }

        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        callback.invoke(agateAccountClient.authResult.getAuthStateEnum(), null)
    }

    /**
     * getScope may throw AccountException, which is sent to onError and mapped to null, so null
     * covers a guard failure, a caught exception or a null scope.
     */
    fun getScopes(): String? {
        if (isDisposed()) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return null
        }
        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return null
        }

        return try {
            agateAccountClient.authResult.getScope()
        } catch (ex: AccountException) {
            onError(ex)
            null
        }
    }

    /**
     * Same guard and error mapping as getScopes, returning the scope set instead of the string.
     */
    fun getScopeSet(): Set<String>? {
        if (isDisposed()) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return null
        }
        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return null
        }

        return try {
            agateAccountClient.authResult.getScopeSet()
        } catch (ex: AccountException) {
            onError(ex)
            null
        }
    }

    /**
     * ensureFresh is passed through unchanged and authResult decides how to honour it;
     * userInfoFetchedEvent reaches onUserInfoFetched independently of this callback.
     */
    fun getUserInfo(ensureFresh: Boolean = false, callback: UserInfoCallback) {
        if (isDisposed()) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }

        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        agateAccountClient.authResult.getUserInfo(ensureFresh, callback)
    }

    /**
     * Same guard pattern as getUserInfo; the token and any error arrive through the callback from
     * authResult.
     */
    fun getAccessToken(ensureFresh: Boolean = false, callback: AccessTokenCallback) {
        if (isDisposed()) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }

        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        agateAccountClient.authResult.getAccessToken(ensureFresh, callback)
    }

    fun getIdToken(ensureFresh: Boolean = false, callback: IdTokenCallback) {
        if (isDisposed()) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
            return
        }

        if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
            return
        }

        agateAccountClient.authResult.getIdToken(ensureFresh, callback)
    }

    /**
     * Only AccountException is caught and mapped to null; any other exception from getRefreshToken
     * propagates to the caller.
     */
    fun getRefreshToken(): String? {
        if (isDisposed()) {
            onError(AccountException.GeneralErrors.IS_DISPOSED)
            return null
        }
        if (!isInitialized) {
            onError(AccountException.GeneralErrors.NOT_INITIALIZED)
            return null
        }

        return try {
            agateAccountClient.authResult.getRefreshToken()
        } catch (ex: AccountException) {
            onError(ex)
            null
        }
    }

    /**
     * The guards are chained with else-if, so a disposed instance reports IS_DISPOSED alone and
     * never also NOT_INITIALIZED.
     */
    fun getRefreshToken(callback: StringCallback) {
        if (isDisposed()) {
            callback.invoke(null, AccountException.GeneralErrors.IS_DISPOSED)
        } else if (!isInitialized) {
            callback.invoke(null, AccountException.GeneralErrors.NOT_INITIALIZED)
        } else {
            try {
                callback.invoke(agateAccountClient.authResult.getRefreshToken(), null)
            } catch (ex: AccountException) {
                callback.invoke(null, ex)
            }
        }
    }

    /**
     * Runs the teardown directly with no guard checks of its own: unsubscribe all eight handlers,
     * dispose the client, then update the flags; the guarded form is dispose(callback).
     */
    fun dispose() {
        agateAccountClient.errorEvent.unsub(eventKey)
        agateAccountClient.tokenService.errorEvent.unsub(eventKey)
        agateAccountClient.tokenService.tokenRefreshedEvent.unsub(eventKey)
        agateAccountClient.authStateManager.errorEvent.unsub(eventKey)
        agateAccountClient.authStateManager.authClearedEvent.unsub(eventKey)
        agateAccountClient.authStateManager.authStateChangedEvent.unsub(eventKey)
        agateAccountClient.authResult.errorEvent.unsub(eventKey)
        agateAccountClient.authResult.userInfoFetchedEvent.unsub(eventKey)
        agateAccountClient.dispose()
        mInitialized = false
        // Set last, so isDisposed remains false if any earlier teardown step throws.
        isDisposed = true
    }

    /**
     * The callback receives null on success; any exception from the teardown is wrapped with
     * fromInternalException.
     */
    fun dispose(callback: ExceptionCallback) {
        if (isDisposed()) {
            callback.invoke(AccountException.GeneralErrors.IS_DISPOSED)
        } else if (!isInitialized) {
            callback.invoke(AccountException.GeneralErrors.NOT_INITIALIZED)
        } else {
            try {
                dispose()
                callback.invoke(null)
            } catch (ex: Exception) {
                callback.invoke(AccountException.fromInternalException(ex))
            }
        }
    }

    /**
     * Calls ifErrorCallback with the first failing guard, in the same order as the public methods,
     * and does nothing when both pass.
     */
    private fun checkIsDisposedOrNotInitialized(ifErrorCallback: (AccountException) -> Unit) {
        if (isDisposed()) {
            ifErrorCallback(AccountException.GeneralErrors.IS_DISPOSED)
        } else if (!isInitialized) {
            ifErrorCallback(AccountException.GeneralErrors.NOT_INITIALIZED)
        }
    }

    // Wraps an enum callback so it can receive the raw AuthState from the client
    private fun convertToEnumCallback(callback: AuthStateEnumCallback?): AuthStateCallback? {
        // A null callback yields a null AuthStateCallback rather than a no-op wrapper; a null
        // state becomes a null enum, and the exception passes through unchanged.
        return if (callback == null) null else AuthStateCallback { state, exception ->
            callback.invoke(state?.authStateEnum, exception)
        }
    }

    /**
     * Receives tokenRefreshedEvent from the token service, subscribed in initialize.
     */
    override fun onAuthRefreshed(state: AuthState) {
        authRefreshedEnumListener?.onAuthRefreshedEnum(state.authStateEnum)
    }

    /**
     * Receives authStateChangedEvent from the auth state manager.
     */
    override fun onAuthStateChanged(state: AuthState) {
        authStateEnumChangedListener?.onAuthStateEnumChanged(state.authStateEnum)
    }

    /**
     * Receives authClearedEvent from the auth state manager, including clears started by
     * clearAuth.
     */
    override fun onAuthCleared(state: AuthState) {
        authClearedEnumListener?.onAuthClearedEnum(state.authStateEnum)
    }

    /**
     * Forwards the UserInfo from authResult unchanged, without converting it.
     */
    override fun onUserInfoFetched(userInfo: UserInfo) {
        userInfoFetchedListener?.onUserInfoFetched(userInfo)
    }

    /**
     * Collects the errorEvent of the client and of its token service, auth state manager and auth
     * result, plus the guard errors of the synchronous getters, all sent to the single error
     * listener.
     */
    override fun onError(exception: AccountException) {
        errorListener?.onError(exception)
    }
}
