/*
 * Stand-in for the ad SDK's VAST error details, which VastEventListener names; the ad SDK is not rebuilt.
 */
package com.garleno.sdk.utils;

public class VastErrorInfo {
}
