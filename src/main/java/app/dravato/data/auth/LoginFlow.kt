package app.dravato.data.auth

import app.dravato.data.api.ChildDto
import app.dravato.data.api.PaginatedDto
import app.dravato.data.api.ProfileDto
import app.dravato.data.prefs.SessionStore
import app.dravato.domain.NormalizedServerUrl
import app.dravato.domain.normalizeServerUrl
import app.dravato.log.BbLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Parent auth flow. The web login page (session cookie + CSRF token) is
 * only used to read the API token out of /api/profile; cookies are
 * handled explicitly per request and never stored. All steps run on
 * [Dispatchers.IO].
 */
class LoginFlow(
    private val client: OkHttpClient,
    private val json: Json,
    private val sessionStore: SessionStore,
) {
    private val TAG = BbLog.TAG_LOGIN

    /**
     * @param serverUrl raw address as typed; normalized here via
     *   [normalizeServerUrl].
     */
    suspend fun login(
        serverUrl: String,
        username: String,
        password: String,
    ): LoginResult = withContext(Dispatchers.IO) {
        // Outside the try, so anything normalizeServerUrl throws reaches the caller instead of
        // becoming Unreachable.
        val url = normalizeServerUrl(serverUrl)
        try {
            // CancellationException is rethrown so coroutine cancellation is not reported as an
            // Unreachable login.
            loginChecked(url, username.trim(), password)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoginResult.Failure(LoginError.Unreachable)
        }
    }

    /**
     * Verifies a pasted API key against this server's /api/children/,
     * confirms at least one child exists, then (best-effort) fetches
     * /api/profile for a display name - a failure there doesn't fail the
     * login. On success the key is stored like one obtained from the
     * username/password path.
     */
    suspend fun loginWithToken(serverUrl: String, apiKey: String): LoginResult =
        withContext(Dispatchers.IO) {
            val url = normalizeServerUrl(serverUrl)
            try {
                tokenChecked(url, apiKey.trim())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LoginResult.Failure(LoginError.Unreachable)
            }
        }

    /**
     * Lightweight reachability check. Any HTTP answer to
     * GET /api/children/?limit=1 (including 401) counts as reachable,
     * except a 404, which is reported as [UrlVerifyResult.HttpError].
     */
    suspend fun verifyUrl(rawUrl: String): UrlVerifyResult = withContext(Dispatchers.IO) {
        try {
            val url = normalizeServerUrl(rawUrl)
            val request = Request.Builder()
                .url("${url.url}/api/children/?limit=1")
                .get()
                .build()
            // use closes the response so the connection is released on every branch.
            client.newCall(request).execute().use { response ->
                if (response.code == 404) {
                    UrlVerifyResult.HttpError(404)
                } else {
                    // Any non-404 answer, including 401 or 5xx, counts as reached.
                    UrlVerifyResult.Reached(url, url.isCleartext)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UrlVerifyResult.Unreachable
        }
    }

    private suspend fun tokenChecked(
        server: NormalizedServerUrl,
        apiKey: String,
    ): LoginResult {
        // A key that is blank after trimming is rejected without any network call.
        if (apiKey.isEmpty()) {
            return LoginResult.Failure(LoginError.BadCredentials)
        }
        val baseUrl = server.url

        client.newCall(
            Request.Builder()
                .url("$baseUrl/api/children/?limit=1")
                .get()
                .header("Authorization", "Token $apiKey")
                .build()
        ).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                return LoginResult.Failure(LoginError.BadCredentials)
            }
            if (!response.isSuccessful) {
                return LoginResult.Failure(LoginError.HttpError(response.code))
            }
            // A body that doesn't parse as a children page is reported as HttpError carrying the
            // 2xx status it arrived with.
            val childrenPage = runCatching {
                json.decodeFromString(
                    PaginatedDto.serializer(ChildDto.serializer()),
                    response.body?.string().orEmpty(),
                )
            }.getOrNull() ?: return LoginResult.Failure(LoginError.HttpError(response.code))

            // count comes from the paginated envelope, so limit=1 still reports the server's total
            // number of children.
            if (childrenPage.count == 0) {
                return LoginResult.Failure(LoginError.NoChildren)
            }
        }

        // Best effort: an unreachable or unreadable profile only loses the display name.
        val userLabel = runCatching {
            client.newCall(
                Request.Builder()
                    .url("$baseUrl/api/profile")
                    .get()
                    .header("Authorization", "Token $apiKey")
                    .build()
            ).execute()
        }.getOrNull()?.use { response ->
            runCatching {
                json.decodeFromString(
                    ProfileDto.serializer(),
                    response.body?.string().orEmpty(),
                )
            }.getOrNull()?.user?.username
        }

        // A missing or blank username falls back to the fixed label "API key".
        val displayName = userLabel?.takeIf { it.isNotBlank() } ?: "API key"
        sessionStore.saveLogin(baseUrl, apiKey, displayName)
        // Only the display name is logged, never the key.
        BbLog.d(TAG, "pasted key stored (user=$displayName)")
        return LoginResult.Success(server, apiKey)
    }

    private suspend fun loginChecked(
        server: NormalizedServerUrl,
        username: String,
        password: String,
    ): LoginResult {
        val baseUrl = server.url

        // Step 1: fetch the login page for a CSRF token + cookie.
        val loginPageRequest = Request.Builder()
            .url("$baseUrl/login/")
            .get()
            .build()

        // Both vals are assigned inside use; every early return leaves before they are read.
        val csrfCookie: String
        val csrfToken: String
        client.newCall(loginPageRequest).execute().use { response ->
            if (!response.isSuccessful) {
                return LoginResult.Failure(LoginError.HttpError(response.code))
            }
            val pageCookies = parseSetCookies(response)
            csrfCookie = pageCookies["csrftoken"]
                ?: return LoginResult.Failure(LoginError.HttpError(response.code))
            val html = response.body?.string()
            csrfToken = extractCsrfInput(html)
                ?: return LoginResult.Failure(LoginError.HttpError(response.code))
            BbLog.d(TAG, "csrf fetched (${response.code})")
        }

        // Step 2: POST the credentials. A successful login shows up as a
        // redirect response carrying a session cookie.
        val formBody = FormBody.Builder()
            .add("username", username)
            .add("password", password)
            .add("csrfmiddlewaretoken", csrfToken)
            .add("next", "/")
            .build()

        // The csrftoken cookie is set by hand because cookies are never stored between requests.
        // It must accompany the form's csrfmiddlewaretoken.
        val postRequest = Request.Builder()
            .url("$baseUrl/login/")
            .post(formBody)
            .header("Cookie", "csrftoken=$csrfCookie")
            .header("Referer", "$baseUrl/login/")
            .build()

        val postedCookies: Map<String, String>
        client.newCall(postRequest).execute().use { response ->
            val cookies = parseSetCookies(response)
            // Map `+` lets the right side win, so a csrftoken re-set by the POST response replaces
            // the login-page value. For example, page "a1" and POST "b2" give csrftoken=b2
            // alongside sessionid.
            postedCookies = mapOf("csrftoken" to csrfCookie) + cookies
            val hasSession = cookies["sessionid"] != null
            BbLog.d(
                TAG,
                "form posted status=${response.code} session=$hasSession",
            )

            // Order matters: 403 is checked first, then any 2xx, and only then redirect plus
            // sessionid. So a 302 without sessionid becomes HttpError(302), not BadCredentials.
            when {
                response.code == 403 -> return LoginResult.Failure(LoginError.BadCredentials)
                // A 200 here means the view re-rendered the login form
                // (invalid credentials) rather than redirecting.
                response.isSuccessful -> return LoginResult.Failure(LoginError.BadCredentials)
                !response.isRedirect || !hasSession ->
                    return LoginResult.Failure(LoginError.HttpError(response.code))
                else -> Unit
            }
        }

        // Step 3: read the API token from /api/profile using the
        // session cookie; the next step's /api/children/ call uses the token.
        val profileRequest = Request.Builder()
            .url("$baseUrl/api/profile")
            .get()
            .header("Cookie", buildCookieHeader(postedCookies))
            .build()

        // A 401/403 makes the block yield null, which the trailing elvis turns into
        // BadCredentials. Other failures return HttpError directly, so apiToken is never null past
        // this point.
        val apiToken = client.newCall(profileRequest).execute().use { response ->
            BbLog.d(TAG, "profile fetched (${response.code})")
            if (response.code == 401 || response.code == 403) {
                return@use null
            }
            if (!response.isSuccessful) {
                return LoginResult.Failure(LoginError.HttpError(response.code))
            }
            runCatching {
                json.decodeFromString(ProfileDto.serializer(), response.body?.string().orEmpty())
            }.getOrNull()?.apiKey ?: return LoginResult.Failure(
                LoginError.HttpError(response.code),
            )
        } ?: return LoginResult.Failure(LoginError.BadCredentials)

        // Step 4: verify /api/children/ works with the new token, and
        // doubles as the no-children check.
        val childrenRequest = Request.Builder()
            .url("$baseUrl/api/children/?limit=1")
            .get()
            .header("Authorization", "Token $apiToken")
            .build()

        client.newCall(childrenRequest).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                return LoginResult.Failure(LoginError.BadCredentials)
            }
            if (!response.isSuccessful) {
                return LoginResult.Failure(LoginError.HttpError(response.code))
            }
            val childrenPage = runCatching {
                json.decodeFromString(
                    PaginatedDto.serializer(ChildDto.serializer()),
                    response.body?.string().orEmpty(),
                )
            }.getOrNull() ?: return LoginResult.Failure(LoginError.HttpError(response.code))

            if (childrenPage.count == 0) {
                return LoginResult.Failure(LoginError.NoChildren)
            }
        }

        // The trimmed username is stored as the display name.
        sessionStore.saveLogin(baseUrl, apiToken, username)
        BbLog.d(TAG, "key stored for user=$username")
        return LoginResult.Success(server, apiToken)
    }

    private fun parseSetCookies(response: Response): Map<String, String> {
        val cookies = mutableMapOf<String, String>()
        response.headers("Set-Cookie").forEach { setCookie ->
            val nameValue = setCookie.substringBefore(';')
            // limit = 2 keeps any '=' inside the value: "a=b=c; Path=/" gives name "a", value
            // "b=c". Attributes after the first ';' are dropped, and a later header with the same
            // name overwrites an earlier one.
            val parts = nameValue.split('=', limit = 2)
            if (parts.size == 2) {
                cookies[parts[0].trim()] = parts[1].trim()
            }
        }
        return cookies
    }

    /**
     * For example, {csrftoken=abc, sessionid=xyz} gives "csrftoken=abc; sessionid=xyz".
     */
    private fun buildCookieHeader(cookies: Map<String, String>): String =
        cookies.entries.joinToString("; ") { (key, value) -> "$key=$value" }

    /**
     * Finds the `<input name="csrfmiddlewaretoken" value="...">` field in
     * the login page HTML and returns its value.
     */
    internal fun extractCsrfInput(html: String?): String? {
        if (html == null) return null
        // Only double-quoted name/value attributes are recognized; single-quoted or unquoted
        // attributes are not matched.
        val inputRegex = Regex("""<input[^>]*>""")
        for (match in inputRegex.findAll(html)) {
            val tag = match.value
            val name = Regex("""name="([^"]*)"""").find(tag)?.groupValues?.get(1)
            if (name == "csrfmiddlewaretoken") {
                // Returns from the first input named csrfmiddlewaretoken even when it has no value
                // attribute; later inputs are not searched.
                return Regex("""value="([^"]*)"""").find(tag)?.groupValues?.get(1)
            }
        }
        return null
    }
}
