// Stands in for the app's backend, which can't be had here: serves servers.json's data and keeps logs and beats.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One request kept: its path, headers, `head` header, body, and its query and form fields. */
data class Hit(
    val path: String,
    val headers: Map<String, List<String>>,
    val head: String?,
    val body: String,
    val fields: Map<String, String>,
)

/** The API on http://127.0.0.1:8765/ (routed by the request key) and the beats on https://<host>:443/nani/. */
object Backend {
    /** Session logs (POST /log) and beats, in arrival order. */
    val sessions = CopyOnWriteArrayList<Hit>()
    val beats = CopyOnWriteArrayList<Hit>()

    /** PKCS12 truststore (password [PASS]) with the beat certificate; [start] makes it and points the JVM at it. */
    val trustStore = File(System.getProperty("java.io.tmpdir"), "backend-tls/trust.p12")
    const val PASS = "changeit"

    private val data by lazy {
        JSONObject((javaClass.getResource("/servers.json") ?: File("stubs/backend/servers.json").toURI().toURL()).readText())
    }
    private val servers get() = data.getJSONArray("servers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private var running = emptyList<HttpServer>()

    /** Starts once; later calls do nothing until [stop]. */
    @Synchronized
    fun start() {
        if (running.isNotEmpty()) return
        val hosts = servers.map { it.getString("illustr") }.distinct()
        val tls = HttpsConfigurator(tls(hosts))
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0)
        http.createContext("/") { serve(it) { answer(it) } }
        running = listOf(http) + hosts.map { host ->
            HttpsServer.create(InetSocketAddress(host, 443), 0).apply {
                httpsConfigurator = tls
                createContext("/nani/") { serve(it) { beats += hit(it); reply(it, "") } }
            }
        }
        running.forEach { it.start() }
    }

    @Synchronized
    fun stop() {
        running.forEach { it.stop(0) }
        running = emptyList()
    }

    private fun serve(ex: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun answer(ex: HttpExchange) {
        val hit = hit(ex)
        if (hit.path == "/log") {
            sessions += hit
            return reply(ex, "")
        }
        when (hit.path.removePrefix("/api/")) {
            "9" -> {
                val cc = hit.fields["country"]
                val list = servers.filter { cc == null || it.getString("election").equals(cc, true) }
                reply(ex, JSONArray(list).toString(), if (list.isEmpty()) "n" else "")
            }
            "8" -> {
                val review = servers.distinctBy { it.getString("election") }
                    .map { JSONObject().put("electionn", it.getString("electionn") + "/" + it.getString("election")) }
                reply(ex, JSONObject().put("review", JSONArray(review)).toString())
            }
            "6" -> reply(ex, JSONArray().put(data.getJSONObject("adConfig")).toString())
            "7" -> {
                val addr = ex.remoteAddress.address.hostAddress
                reply(ex, JSONObject().put("country", JSONArray().put(addr).put(country(addr))).toString())
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    /** Reads and prints a request. */
    private fun hit(ex: HttpExchange): Hit {
        val body = ex.requestBody.readBytes().decodeToString()
        val head = ex.requestHeaders.getFirst("head")
        println("backend: ${ex.requestMethod} ${ex.requestURI} head=$head $body")
        val form = ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")
        return Hit(ex.requestURI.path, ex.requestHeaders, head, body,
            fields(ex.requestURI.rawQuery) + fields(if (form) body else null))
    }

    private fun fields(s: String?) = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(ex: HttpExchange, data: String, canUse: String = "") {
        val b = JSONObject().put("code", 200).put("data", data).put("canUse", canUse).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, b.size.toLong())
        ex.responseBody.write(b)
    }

    /** The country of an IPv4 address from the data's table of address ranges ("a.b.c.d/bits"), or "". */
    private fun country(addr: String): String {
        val table = data.getJSONArray("addresses")
        for (i in 0 until table.length()) {
            val (net, bits) = table.getJSONObject(i).getString("net").split('/')
            val mask = -1L shl (32 - bits.toInt()) and 0xffffffffL
            if (ip(addr) and mask == ip(net) and mask) return table.getJSONObject(i).getString("country")
        }
        return ""
    }

    private fun ip(a: String) = a.split('.').fold(0L) { n, p -> n * 256 + p.toInt() }

    /** Makes a certificate for every host with the JDK's keytool, exports it to [trustStore] and trusts that. */
    private fun tls(hosts: List<String>): SSLContext {
        val dir = trustStore.parentFile.apply { deleteRecursively(); mkdirs() }
        val keys = File(dir, "server.p12")
        val pem = File(dir, "server.pem")
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "backend", "-dname", "CN=backend", "-validity", "30",
            "-ext", "san=" + hosts.joinToString(",") { "ip:$it" }, "-keystore", "$keys", "-storepass", PASS)
        keytool("-exportcert", "-rfc", "-alias", "backend", "-keystore", "$keys", "-storepass", PASS, "-file", "$pem")
        keytool("-importcert", "-noprompt", "-alias", "backend", "-file", "$pem", "-keystore", "$trustStore", "-storepass", PASS)
        System.setProperty("javax.net.ssl.trustStore", "$trustStore")
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        val ks = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        // The first engine sets up the JDK's TLS tables now: made later with Conscrypt first, they fail
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null); createSSLEngine() }
    }

    private fun keytool(vararg args: String) {
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, *args)
            .redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { out }
    }
}

/** Runs the backend alone (e.g. for curl) until the process is ended. */
fun main() {
    Backend.start()
    println("backend up; truststore ${Backend.trustStore}, PEM ${File(Backend.trustStore.parentFile, "server.pem")}")
}
