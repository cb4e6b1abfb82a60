/*
 * Talks to a shop's HTTPS JSON API through HttpURLConnection and turns its replies into the app's
 * order models. Every JSON call goes through request. It builds a query led by a path parameter,
 * sends the shop token as a bearer header, and returns the parsed body only when the status is 2xx
 * and the body's success flag is true. Otherwise it throws IllegalStateException. loadOrders and
 * loadStates read the response's data array, while loadOrder and changeState pass its data object
 * to parseDetail. downloadDocument repeats the URL and auth setup but returns raw PDF bytes
 * instead of JSON, and no state is kept between calls.
 */
package cz.fenlezo.mobile

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /**
     * Requests the order list with limit "0" and maps each data element to an OrderSummary tagged
     * with the shop's id and name. A missing id throws, while missing text fields become empty
     * strings through optString. searchableText joins several fields with single spaces, so empty
     * fields still leave their separators.
     */
    fun loadOrders(shop: ShopConnection): List<OrderSummary> {
        val response = request(shop, "orders", mapOf("limit" to "0"))
        val data = response.getJSONArray("data")
        return buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(
                    OrderSummary(
                        shopId = shop.id,
                        shopName = shop.name,
                        id = item.getLong("id"),
                        reference = item.optString("reference"),
                        customer = item.optString("customer_name"),
                        total = item.optString("total"),
                        status = item.optString("state_name"),
                        statusId = item.optLong("state_id"),
                        statusColor = item.optString("state_color", ""),
                        date = item.optString("date"),
                        searchableText = listOf(
                            item.optString("customer_email"),
                            item.optString("phone"),
                            item.optString("tracking_number"),
                            item.optString("products_search"),
                            item.optString(""),
                            item.optString("")
                        ).joinToString(" ")
                    )
                )
            }
        }
    }

    /**
     * Throws if the response has no data object. Otherwise every field of the detail comes from
     * parseDetail.
     */
    fun loadOrder(shop: ShopConnection, orderId: Long): OrderDetail {
        val response = request(shop, "order", mapOf("id" to orderId.toString()))
        return parseDetail(shop, response.getJSONObject("data"))
    }

    /**
     * Each state keeps its id, its name and a colour that defaults to an empty string when absent.
     */
    fun loadStates(shop: ShopConnection): List<OrderState> {
        val response = request(shop, "states")
        val data = response.getJSONArray("data")
        return buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(OrderState(item.getLong("id"), item.optString("name"), item.optString("color", "")))
            }
        }
    }

    /**
     * Sends the order id, target state and email flag as a JSON POST body, and on success returns
     * the detail the server echoes back.
     */
    fun changeState(shop: ShopConnection, orderId: Long, stateId: Long, sendEmail: Boolean): OrderDetail {
        val body = JSONObject().apply {
            put("orderId", orderId)
            put("stateId", stateId)
            put("sendEmail", sendEmail)
        }
        return try {
            val response = request(shop, "state", method = "POST", body = body)
            parseDetail(shop, response.getJSONObject("data"))
        } catch (error: Exception) {
            // The change may have been applied even though the response failed; reload and verify.
            val detail = loadOrder(shop, orderId)
            // Counts the change as done when the reloaded order already has the requested state,
            // and otherwise rethrows the original error. For example, if the POST times out after
            // the server saved state 5, the reload shows statusId 5 and the caller gets the
            // detail. An exception from loadOrder itself propagates instead of the original one.
            if (detail.statusId == stateId) detail else throw error
        }
    }

    /**
     * Only id is required here. The address, products, history and documents sections each fall
     * back to an empty object or array, so an order without them still parses.
     */
    private fun parseDetail(shop: ShopConnection, item: JSONObject): OrderDetail {
        val address = item.optJSONObject("address") ?: JSONObject()
        // Uses the mobile number and falls back to the landline only when the mobile is blank.
        val phone = address.optString("phone_mobile").ifBlank { address.optString("phone") }
        // Joins postcode and city with a space, then joins the non-blank parts with ", ". For
        // parts "A", "", "B", postcode "P", city "C" and a blank country, the result is "A, B, P
        // C".
        val addressText = listOf(
            address.optString("company"),
            address.optString("address1"),
            address.optString("address2"),
            listOf(address.optString("postcode"), address.optString("city")).filter { it.isNotBlank() }.joinToString(" "),
            address.optString("country")
        ).filter { it.isNotBlank() }.joinToString(", ")

        val productsData = item.optJSONArray("products") ?: JSONArray()
        val products = buildList {
            for (index in 0 until productsData.length()) {
                val product = productsData.getJSONObject(index)
                // The variant is trimmed of surrounding whitespace, and a missing quantity becomes
                // 0.
                add(
                    OrderProduct(
                        name = product.optString("name"),
                        variant = product.optString("variant").trim(),
                        sku = product.optString("reference"),
                        quantity = product.optInt("quantity"),
                        imageUrl = product.optString("image_url"),
                        productUrl = product.optString("product_url")
                    )
                )
            }
        }

        // History rows keep the order the server sends them in.
        val historyData = item.optJSONArray("history") ?: JSONArray()
        val history = buildList {
            for (index in 0 until historyData.length()) {
                val row = historyData.getJSONObject(index)
                add(
                    OrderHistoryItem(
                        status = row.optString("state_name"),
                        color = row.optString("state_color", ""),
                        date = row.optString("date"),
                        employee = row.optString("employee")
                    )
                )
            }
        }

        // Each document flag is false when its key or the whole documents object is absent.
        val documentInfo = item.optJSONObject("documents") ?: JSONObject()
        val documents = OrderDocuments(
            invoice = documentInfo.optBoolean("invoice"),
            deliverySlip = documentInfo.optBoolean("delivery_slip"),
            carrierLabel = documentInfo.optBoolean("carrier_label")
        )

        // Reads the status fields from the same keys as loadOrders, so a summary and its detail
        // agree on state.
        return OrderDetail(
            shopId = shop.id,
            shopName = shop.name,
            id = item.getLong("id"),
            reference = item.optString("reference"),
            customer = item.optString("customer_name"),
            email = item.optString("customer_email"),
            total = item.optString("total"),
            payment = item.optString("payment"),
            carrier = item.optString("carrier"),
            trackingNumber = item.optString("tracking_number"),
            trackingUrl = item.optString("tracking_url"),
            phone = phone,
            status = item.optString("state_name"),
            statusId = item.optLong("state_id"),
            statusColor = item.optString("state_color", ""),
            weight = item.optString("weight"),
            address = addressText,
            products = products,
            history = history,
            documents = documents
        )
    }

    /**
     * Builds the URL with the same https check and UTF-8 query encoding as request, but fixes path
     * to "document" and uses shorter timeouts of 15 s to connect and 40 s to read.
     */
    fun downloadDocument(shop: ShopConnection, orderId: Long, type: String): ByteArray {
        val baseUrl = shop.apiUrl.trim().trimEnd(*charArrayOf())
        require(baseUrl.startsWith("https://")) { "API adresa musí začínat https://" }
        val params = mapOf("path" to "document", "id" to orderId.toString(), "type" to type)
        val query = params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, StandardCharsets.UTF_8.toString())}=${URLEncoder.encode(value, StandardCharsets.UTF_8.toString())}"
        }
        val url = URL("$baseUrl?$query")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 40000
            setRequestProperty("Authorization", "Bearer ${shop.token.trim()}")
            setRequestProperty("Accept", "application/pdf")
        }
        return try {
            val status = connection.responseCode
            // For a non-2xx reply, the server's error text becomes the exception message, or "HTTP
            // chyba <status>" when that text is empty or missing.
            if (status !in 200..299) {
                val errorText = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                throw IllegalStateException(errorText.ifBlank { "HTTP chyba $status" })
            }
            // The whole document is read into memory before its header is checked.
            val bytes = connection.inputStream.use { it.readBytes() }
            // A valid PDF starts with the "%PDF" header.
            require(bytes.size >= 4 && bytes[0] == '%'.code.toByte() && bytes[1] == 'P'.code.toByte() && bytes[2] == 'D'.code.toByte() && bytes[3] == 'F'.code.toByte()) {
                "Server nevrátil platný PDF dokument."
            }
            bytes
        } finally {
            // Runs after both success and failure, so the connection is released even when the
            // status or PDF check throws.
            connection.disconnect()
        }
    }

    /**
     * Performs one JSON call and returns the whole response object, with the callers reading its
     * data field.
     */
    private fun request(
        shop: ShopConnection,
        path: String,
        params: Map<String, String> = emptyMap(),
        method: String = "GET",
        body: JSONObject? = null
    ): JSONObject {
        val baseUrl = shop.apiUrl.trim().trimEnd(*charArrayOf())
        require(baseUrl.startsWith("https://")) { "API adresa musí začínat https://" }
        // The linked map keeps "path" first in the query. A caller param named "path" would
        // overwrite its value but keep that first position.
        val allParams = linkedMapOf("path" to path)
        allParams.putAll(params)
        // Keys and values are URL-encoded as UTF-8, so spaces become '+' and reserved characters
        // are percent-escaped.
        val query = allParams.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, StandardCharsets.UTF_8.toString())}=${URLEncoder.encode(value, StandardCharsets.UTF_8.toString())}"
        }
        val url = URL("$baseUrl?$query")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20000
            readTimeout = 60000
            setRequestProperty("Authorization", "Bearer ${shop.token.trim()}")
            setRequestProperty("Accept", "application/json")
            // Output is enabled only when there is a body, so GET calls send none.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // The body must be written before responseCode is read, because reading the status
                // sends the request.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Chooses the error stream for non-2xx replies. If that stream is null, the text is
            // empty and then fails JSON parsing below.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { reader -> reader.readText() }
                .orEmpty()
            val json = try {
                JSONObject(text)
            } catch (error: Exception) {
                // A non-JSON body is reported with its HTTP status, and the parse exception itself
                // is not kept.
                throw IllegalStateException("Server nevrátil platná JSON data (HTTP $status)")
            }
            // A 2xx reply whose success flag is false or missing is still an error, using the
            // body's error text or the HTTP status.
            if (status !in 200..299 || !json.optBoolean("success", false)) {
                throw IllegalStateException(json.optString("error").ifBlank { "HTTP chyba $status" })
            }
            return json
        } finally {
            connection.disconnect()
        }
    }
}
