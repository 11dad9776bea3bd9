/*
 * Holds the session as an AppAuth AuthState and keeps it in the app's SharedPreferences as
 * AppAuth's own JSON, together with the config that it was made for, so that a later start with
 * the same config finds it again and a changed config starts unauthorized.
 */
package id.agate.account.sdk

import android.content.Context
import id.agate.account.sdk.callback.AuthStateCallback
import id.agate.account.sdk.event.AuthClearedListener
import id.agate.account.sdk.event.AuthStateChangedListener
import id.agate.account.sdk.event.BaseEvent
import id.agate.account.sdk.event.ErrorListener
import net.openid.appauth.AuthState
import org.json.JSONException

class AuthStateManager(context: Context, private val authConfig: AuthConfig) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    val errorEvent: BaseEvent<ErrorListener> = BaseEvent()
    val authStateChangedEvent: BaseEvent<AuthStateChangedListener> = BaseEvent()
    val authClearedEvent: BaseEvent<AuthClearedListener> = BaseEvent()

    /**
     * Empty until checkConfigChange reads the saved state.
     */
    var current: AuthState = AuthState()
        private set

    /**
     * Everything that the saved session depends on; a session made under another config is cleared.
     */
    private val configKey: String = listOf(
        authConfig.clientId, authConfig.redirectUri, authConfig.scope,
        authConfig.providerConfiguration.toJsonString(), authConfig.userInfoEndpoint
    ).joinToString("\n")

    /**
     * Reads the saved state, clears it when it was made under another config, and calls back with
     * the current state.
     */
    fun checkConfigChange(callback: AuthStateCallback) {
        val state = try {
            current = readState()
            if (preferences.getString(KEY_CONFIG, null) == configKey) {
                current
            } else {
                preferences.edit().putString(KEY_CONFIG, configKey).apply()
                clearState()
            }
        } catch (ex: RuntimeException) {
            callback.invoke(null, AccountException.fromInternalException(ex))
            return
        }
        callback.invoke(state, null)
    }

    private fun readState(): AuthState {
        val json = preferences.getString(KEY_STATE, null) ?: return AuthState()
        return try {
            AuthState.jsonDeserialize(json)
        } catch (ex: JSONException) {
            val exception = AccountException.fromInternalException(ex)
            errorEvent.forEach { it.onError(exception) }
            AuthState()
        }
    }

    /**
     * Replaces the state with an empty one for the provider configuration.
     */
    fun clearState(): AuthState {
        val state = replaceState(AuthState(authConfig.providerConfiguration))
        authClearedEvent.forEach { it.onAuthCleared(state) }
        return state
    }

    /**
     * Runs block once the current state carries the provider configuration.
     */
    fun callWhenAuthConfigured(block: () -> Unit) {
        if (current.authorizationServiceConfiguration == null) {
            replaceState(AuthState(authConfig.providerConfiguration))
        }
        block()
    }

    /**
     * Makes state the current one, saves it and tells the state listeners; also used after the
     * current state was updated in place.
     */
    fun replaceState(state: AuthState): AuthState {
        current = state
        preferences.edit().putString(KEY_STATE, state.jsonSerializeString()).apply()
        authStateChangedEvent.forEach { it.onAuthStateChanged(state) }
        return state
    }

    companion object {
        private const val PREFERENCES_NAME = "id.agate.account.sdk.auth_state"
        private const val KEY_STATE = "state"
        private const val KEY_CONFIG = "config"
    }
}
