/*
 * Stand-in for the account server (a sign-in service, not rebuilt): a plain HTTPS server on
 * 127.0.0.1 for the example and the tests, with one test user who is signed in at once.
 * Its key pair is the keystore that the build makes and the test JVM trusts (surefire's argLine).
 *   /authorize  302 to redirect_uri with a new code and the request's state
 *   /token      authorization_code (each code once) and refresh_token grants; an unsigned id_token
 *   /userinfo   the user's claims for a valid Bearer access token, else 401
 *   /status     200 while up, 503 once down
 *   /endsession ends the user's session: every token is revoked, then 302 to
 *               post_logout_redirect_uri with the request's state
 */
package accountserver

import android.net.Uri
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Keeps its state in three stores that the handler threads share. /authorize files a grant under a
 * new code. /token removes the code or refresh token it is given and issues a new access token and
 * refresh token for the same grant, so a refresh token also works only once. /userinfo checks the
 * access-token set. revokeTokens empties the two token stores but leaves codes that were not yet
 * redeemed. Binding to port 0 lets the system pick a free port, which every endpoint address reads
 * back from the bound server. up and expiresIn are volatile so a test can change them while
 * requests run.
 */
class AccountServer : AutoCloseable {

    private class Grant(val clientId: String, val scope: String?, val nonce: String?)

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    var up = true

    /**
     * Lifetime of the tokens issued from now on, in seconds.
     */
    @Volatile
    var expiresIn = 3600L

    val issuer: String get() = "https://127.0.0.1:${server.address.port}"
    val authorizationEndpoint: Uri get() = Uri.parse("$issuer/authorize")
    val tokenEndpoint: Uri get() = Uri.parse("$issuer/token")
    val userInfoEndpoint: Uri get() = Uri.parse("$issuer/userinfo")
    val statusEndpoint: Uri get() = Uri.parse("$issuer/status")
    val endSessionEndpoint: Uri get() = Uri.parse("$issuer/endsession")

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, password)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/authorize", ::authorize)
        server.createContext("/token", ::token)
        server.createContext("/userinfo", ::userInfo)
        server.createContext("/status") { respond(it, if (up) 200 else 503, "") }
        server.createContext("/endsession", ::endSession)
        server.start()
    }

    /**
     * Forgets every token issued so far, as when the user's sessions are revoked.
     */
    fun revokeTokens() {
        refreshTokens.clear()
        accessTokens.clear()
    }

    private fun authorize(exchange: HttpExchange) {
        val params = parse(exchange.requestURI.rawQuery)
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(params.getValue("client_id"), params["scope"], params["nonce"])
        redirect(exchange, Uri.parse(params.getValue("redirect_uri")).buildUpon()
            .appendQueryParameter("code", code)
            .appendQueryParameter("state", params["state"])
            .build())
    }

    private fun endSession(exchange: HttpExchange) {
        val params = parse(exchange.requestURI.rawQuery)
        revokeTokens()
        redirect(exchange, Uri.parse(params.getValue("post_logout_redirect_uri")).buildUpon()
            .appendQueryParameter("state", params["state"])
            .build())
    }

    private fun redirect(exchange: HttpExchange, location: Uri) {
        exchange.responseHeaders.add("Location", location.toString())
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    private fun token(exchange: HttpExchange) {
        val params = parse(exchange.requestBody.bufferedReader().readText())
        val grant = when (params["grant_type"]) {
            "authorization_code" -> codes.remove(params["code"])?.takeIf { it.clientId == params["client_id"] }
            "refresh_token" -> refreshTokens.remove(params["refresh_token"])
            else -> null
        }
        if (grant == null) {
            respond(exchange, 400, JSONObject().put("error", "invalid_grant").toString())
            return
        }
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        accessTokens.add(accessToken)
        refreshTokens[refreshToken] = grant
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("iss", issuer).put("sub", USER_ID).put("aud", grant.clientId)
            .put("exp", now + expiresIn).put("iat", now).putOpt("nonce", grant.nonce)
        val response = JSONObject()
            .put("access_token", accessToken)
            .put("token_type", "Bearer")
            .put("expires_in", expiresIn)
            .put("refresh_token", refreshToken)
            .putOpt("scope", grant.scope)
            .put("id_token", base64("""{"alg":"none"}""") + "." + base64(claims.toString()) + ".")
        respond(exchange, 200, response.toString())
    }

    private fun userInfo(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in accessTokens) {
            respond(exchange, 401, "")
            return
        }
        val claims = JSONObject().put("sub", USER_ID).put("name", "Test User").put("email", "test.user@example.com")
        respond(exchange, 200, claims.toString())
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(query: String?): Map<String, String> =
        query.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun base64(text: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    override fun close() {
        server.stop(0)
    }

    companion object {
        const val USER_ID = "test-user"
    }
}
