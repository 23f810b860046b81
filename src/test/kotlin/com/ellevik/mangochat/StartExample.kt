package com.ellevik.mangochat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ellevik.mangochat.notifications.AppForegroundState
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app started as its users start it here: the stub chat server on 127.0.0.1 and MainActivity in
 * Robolectric, its host. Not part of the test run; `mvn -B test -Dtest=StartExample` starts it and
 * leaves a screenshot of the first screen in target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    companion object {
        @JvmStatic @BeforeClass
        fun startServer() { TestServer.server }
    }

    @Test
    fun start() {
        // The host's part: Robolectric creates no content provider from the manifest, and this one ties
        // the app's foreground state to its activities.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ellevik.mangochat.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.window.decorView
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        check(AppForegroundState.isForeground())
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
