// STAND-IN for the Drarorix ad server, a host that can't be had here. Not the real server: a small
// HTTP server on 127.0.0.1 that answers the SDK's calls from stubs/inventory.json and what it is
// asked, serves the media in stubs/media, and records (and prints) every request it receives.
package com.drarorix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

class AdServerStub(private val port: Int = DEFAULT_PORT, private val dir: File = File("stubs")) {

    /** One request as it arrived. */
    data class Request(val method: String, val path: String, val query: Map<String, String>, val body: String)

    val baseUrl = "http://127.0.0.1:$port"
    val requests: MutableList<Request> = CopyOnWriteArrayList()
    private var server: HttpServer? = null

    fun start(): AdServerStub {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "ad-server-stand-in").apply { isDaemon = true } }
        s.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        s.start()
        server = s
        println("[ad-server stand-in] listening on $baseUrl")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The recorded requests whose path starts with [pathPrefix]. */
    fun received(pathPrefix: String): List<Request> = requests.filter { it.path.startsWith(pathPrefix) }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val body = exchange.requestBody.bufferedReader().readText()
        val request = Request(exchange.requestMethod, uri.path, parseQuery(uri.rawQuery), body)
        requests.add(request)
        println("[ad-server stand-in] ${request.method} $uri ${body.take(400)}".trimEnd())
        val path = request.path
        when {
            path == "/serve" -> serve(exchange, request.query["zone_id"])
            path == "/ingest" || path.startsWith("/pixel/") || path == "/track" -> reply(exchange, 204)
            path == "/click" -> click(exchange, request.query["ad_item_id"])
            path.startsWith("/vast/") -> vast(exchange, path.removePrefix("/vast/"))
            path.startsWith("/vmap/") -> vmap(exchange, path.removePrefix("/vmap/"), request.query["breaks"].orEmpty())
            path.startsWith("/media/") -> media(exchange, path.removePrefix("/media/"))
            else -> reply(exchange, 404, "no such endpoint")
        }
    }

    private fun inventory(): JSONObject =
        JSONObject(File(dir, "inventory.json").readText().replace("{base}", baseUrl))

    private fun serve(exchange: HttpExchange, zoneId: String?) {
        val zone = inventory().getJSONObject("zones").optJSONObject(zoneId ?: "") ?: return reply(exchange, 204)
        if (zone.has("status")) return reply(exchange, zone.getInt("status"), zone.optString("body"))
        zone.put("request_id", UUID.randomUUID().toString())
        reply(exchange, 200, zone.toString(), "application/json")
    }

    private fun click(exchange: HttpExchange, adItemId: String?) {
        val zones = inventory().getJSONObject("zones")
        val ad = zones.keys().asSequence().map { zones.getJSONObject(it) }
            .firstOrNull { it.optString("ad_item_id") == adItemId && it.has("click_url") }
            ?: return reply(exchange, 404, "unknown ad item")
        exchange.responseHeaders.add("Location", ad.getString("click_url"))
        reply(exchange, 302)
    }

    private fun vast(exchange: HttpExchange, token: String) {
        val ad = inventory().getJSONObject("vast").optJSONObject(token) ?: return reply(exchange, 204)
        fun track(event: String) = "<![CDATA[$baseUrl/track?token=$token&event=$event]]>"
        val tracking = TRACKING_EVENTS.joinToString("") { "<Tracking event=\"$it\">${track(it)}</Tracking>" }
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            |<VAST version="4.3"><Ad id="$token"><InLine><AdSystem>ad-server stand-in</AdSystem><AdTitle>$token</AdTitle>
            |<Impression>${track("impression")}</Impression>
            |<Creatives><Creative><Linear skipoffset="${ad.getString("skipoffset")}">
            |<Duration>${ad.getString("duration")}</Duration>
            |<TrackingEvents>$tracking</TrackingEvents>
            |<VideoClicks><ClickThrough><![CDATA[${ad.getString("click_through")}]]></ClickThrough><ClickTracking>${track("click")}</ClickTracking></VideoClicks>
            |<MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="64" height="64"><![CDATA[${ad.getString("media")}]]></MediaFile></MediaFiles>
            |</Linear></Creative></Creatives></InLine></Ad></VAST>""".trimMargin()
        reply(exchange, 200, xml, "application/xml")
    }

    /** One AdBreak per listed break, its timeOffset as asked, each pointing at /vast/<token>. */
    private fun vmap(exchange: HttpExchange, token: String, breaks: String) {
        if (!inventory().getJSONObject("vast").has(token)) return reply(exchange, 204)
        val adBreaks = breaks.split(",").filter { it.isNotBlank() }.mapIndexed { i, offset ->
            "<vmap:AdBreak timeOffset=\"${offset.trim()}\" breakType=\"linear\" breakId=\"break-$i\">" +
                "<vmap:AdSource id=\"source-$i\" followRedirects=\"true\">" +
                "<vmap:AdTagURI templateType=\"vast4\"><![CDATA[$baseUrl/vast/$token]]></vmap:AdTagURI>" +
                "</vmap:AdSource></vmap:AdBreak>"
        }.joinToString("\n")
        val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n$adBreaks\n</vmap:VMAP>"
        reply(exchange, 200, xml, "application/xml")
    }

    private fun media(exchange: HttpExchange, name: String) {
        val file = File(File(dir, "media"), name)
        if (name.contains("..") || !file.isFile) return reply(exchange, 404, "no such media")
        val type = if (name.endsWith(".mp4")) "video/mp4" else "image/png"
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String = "", type: String = "text/plain") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        // -1: no body (204, 302); 0 would announce a chunked one.
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate { pair ->
            val (k, v) = (pair.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        /** The LOCAL environment's port (TestConfig.Env.LOCAL). */
        const val DEFAULT_PORT = 8005
        private val TRACKING_EVENTS = listOf(
            "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
            "skip", "mute", "unmute", "viewable",
        )

        /** One stand-in per JVM on the LOCAL port, shared by the tests and the start. */
        val shared: AdServerStub by lazy { AdServerStub().start() }

        @JvmStatic
        fun main(args: Array<String>) {
            AdServerStub(args.firstOrNull()?.toInt() ?: DEFAULT_PORT).start()
            Thread.currentThread().join()
        }
    }
}
