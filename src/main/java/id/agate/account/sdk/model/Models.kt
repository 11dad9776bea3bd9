/*
 * What the SDK reports to an app: the session's state, the account server's status and the
 * user's claims.
 */
package id.agate.account.sdk.model

import org.json.JSONObject

enum class AuthStateEnum {
    Authorized,
    AuthorizedNeedsRefresh,
    AuthorizedExpired,
    Unauthorized
}

enum class ServerStatus {
    Healthy,
    Unhealthy
}

/**
 * The user-info endpoint's claims as the server sent them.
 */
class UserInfo(val claims: JSONObject) {
    override fun toString(): String = claims.toString()
}
