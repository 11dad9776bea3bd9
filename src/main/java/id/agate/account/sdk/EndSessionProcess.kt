/*
 * Marks an end session as running: AgateAccountClient keeps one in a holder until it finishes.
 */
package id.agate.account.sdk

import android.content.Context

class EndSessionProcess(
    val context: Context,
    val authConfig: AuthConfig,
    val authStateManager: AuthStateManager,
    val tokenService: TokenService
)
