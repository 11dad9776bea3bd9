/*
 * The short toasts that login and logout show when the app asks for them.
 */
package id.agate.account.sdk

import android.content.Context
import android.widget.Toast

class ToastBuilder(private val context: Context) {

    fun showDefaultLoginToast() {
        Toast.makeText(context, "Signed in", Toast.LENGTH_SHORT).show()
    }

    fun showDefaultLogoutToast() {
        Toast.makeText(context, "Signed out", Toast.LENGTH_SHORT).show()
    }
}
