/*
 * Stand-in for androidx.browser's CustomTabsServiceConnection, which is not served: AppAuth's
 * AuthorizationService only needs the class to load. No custom tab is ever bound here.
 */
package androidx.browser.customtabs

abstract class CustomTabsServiceConnection
