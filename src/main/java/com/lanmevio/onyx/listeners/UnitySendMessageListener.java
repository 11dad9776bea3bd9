/*
 * Relays every authentication callback to the Unity side through Agate.SendUnityMessage, sending
 * one "Internal"-prefixed handler name plus a single string payload per event. Events with no data
 * send an empty string, so each message keeps the same two-argument shape.
 */
package com.lanmevio.onyx.listeners;

import com.lanmevio.onyx.Agate;

public class UnitySendMessageListener implements AuthStateListener {

    @Override
    public void OnInitialized() {
        Agate.SendUnityMessage("InternalOnInitialized", "");    
    }

    @Override
    public void OnError(String errorMessage) {
        Agate.SendUnityMessage("InternalOnError", errorMessage);   
    }

    @Override
    public void OnCanceled() {
        Agate.SendUnityMessage("InternalOnCanceled", "");   
    }

    @Override
	public void OnAuthorized(String accessToken, long accessTokenExpiration, String refreshToken, String idToken) {
        // The four values are joined with "|" in a fixed order: access token, expiration, refresh
        // token, ID token. The receiver must split on "|" in that order. A null token is written
        // as the text "null".
        Agate.SendUnityMessage("InternalOnAuthorized", accessToken + "|" + accessTokenExpiration + "|" + refreshToken + "|" + idToken);   
    }

    @Override
    public void OnUserInfo(String userInfo) {
        Agate.SendUnityMessage("InternalOnUserInfo", userInfo);   
    }

    @Override
    public void OnStateChanged(int state) {
        // The int state goes over as decimal text, such as "3".
        Agate.SendUnityMessage("InternalOnStateChanged", String.valueOf(state));   
    }

    @Override
    public void OnAuthFailed(String error) {
        Agate.SendUnityMessage("InternalOnAuthFailed", error);   
    }

    @Override
    public void OnSignOut() {
        Agate.SendUnityMessage("InternalOnSignOut", "");   
    }
}
