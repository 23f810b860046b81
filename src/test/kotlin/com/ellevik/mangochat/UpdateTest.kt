/*
 * Tests the app's update flow against an update offered by the stub server. Each test offers a
 * build file, starts updateManager, and then follows the dialog through download, hash check and
 * the installer intent. The server reads the file each time it is asked, so rewriting the temp
 * file changes what is served, and @After removes the offer.
 */
package com.ellevik.mangochat

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ellevik.mangochat.updater.AndroidInstallState
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    /**
     * A repeating pattern of 0..250, so a reversed copy is different and its hash differs too.
     */
    private val bytes = ByteArray(100_000) { (it % 251).toByte() }
    private val apk = File.createTempFile("mangochat", ".apk").apply { writeBytes(bytes) }

    @After
    fun noUpdate() = TestServer.server.clearUpdate()

    /**
     * The offer is set before start, so the manager's first check already sees it.
     */
    private fun offer(versionCode: Long) {
        TestServer.server.setUpdate(versionCode, "1.$versionCode", apk, "Исправления")
        app.container.updateManager.start()
    }

    /**
     * Once the state is ReadyToInstall, the next activity the app started should be the installer.
     */
    private fun installed(): Intent {
        waitUntil { app.container.updateManager.installState.value == AndroidInstallState.ReadyToInstall }
        return shadowOf(app).nextStartedActivity
    }

    private fun dialogShown() = rule.onAllNodes(androidx.compose.ui.test.hasText("Доступно обновление", substring = true))
        .fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aNewerBuildIsOfferedDownloadedCheckedAndHandedToTheInstaller() {
        offer(5)
        waitFor("Доступно обновление v1.5")
        rule.onNodeWithText("Обновить").performClick()
        val intent = installed()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        // The download should be kept in the cache as updates/mangochat-<versionCode>.apk with
        // exactly the served bytes.
        assertArrayEquals(bytes, File(app.cacheDir, "updates/mangochat-5.apk").readBytes())
    }

    @Test
    fun aHashMismatchShowsTheErrorAndARetrySucceedsOnceTheFileMatches() {
        offer(6)
        waitFor("Обновить")
        // The info, with the hash of the original bytes, was already fetched. Reversing the file
        // now makes the downloaded bytes mismatch that hash.
        apk.writeBytes(bytes.reversedArray())
        rule.onNodeWithText("Обновить").performClick()
        waitFor("Контрольная сумма не совпадает")
        apk.writeBytes(bytes)
        rule.onNodeWithText("Ещё раз").performClick()
        assertEquals(Intent.ACTION_VIEW, installed().action)
    }

    @Test
    fun theSameVersionIsNotOfferedAndLaterDismissesANewerOne() {
        offer(BuildConfig.VERSION_CODE.toLong())
        val end = System.currentTimeMillis() + 1500
        // The main looper is idled for 1.5 seconds, which is enough time for any offer dialog to
        // appear.
        waitUntil { System.currentTimeMillis() > end }
        assertTrue(!dialogShown())
        offer(7)
        waitFor("Доступно обновление v1.7")
        rule.onNodeWithText("Позже").performClick()
        // "Позже" should close the dialog within five seconds.
        rule.waitUntil(5_000) { !dialogShown() }
    }
}
