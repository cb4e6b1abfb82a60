/*
 * Provides the shared test setup. A JUnit rule prepares the key store, certificate trust and a
 * synchronous WorkManager before each test and stops the stub servers afterwards. A polling wait
 * covers results that AppState delivers from background threads, and an application-context
 * accessor serves every test.
 */
package cz.fenlezo.mobile

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import stubs.ShopApiServer

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The host's part that Robolectric leaves out: the AndroidKeyStore provider, WorkManager's start-up
 *  initialisation, and trust in the stub shop server's certificate. Use as @get:Rule(order = 0). */
class TestHost : ExternalResource() {
    // Every server made through server() is kept here so that after() can stop them all.
    private val servers = mutableListOf<ShopApiServer>()

    override fun before() {
        AndroidKeyStoreProvider.install()
        ShopApiServer.trustItsCertificate()
        // SynchronousExecutor runs queued work on the calling thread, so scheduled checks run as
        // soon as they are enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(appContext, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    override fun after() = servers.forEach { it.stop() }

    /** A stub shop server on its data file (stubs/shop-a.json or shop-b.json). */
    fun server(dataFile: String, token: String = "token-$dataFile") = ShopApiServer(File("stubs/$dataFile"), token).also { servers += it }

    // The default token matches server()'s default for shop-a.json, so shops on the first stub
    // connect without naming a token.
    fun shop(server: ShopApiServer, name: String, token: String = "token-shop-a.json", id: String = name, group: String = "") =
        ShopConnection(id = id, name = name, apiUrl = server.apiUrl, token = token, group = group)
}

/** Idles the main looper until the condition holds: AppState works on its own threads, then posts. */
fun awaitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling runs what has been posted to the main thread, where AppState's results arrive.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Once the time is up, check throws IllegalStateException, failing the test with the
        // timeout in the message.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
