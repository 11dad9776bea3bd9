/*
 * Tells whether the account server is up. ServerStatusChecker, the SDK's own checker, asks the
 * server's status address: a 2xx answer is Healthy, any other Unhealthy, an I/O failure an error.
 */
package id.agate.account.sdk

import android.net.Uri
import id.agate.account.sdk.callback.ServerStatusCallback
import id.agate.account.sdk.model.ServerStatus

interface IServerStatusChecker {
    fun checkStatus(callback: ServerStatusCallback)
}

class ServerStatusChecker(private val statusUri: Uri) : IServerStatusChecker {

    override fun checkStatus(callback: ServerStatusCallback) {
        HttpGet.get(statusUri, null) { code, _, exception ->
            when {
                exception != null -> callback.invoke(null, exception)
                code in 200..299 -> callback.invoke(ServerStatus.Healthy, null)
                else -> callback.invoke(ServerStatus.Unhealthy, null)
            }
        }
    }
}
