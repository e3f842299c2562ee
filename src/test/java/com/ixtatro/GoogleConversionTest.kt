/*
 * Replays first_open answers through googleConversion against a local server. For each answer,
 * firstOpen starts a server, posts the generated query to it, hands the result to eventBus the way
 * the real send does, and stops the server. One test sends six answers and expects a media-source
 * callback only for successful attributed answers, built from the last ad event. Another checks
 * that a custom event's name and data survive URL encoding.
 */
package com.ixtatro

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Google's server can't be reached here: a local one answers the requests that post sends. */
@RunWith(RobolectricTestRunner::class)
class GoogleConversionTest : GameTest() {
    /**
     * Each request's method and raw query, from every server started in the test.
     */
    private val requests = mutableListOf<String>()

    /** Posts a first_open request to a local server answering status and body, as sendFirstOpenEvent does. */
    private fun firstOpen(status: Int, body: String) {
        // A new loopback server on a free port for each call, stopped in the finally block.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI.rawQuery}"
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val url = "http://${server.address.hostString}:${server.address.port}/pagead/conversion/app/1.0?" +
                googleConversion.generateQueryStr("first_open")
            // runBlocking waits for the suspending post, so the callback has run before the server
            // stops.
            runBlocking {
                googleConversion.post(url) { attributed, response ->
                    eventBus.onGoogleConversionFirstOpenEventSent(attributed, response)
                }
            }
        } finally {
            server.stop(0)
        }
    }

    private fun adEvent(id: Int, creative: String) =
        """{"campaign_id":"c$id","campaign_name":"cn$id","ad_group_id":"g$id","ad_group_name":"gn$id",$creative}"""

    @Test
    fun anAttributedFirstOpenReachesAdjustAndTheGameFromItsLastAdEvent() {
        init()
        // Traced: attributed false gives no callback, the 500 gives none, and the HTML body gives
        // none. The fourth answer gives c4 through kn4 from its last event. The fifth has
        // creative_id "null" and no name, so both come out empty. The sixth has no ad_events and
        // gives none.
        firstOpen(200, """{"attributed":false,"ad_events":[${adEvent(1, "\"creative_id\":\"k1\"")}],"unattributed":1}""")
        firstOpen(500, """{"attributed":true,"ad_events":[${adEvent(2, "\"creative_id\":\"k2\"")}]}""")
        firstOpen(200, """<html>no json</html>""")
        firstOpen(200, """{"attributed":true,"ad_events":[${adEvent(3, "\"creative_id\":\"k3\"")},
            ${adEvent(4, "\"creative_id\":\"k4\",\"creative_name\":\"kn4\"")}]}""")
        firstOpen(200, """{"attributed":true,"ad_events":[${adEvent(5, "\"creative_id\":\"null\"")}]}""")
        firstOpen(200, """{"attributed":true,"no_ad_events":1}""")

        assertTrue(requests.all {
            // The rdid value differs between runs, so only the fixed prefix is compared.
            it.startsWith("POST dev_token=sample_dev_token&link_id=sample_link_id&app_event_type=first_open&rdid=")
        })
        assertEquals(listOf(
            "triggerMediaSourceTracked(Google, c4, cn4, g4, gn4, k4, kn4)",
            "triggerMediaSourceTracked(Google, c5, cn5, g5, gn5, , )"), calls("triggerMediaSourceTracked"))
        // each answer is told by a name of its own: Adjust's logs also hold random hex, such as its uuid
        for (answer in listOf("kn4", "cn5", "no_ad_events")) awaitLog("Adjust", answer)
        // The unattributed answer and the 500's cn2 must never reach Adjust.
        assertTrue(ShadowLog.getLogsForTag("Adjust").none { "unattributed" in it.msg || "cn2" in it.msg })
    }

    @Test
    fun aCustomEventsNameAndDataArriveWhole() {
        val data = "{\"count\": 1, \"tag\": \"a&b=c\"}"
        // The data holds & and =, which must be percent-encoded or the split below would cut it.
        val query = googleConversion.generateQueryStr("custom", "level up", data)
        // Fields are split on & and then on their first =, and decoding restores the space and the
        // JSON.
        val fields = query.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        assertEquals(listOf("level up", data), listOf(fields["app_event_name"], fields["app_event_data"]))
    }
}
