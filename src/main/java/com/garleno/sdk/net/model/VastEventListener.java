/*
 * Callback pair reporting either a failure, with its exception and error info, or success.
 */
package com.garleno.sdk.net.model;

import com.garleno.sdk.utils.VastErrorInfo;

public interface VastEventListener {

    void onVastError(Exception cause, VastErrorInfo errorInfo);

    void onVastSuccess();

}
