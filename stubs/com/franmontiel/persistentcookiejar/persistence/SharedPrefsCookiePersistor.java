// Stand-in for the PersistentCookieJar library's SharedPrefsCookiePersistor: keeps persistent cookies in
// SharedPreferences, each as its Set-Cookie header text.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {
    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            String[] parts = ((String) value).split("\n", 2);
            Cookie cookie = Cookie.parse(new HttpUrl.Builder().scheme("https").host(parts[0]).build(), parts[1]);
            if (cookie != null) cookies.add(cookie);
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        // The library stores each cookie serialized to hex; here it is the domain, a newline and
        // the Set-Cookie text, which loadAll reparses against an https URL.
        for (Cookie cookie : cookies) editor.putString(key(cookie), cookie.domain() + "\n" + cookie);
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) editor.remove(key(cookie));
        editor.apply();
    }

    private static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }
}
