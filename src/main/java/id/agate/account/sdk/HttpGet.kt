/*
 * An HTTP GET on a thread of its own; the answer, or the I/O failure as an AccountException, is
 * handed to the main thread.
 */
package id.agate.account.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal object HttpGet {

    fun interface Callback {
        fun invoke(code: Int, body: String?, exception: AccountException?)
    }

    @JvmStatic
    fun get(uri: Uri, bearerToken: String?, callback: Callback) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(uri.toString()).openConnection() as HttpURLConnection
                bearerToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                val code = connection.responseCode
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }
                mainHandler.post { callback.invoke(code, body, null) }
            } catch (ex: IOException) {
                mainHandler.post { callback.invoke(0, null, AccountException.fromInternalException(ex)) }
            }
        }.start()
    }
}
