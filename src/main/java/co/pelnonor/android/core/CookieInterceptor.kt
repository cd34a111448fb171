package co.pelnonor.android.core

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieInterceptor : CookieJar {
    private val cookieStore = mutableMapOf<String, List<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces only the stored one of the same name, domain and path.
        cookieStore[url.host] = cookieStore[url.host].orEmpty().filter { old ->
            cookies.none { it.name == old.name && it.domain == old.domain && it.path == old.path }
        } + cookies
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookieStore[url.host] ?: emptyList()
    }
}
