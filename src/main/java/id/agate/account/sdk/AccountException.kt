/*
 * The one exception type that the SDK hands to apps. Each template below is an AccountException
 * itself, with a code that tells it apart; fromTemplate and fromInternalException make new ones
 * that carry a cause.
 */
package id.agate.account.sdk

/**
 * The code tells one failure from another; equals is not overridden, so two exceptions are equal
 * only when they are the same object, which is why most checks compare code.
 */
class AccountException(
    val code: Int,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause) {

    /**
     * For example, NOT_INITIALIZED prints as "AccountException(1002): The SDK is not initialized",
     * and a cause, when there is one, is appended as ", cause: " and its own toString.
     */
    override fun toString(): String = "AccountException($code): $message" + (cause?.let { ", cause: $it" } ?: "")

    /**
     * Each template is a single shared object made once; fromTemplate makes a fresh one when a
     * cause has to be attached.
     */
    object GeneralErrors {
        @JvmField val INTERNAL_ERROR = AccountException(1000, "Internal error")
        @JvmField val IS_DISPOSED = AccountException(1001, "The SDK is disposed")
        @JvmField val NOT_INITIALIZED = AccountException(1002, "The SDK is not initialized")
        @JvmField val ALREADY_INITIALIZED = AccountException(1003, "The SDK is already initialized")
        @JvmField val ALREADY_AUTHORIZED = AccountException(1004, "The user is already authorized")
        @JvmField val ALREADY_UNAUTHORIZED = AccountException(1005, "The user is already unauthorized")
        @JvmField val SERVER_NOT_HEALTHY = AccountException(1006, "The account server is not healthy")
    }

    /**
     * USER_CANCELED exists here as 2003 and under EndSessionErrors as 3004, so the code tells a
     * canceled sign-in from a canceled end session.
     */
    object AuthorizationErrors {
        @JvmField val IS_IN_AUTH_PROCESS = AccountException(2001, "An authorization is already running")
        @JvmField val NOT_AUTHORIZED = AccountException(2002, "The user is not authorized")
        @JvmField val USER_CANCELED = AccountException(2003, "The user canceled the sign-in")
    }

    object EndSessionErrors {
        @JvmField val IS_IN_END_SESSION_PROCESS = AccountException(3001, "An end session is already running")
        @JvmField val APP_NOT_SUPPORT_END_SESSION = AccountException(3002, "The app has no end-session redirect")
        @JvmField val SERVER_DO_NOT_HAVE_END_SESSION = AccountException(3003, "The account server has no end-session endpoint")
        @JvmField val USER_CANCELED = AccountException(3004, "The user canceled the end session")
    }

    companion object {
        /**
         * Copies the template's code and message into a new exception; the elvis only covers
         * Throwable.message being nullable in its type.
         */
        @JvmStatic
        fun fromTemplate(template: AccountException, cause: Throwable?): AccountException =
            AccountException(template.code, template.message ?: "", cause)

        /**
         * Any throwable is reported under code 1000 with itself as cause, so a JSONException
         * becomes AccountException(1000) whose cause is that JSONException.
         */
        @JvmStatic
        fun fromInternalException(ex: Throwable): AccountException =
            fromTemplate(GeneralErrors.INTERNAL_ERROR, ex)
    }
}
