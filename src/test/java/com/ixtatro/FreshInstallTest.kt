/*
 * Runs a new install's init with its outside answers supplied locally. Shadows return the
 * advertising id and the deferred app link. A loopback HTTPS server with a freshly generated key
 * answers Adjust's packages. adjustServer runs before init, so Adjust's base URL and TLS options
 * are set before it sends anything. The test then waits for the user-id callback and checks the
 * Google conversion query and the deep link in Adjust's log.
 */
package com.ixtatro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.adjust.sdk.AdjustFactory
import com.facebook.applinks.AppLinkData
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A new install's init, with what it waits on answered here: the device's Play services and
 * Facebook's server by shadows, Adjust's server by a local HTTPS one. The shadows give this class
 * a sandbox of its own, so Adjust starts here as it does in a new process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FreshInstallTest.PlayServices::class, FreshInstallTest.FacebookServer::class], instrumentedPackages = [
    "com.google.android.gms.ads.identifier.AdvertisingIdClient", "com.facebook.applinks.AppLinkData"])
class FreshInstallTest : GameTest() {

    /**
     * Returns "ad-id-1" with limit-ad-tracking true at once, which the conversion query shows as
     * lat=1.
     */
    @Implements(AdvertisingIdClient::class)
    class PlayServices {
        companion object {
            @JvmStatic @Implementation
            fun getAdvertisingIdInfo(context: Context) = AdvertisingIdClient.Info("ad-id-1", true)
        }
    }

    @Implements(AppLinkData::class)
    class FacebookServer {
        companion object {
            @JvmStatic @Implementation
            fun fetchDeferredAppLinkData(context: Context, handler: AppLinkData.CompletionHandler) {
                val link = Bundle().apply { putString("target_url", "game://promo") }
                handler.onDeferredAppLinkDataFetched(
                    AppLinkData.createFromAlApplinkData(Intent().putExtra("al_applink_data", link)))
            }
        }
    }

    /** Adjust's server: a session gets an adid, any other package an empty answer. */
    private fun adjustServer(adid: String): HttpsServer {
        // The certificate names this same IP in its CN and SAN, and the server binds to it, so
        // hostname checks against the URL pass.
        val loopback = InetAddress.getLoopbackAddress().hostAddress
        val folder = Files.createTempDirectory("adjust-key").toFile()
        val store = File(folder, "server.p12")
        val password = "adjust-test"
        // The running JDK's keytool writes an RSA key and a self-signed certificate into a PKCS12
        // store; an exit code of 0 is required.
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path,
            "-genkeypair", "-alias", "adjust", "-keyalg", "RSA", "-dname", "CN=$loopback", "-ext", "SAN=ip:$loopback",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", password, "-keypass", password)
            .inheritIO().start()
        assertEquals(0, keytool.waitFor())
        val keys = KeyStore.getInstance("PKCS12")
        store.inputStream().use { keys.load(it, password.toCharArray()) }
        // the server shows this key, and Adjust's connections trust it alone
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }.keyManagers
        // Built from the same store, so the self-signed certificate is the only trust anchor.
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }

        // Port 0 lets the system pick a free port, which is read back for the base URL.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/session") """{"adid":"$adid"}""" else "{}"
            // The length is taken from the string, which matches the byte count because the body
            // here is ASCII.
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        AdjustFactory.setBaseUrl("https://$loopback:${server.address.port}")
        // Every Adjust connection uses this context's socket factory.
        AdjustFactory.setConnectionOptions { connection, _ -> connection.sslSocketFactory = ssl.socketFactory }
        return server
    }

    @Test
    fun initHandsOnAdjustsUserIdGooglesAdvertisingIdAndFacebooksDeferredLink() {
        val server = adjustServer("adid-from-adjust")
        try {
            init()
            val userId = "triggerUserIdAvailable(adid-from-adjust)"
            // The user id comes back from Adjust's thread, so it is polled for.
            await(userId) { userId in calls }
            assertTrue("&rdid=ad-id-1&id_type=advertisingid&lat=1&" in googleConversion.generateQueryStr("first_open"))
            awaitLog("Adjust", "\"fb_deeplink\":\"game:\\/\\/promo\"")
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0)
        }
    }
}
