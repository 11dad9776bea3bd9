/*
 * Reads the session for the app: its state, scope and tokens, and the user's claims from the
 * user-info endpoint. Java, so that Kotlin sees both getAuthState() and the authState property.
 */
package id.agate.account.sdk;

import id.agate.account.sdk.callback.AccessTokenCallback;
import id.agate.account.sdk.callback.AuthStateCallback;
import id.agate.account.sdk.callback.IdTokenCallback;
import id.agate.account.sdk.callback.UserInfoCallback;
import id.agate.account.sdk.event.BaseEvent;
import id.agate.account.sdk.event.ErrorListener;
import id.agate.account.sdk.event.UserInfoFetchedListener;
import id.agate.account.sdk.model.AuthStateEnum;
import id.agate.account.sdk.model.UserInfo;
import java.util.Set;
import net.openid.appauth.AuthState;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthResult {

    /**
     * Only getUserInfo raises this event, through fail; the token and scope readers report
     * failures to their callback or by throwing.
     */
    public final BaseEvent<ErrorListener> errorEvent = new BaseEvent<>();
    public final BaseEvent<UserInfoFetchedListener> userInfoFetchedEvent = new BaseEvent<>();

    /**
     * Nothing is cached here: each read asks the manager again, so it sees whatever state
     * TokenService or a browser flow last put in place.
     */
    private final AuthStateManager authStateManager;
    private final TokenService tokenService;

    public AuthResult(AuthStateManager authStateManager, TokenService tokenService) {
        this.authStateManager = authStateManager;
        this.tokenService = tokenService;
    }

    /**
     * Returns the manager's current object itself, the same one that TokenService updates in place
     * and then saves.
     */
    public AuthState getAuthState() {
        return authStateManager.getCurrent();
    }

    /**
     * getAuthStateEnum is the authStateEnum extension, reached from Java through the
     * AuthStateEnums file class.
     */
    public AuthStateEnum getAuthStateEnum() {
        return AuthStateEnums.getAuthStateEnum(getAuthState());
    }

    /**
     * Throws the shared template itself rather than a copy made by fromTemplate.
     */
    private AuthState getAuthorizedState() throws AccountException {
        AuthState state = getAuthState();
        if (!state.isAuthorized()) {
            throw AccountException.AuthorizationErrors.NOT_AUTHORIZED;
        }
        return state;
    }

    public String getScope() throws AccountException {
        return getAuthorizedState().getScope();
    }

    public Set<String> getScopeSet() throws AccountException {
        return getAuthorizedState().getScopeSet();
    }

    public String getRefreshToken() throws AccountException {
        return getAuthorizedState().getRefreshToken();
    }

    /**
     * Calls back with the authorized state, its tokens made fresh first when ensureFresh is set.
     */
    private void withAuthorizedState(boolean ensureFresh, AuthStateCallback callback) {
        // The state is read again on the last branch rather than reused, so both reads go to the
        // manager.
        if (!getAuthState().isAuthorized()) {
            callback.invoke(null, AccountException.AuthorizationErrors.NOT_AUTHORIZED);
        } else if (ensureFresh) {
            // TokenService refreshes first when the tokens need it, saves the state and calls
            // back; its failures also reach TokenService.errorEvent.
            tokenService.performActionWithFreshTokens(callback);
        } else {
            callback.invoke(getAuthState(), null);
        }
    }

    public void getAccessToken(boolean ensureFresh, AccessTokenCallback callback) {
        // On failure the state is null, so the token passed on is null alongside the exception; on
        // success the exception is null.
        withAuthorizedState(ensureFresh, (state, exception) ->
                callback.invoke(state == null ? null : state.getAccessToken(), exception));
    }

    public void getIdToken(boolean ensureFresh, IdTokenCallback callback) {
        withAuthorizedState(ensureFresh, (state, exception) ->
                callback.invoke(state == null ? null : state.getIdToken(), exception));
    }

    /**
     * Asks the user-info endpoint with the access token; the claims reach userInfoFetchedEvent
     * and the callback, a failure errorEvent and the callback.
     */
    public void getUserInfo(boolean ensureFresh, UserInfoCallback callback) {
        // The callback gets either a state or an exception, so past the exception check the state
        // is non-null.
        withAuthorizedState(ensureFresh, (state, exception) -> {
            if (exception != null) {
                fail(exception, callback);
                return;
            }
            // HttpGet delivers on the main thread; on an I/O failure the code is 0 and
            // httpException is set.
            HttpGet.get(tokenService.getAuthConfig().getUserInfoEndpoint(), state.getAccessToken(), (code, body, httpException) -> {
                if (httpException != null) {
                    fail(httpException, callback);
                } else if (code / 100 != 2) {
                    fail(AccountException.fromInternalException(new IllegalStateException("user info request failed with HTTP " + code)), callback);
                } else {
                    try {
                        // Listeners hear the claims before the callback does.
                        UserInfo userInfo = new UserInfo(new JSONObject(body));
                        for (UserInfoFetchedListener listener : userInfoFetchedEvent) {
                            listener.onUserInfoFetched(userInfo);
                        }
                        callback.invoke(userInfo, null);
                    } catch (JSONException ex) {
                        // A body that is not a JSON object is reported as code 1000 with the parse
                        // error as cause.
                        fail(AccountException.fromInternalException(ex), callback);
                    }
                }
            });
        });
    }

    /**
     * Listeners are told first, then the callback gets null and the exception.
     */
    private void fail(AccountException exception, UserInfoCallback callback) {
        for (ErrorListener listener : errorEvent) {
            listener.onError(exception);
        }
        callback.invoke(null, exception);
    }
}
