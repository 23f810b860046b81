package com.ellevik.mangochat

import android.app.Application
import coil.Coil
import coil.ImageLoader
import com.ellevik.mangochat.data.remote.ApiConfig
import com.ellevik.mangochat.di.AppContainer
import com.ellevik.mangochat.notifications.AppForegroundState
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Application entry point.
 *
 * Builds and starts the singleton [AppContainer] and installs the app-wide Coil
 * image loader.
 */
class MangoChatApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        AppForegroundState.init()
        container = AppContainer(this)
        container.start()

        // Coil uses one app-scoped ImageLoader. Each image request to the API's own origin carries
        // the session's current Bearer token, resolved per request, when one exists.
        val authHeaderClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = container.sessionManager.currentToken
                val request = chain.request()
                val toApi = request.url.resolve("/") == ApiConfig.baseUrl.toHttpUrl().resolve("/")
                val authed = if (token != null && toApi)
                    request.newBuilder().header("Authorization", "Bearer $token").build()
                else request
                chain.proceed(authed)
            }
            .build()
        Coil.setImageLoader(
            ImageLoader.Builder(this).okHttpClient(authHeaderClient).build(),
        )
    }
}
