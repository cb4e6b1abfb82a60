// STAND-IN, not part of the app: a small working replacement for a shop's HTTPS order API, which
// can't be had here. Written from ApiClient's calls only. It serves https://localhost:<port>/api
// with its own certificate (localhost.p12 beside this file), checks the Bearer token, keeps its
// orders and order states from a data file (shop-a.json, shop-b.json) in memory, and really
// applies state changes (new state, a history row) so later list and detail calls see them.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the order API over HTTPS on a free localhost port, using the certificate in
 * stubs/localhost.p12, after a Bearer token check, from orders and states read once from a JSON
 * file. Requests are handled one at a time. A state change really updates the order and its
 * history, so later list and detail calls see it. A path in breakNextAnswer gets one broken
 * answer, sent after the work is done.
 */
class ShopApiServer(dataFile: File, private val token: String) {
    private val data = JSONObject(dataFile.readText())
    private val states = data.getJSONArray("states")
    private val orders = data.getJSONArray("orders")
    private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)

    /** Paths whose next answer breaks after the work is done (state: a non-JSON 500, document: a non-PDF body). */
    val breakNextAnswer: MutableSet<String> = mutableSetOf()

    val apiUrl: String get() = "https://localhost:${server.address.port}/api"

    init {
        // Dates in the data file are given as days before today, so the orders stay current.
        for (i in 0 until orders.length()) {
            val order = orders.getJSONObject(i)
            order.put("date", "${LocalDate.now().minusDays(order.optLong("days_ago"))} ${order.optString("time", "10:00:00")}")
        }
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/api") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun order(id: Long): JSONObject? = (0 until orders.length()).map { orders.getJSONObject(it) }.firstOrNull { it.getLong("id") == id }

    /** A customer places an order: a copy of an existing one under a new id and reference, dated now. */
    @Synchronized
    fun placeOrder(likeId: Long, id: Long, reference: String) {
        orders.put(JSONObject(order(likeId)!!.toString()).put("id", id).put("reference", reference)
            .put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))))
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return error(exchange, 401, "Neplatný API token")
        val path = query["path"]
        val broken = breakNextAnswer.remove(path)
        when {
            path == "orders" -> {
                val limit = query["limit"]?.toIntOrNull() ?: 0
                val list = (0 until orders.length()).map { summary(orders.getJSONObject(it)) }.sortedByDescending { it.getLong("id") }
                ok(exchange, JSONArray(if (limit > 0) list.take(limit) else list))
            }
            path == "order" -> order(query["id"]?.toLongOrNull() ?: -1)?.let { ok(exchange, detail(it)) } ?: error(exchange, 404, "Objednávka nenalezena")
            path == "states" -> ok(exchange, states)
            path == "state" && exchange.requestMethod == "POST" -> {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val order = order(body.optLong("orderId")) ?: return error(exchange, 404, "Objednávka nenalezena")
                val state = state(body.optLong("stateId")) ?: return error(exchange, 400, "Neznámý stav objednávky")
                order.put("state_id", state.getLong("id"))
                order.getJSONArray("history").put(JSONObject().put("state_id", state.getLong("id"))
                    .put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).put("employee", "API")
                    .put("send_email", body.optBoolean("sendEmail")))
                if (broken) send(exchange, 500, "text/html", "<h1>Internal Server Error</h1>".toByteArray()) else ok(exchange, detail(order))
            }
            path == "document" -> {
                val order = order(query["id"]?.toLongOrNull() ?: -1) ?: return error(exchange, 404, "Objednávka nenalezena")
                val type = query["type"].orEmpty()
                if (!order.getJSONObject("documents").optBoolean(type)) return error(exchange, 404, "Dokument není k dispozici")
                if (broken) return send(exchange, 200, "text/html", "<html>login</html>".toByteArray())
                send(exchange, 200, "application/pdf", pdf("$type ${order.getString("reference")}"))
            }
            else -> error(exchange, 400, "Neznámý požadavek")
        }
    }

    private fun state(id: Long): JSONObject? = (0 until states.length()).map { states.getJSONObject(it) }.firstOrNull { it.getLong("id") == id }

    private fun stateFields(target: JSONObject, stateId: Long): JSONObject {
        val state = state(stateId)
        return target.put("state_id", stateId).put("state_name", state?.optString("name").orEmpty()).put("state_color", state?.optString("color").orEmpty())
    }

    private fun summary(order: JSONObject): JSONObject {
        val products = order.getJSONArray("products").let { list -> (0 until list.length()).joinToString(" ") { list.getJSONObject(it).optString("name") } }
        return stateFields(JSONObject(), order.getLong("state_id")).put("id", order.getLong("id")).put("reference", order.getString("reference"))
            .put("customer_name", order.optString("customer_name")).put("total", order.optString("total")).put("date", order.getString("date"))
            .put("customer_email", order.optString("customer_email")).put("phone", order.optJSONObject("address")?.optString("phone").orEmpty())
            .put("tracking_number", order.optString("tracking_number")).put("products_search", products)
    }

    private fun detail(order: JSONObject): JSONObject {
        val detail = stateFields(JSONObject(order.toString()), order.getLong("state_id"))
        val history = detail.getJSONArray("history")
        for (i in 0 until history.length()) history.getJSONObject(i).let { stateFields(it, it.getLong("state_id")) }
        return detail
    }

    private fun ok(exchange: HttpExchange, data: Any) =
        send(exchange, 200, "application/json", JSONObject().put("success", true).put("data", data).toString().toByteArray())

    private fun error(exchange: HttpExchange, status: Int, message: String) =
        send(exchange, status, "application/json", JSONObject().put("success", false).put("error", message).toString().toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private fun keyStore() = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, PASSWORD) } }

        private fun sslContext(): SSLContext = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(), PASSWORD) }.keyManagers, null, null)
        }

        /** The client side: trust this server's own certificate for HttpsURLConnection. */
        fun trustItsCertificate() {
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore()) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        }

        /** A one-page PDF that shows the given line. */
        fun pdf(text: String): ByteArray {
            val content = "BT /F1 14 Tf 40 780 Td (${text.replace("(", "").replace(")", "")}) Tj ET"
            val objects = listOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length ${content.length} >>\nstream\n$content\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            )
            val out = StringBuilder("%PDF-1.4\n")
            val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
            val xref = out.length
            out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
            out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toString().toByteArray(Charsets.ISO_8859_1)
        }
    }
}
