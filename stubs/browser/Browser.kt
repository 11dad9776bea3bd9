/*
 * Stand-in for the browser: takes the authorization or end-session address that AuthActivity
 * opens, asks the server without following redirects, and gives back the redirect address that it
 * answers with.
 */
package browser

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

object Browser {

    fun open(uri: Uri): Uri {
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        check(connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) { "no redirect from $uri" }
        return Uri.parse(connection.getHeaderField("Location"))
    }
}
