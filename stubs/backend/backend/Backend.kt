// Stands in for the app's backend, which can't be had here: serves servers.json and keeps session logs and beats.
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

/** A request kept: its path, headers, `head` header, body, and query and form fields. */
data class Hit(
    val path: String,
    val headers: Map<String, List<String>>,
    val head: String?,
    val body: String,
    val fields: Map<String, String>,
)

/** The API on http://127.0.0.1:8765/, routed by the request key, and the beats on https://<server host>/nani/. */
object Backend {
    val sessions = CopyOnWriteArrayList<Hit>()
    val beats = CopyOnWriteArrayList<Hit>()

    /** PKCS12 truststore (password [PASS]) of the beat certificate; [start] makes it and makes the JVM trust it. */
    val trustStore = File(System.getProperty("java.io.tmpdir"), "backend-tls/trust.p12")
    const val PASS = "changeit"

    private val data by lazy {
        val url = javaClass.getResource("/servers.json") ?: File("stubs/backend/servers.json").toURI().toURL()
        JSONObject(url.readText())
    }
    private val servers get() = data.getJSONArray("servers").objects()
    private var running = emptyList<HttpServer>()

    /** Starts once; later calls do nothing until [stop]. */
    @Synchronized
    fun start() {
        if (running.isNotEmpty()) return
        val hosts = servers.map { it.getString("illustr") }.distinct()
        val tls = HttpsConfigurator(tls(hosts))
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0)
        http.createContext("/") { serve(it, ::answer) }
        running = listOf(http) + hosts.map { host ->
            HttpsServer.create(InetSocketAddress(host, 443), 0).apply {
                httpsConfigurator = tls
                createContext("/nani/") { serve(it) { ex -> beats += hit(ex); reply(ex, "") } }
            }
        }
        running.forEach { it.start() }
    }

    @Synchronized
    fun stop() {
        running.forEach { it.stop(0) }
        running = emptyList()
    }

    private fun serve(ex: HttpExchange, block: (HttpExchange) -> Unit) =
        ex.use { runCatching { block(it) }.onFailure(Throwable::printStackTrace) }

    private fun answer(ex: HttpExchange) {
        val hit = hit(ex)
        when (hit.path) {
            "/log" -> {
                sessions += hit
                reply(ex, "")
            }
            "/api/9" -> {
                val cc = hit.fields["country"]
                val list = servers.filter { cc == null || it.getString("election").equals(cc, true) }
                reply(ex, JSONArray(list).toString(), if (list.isEmpty()) "n" else "")
            }
            "/api/8" -> {
                val review = servers.distinctBy { it.getString("election") }
                    .map { JSONObject().put("electionn", it.getString("electionn") + "/" + it.getString("election")) }
                reply(ex, JSONObject().put("review", JSONArray(review)).toString())
            }
            "/api/6" -> reply(ex, JSONArray().put(data.getJSONObject("adConfig")).toString())
            "/api/7" -> {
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
        val fields = fields(ex.requestURI.rawQuery) + fields(body.takeIf { form })
        return Hit(ex.requestURI.path, ex.requestHeaders, head, body, fields)
    }

    private fun fields(s: String?) = s.orEmpty().split('&').filter { '=' in it }
        .associate { it.split('=', limit = 2).map { p -> URLDecoder.decode(p, "UTF-8") }.let { (k, v) -> k to v } }

    private fun reply(ex: HttpExchange, data: String, canUse: String = "") {
        val b = JSONObject().put("code", 200).put("data", data).put("canUse", canUse).toString().toByteArray()
        ex.sendResponseHeaders(200, b.size.toLong())
        ex.responseBody.write(b)
    }

    /** The country of an IPv4 address by the data's address table ("a.b.c.d/bits" -> code), or "". */
    private fun country(addr: String) = data.getJSONArray("addresses").objects().firstOrNull {
        val (net, bits) = it.getString("net").split('/')
        val mask = -1L shl (32 - bits.toInt()) and 0xffffffffL
        ip(addr) and mask == ip(net) and mask
    }?.getString("country").orEmpty()

    private fun ip(a: String) = a.split('.').fold(0L) { n, p -> n * 256 + p.toInt() }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** Makes a certificate for every host with the JDK's keytool and exports it to [trustStore]. */
    private fun tls(hosts: List<String>): SSLContext {
        val dir = trustStore.parentFile.apply { deleteRecursively(); mkdirs() }
        val keys = File(dir, "server.p12")
        val pem = File(dir, "server.pem")
        val san = "san=" + hosts.joinToString(",") { "ip:$it" }
        keytool(keys, "-genkeypair", "-keyalg", "RSA", "-dname", "CN=backend", "-ext", san)
        keytool(keys, "-exportcert", "-rfc", "-file", "$pem")
        keytool(trustStore, "-importcert", "-noprompt", "-file", "$pem")
        System.setProperty("javax.net.ssl.trustStore", "$trustStore")
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        val ks = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, PASS.toCharArray())
        // An engine now sets up the JDK's TLS tables, which fail once Robolectric has put Conscrypt first
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null); createSSLEngine() }
    }

    private fun keytool(store: File, vararg args: String) {
        val p = ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", *args, "-alias", "backend",
            "-keystore", "$store", "-storepass", PASS).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { out }
    }
}
