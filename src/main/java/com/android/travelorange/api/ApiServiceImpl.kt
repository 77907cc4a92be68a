/*
 * Builds one shared Retrofit ApiService, which is created lazily on the first get() call. The
 * constructor sets up an OkHttp client with logging, persistent cookies and a disk cache. It then
 * builds Retrofit with Gson parsing and RxJava2 call adaptation. Callers reach the service only
 * through get().apiService.
 */
package com.android.travelorange.api

import com.android.travelorange.App
import com.android.travelorange.Candy
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor

import java.io.File

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.logging.HttpLoggingInterceptor.Level.BODY
import okhttp3.logging.HttpLoggingInterceptor.Level.NONE

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 接口服务实现
 *
 * kotlin 的单例模式快捷生成方式 companion object
 */
class ApiServiceImpl private constructor() {

    val apiService: ApiService

    init {
        val client = OkHttpClient.Builder()
        // Full request and response bodies are logged only when Candy.DEBUG is true; otherwise
        // logging is off.
        client.addInterceptor(HttpLoggingInterceptor().setLevel(if (Candy.DEBUG) BODY else NONE))
        // Cookies are kept in SharedPreferences, so a session cookie survives app restarts.
        client.cookieJar(PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(App.get())))
        val cacheFile = File(App.get().cacheDir, "okHttpCache")
        //设置缓存 300M
        val cache = Cache(cacheFile, (300 * 1024 * 1024).toLong())
        client.cache(cache)

        val retrofit = Retrofit.Builder()
                .baseUrl(Candy.serverUrl)
                .client(client.build())
                //json 转javabean解析
                .addConverterFactory(GsonConverterFactory.create())
                //使rxjava2 生效
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        apiService = retrofit.create(ApiService::class.java)
    }

    companion object {

        @Volatile
        private var apiServiceImpl: ApiServiceImpl? = null

        fun get(): ApiServiceImpl {
            if (apiServiceImpl == null) {
                // The volatile field and second null check inside the lock stop two threads from
                // each building a client.
                synchronized(ApiServiceImpl::class.java) {
                    if (apiServiceImpl == null) {
                        apiServiceImpl = ApiServiceImpl()
                    }
                }
            }
            return apiServiceImpl!!
        }

    }
}
