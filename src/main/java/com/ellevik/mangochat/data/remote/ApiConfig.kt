package com.ellevik.mangochat.data.remote

/**
 * Базовый URL сервера.
 */
object ApiConfig {
    /**
     * Compile-time constant, so it can be used in annotation arguments.
     */
    const val BASE_URL: String = "https://server.example"

    /** Read at run time: the system property "mangochat.baseUrl" overrides [BASE_URL]. */
    val baseUrl: String get() = System.getProperty("mangochat.baseUrl") ?: BASE_URL
}
