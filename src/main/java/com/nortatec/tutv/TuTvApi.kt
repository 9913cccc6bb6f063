/*
 * Blocking HTTP client for a device-registration and catalog backend. Every call opens an
 * HttpURLConnection against baseUrl and sends the device code and secret, in a JSON body for
 * registration and as headers otherwise. Replies are parsed with org.json into model types.
 * Register and refresh share readStatus, which throws on a non-2xx reply and otherwise yields
 * Pending or Active with three category lists. The list loaders repeat the same read-or-fail steps
 * and map each array element, filling in defaults for missing fields.
 */
package com.nortatec.tutv

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl comes from the tutv.api system property when set, else the default. Paths are appended
 * directly, so it should not end with a slash.
 */
class TuTvApi(private val baseUrl: String = System.getProperty("tutv.api") ?: "https://api.example/api/v1") {
    fun register(identity: DeviceIdentity): DeviceStatus {
        // open sets doOutput only for POST, which is what allows writing outputStream below.
        val connection = open("/device/register", "POST")
        // The body must be written before readStatus, because reading responseCode sends the
        // request.
        connection.outputStream.use { stream ->
            stream.write(
                JSONObject()
                    .put("code", identity.code)
                    .put("deviceSecret", identity.secret)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
            )
        }
        return readStatus(connection)
    }

    fun checkUpdate(): AppUpdate? {
        // checkUpdate bypasses open, so it uses its own 8 s timeouts and sends no Content-Type.
        val connection = (URL("$baseUrl/app/version").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        // Any non-2xx reply means no update rather than an error, but network failures still
        // throw.
        if (connection.responseCode !in 200..299) return null
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        val latestCode = json.optInt("versionCode", 0)
        // Only a versionCode above 11 counts as an update, and a missing field reads as 0, so it
        // also returns null.
        if (latestCode <= 11) return null
        // takeIf drops an update whose apkUrl is blank.
        return AppUpdate(
            versionCode = latestCode,
            versionName = json.optString("versionName", latestCode.toString()),
            apkUrl = json.optString("apkUrl"),
            message = json.optString("message", "Hay una nueva versión disponible."),
            required = json.optBoolean("required", false),
        ).takeIf { it.apkUrl.isNotBlank() }
    }

    fun refresh(identity: DeviceIdentity): DeviceStatus {
        // Sends the same credentials as register, but as headers on a GET.
        val connection = open("/device/catalog", "GET")
        connection.setRequestProperty("X-Device-Code", identity.code)
        connection.setRequestProperty("X-Device-Secret", identity.secret)
        return readStatus(connection)
    }

    fun loadItems(
        identity: DeviceIdentity,
        group: ContentGroup,
        categoryId: String,
    ): List<ContentItem> {
        // Encoding keeps an id containing & or spaces from breaking the query; group.apiValue is
        // inserted unencoded.
        val categoryParam = URLEncoder.encode(categoryId, "UTF-8")
        val connection = open("/device/items?group=${group.apiValue}&categoryId=$categoryParam", "GET")
        connection.setRequestProperty("X-Device-Code", identity.code)
        connection.setRequestProperty("X-Device-Secret", identity.secret)
        // Reading responseCode triggers the request. errorStream may be null, which leaves body
        // empty.
        val body = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            // error throws IllegalStateException with the server's message. For example, a 403
            // with {"error":"Bloqueado"} throws "Bloqueado", while a non-JSON body gives the
            // fallback text.
            error(runCatching { JSONObject(body) }.getOrElse { JSONObject() }.optString("error", "No se pudo cargar"))
        }
        // A 2xx body that is not JSON throws JSONException here, and a missing items array gives
        // an empty list.
        val array = JSONObject(body).optJSONArray("items") ?: return emptyList()
        return List(array.length()) { index ->
            val item = array.optJSONObject(index) ?: JSONObject()
            ContentItem(
                id = item.optString("id"),
                name = item.optString("name", "Sin título"),
                image = item.optString("image"),
                streamUrl = item.optString("streamUrl"),
                playable = item.optBoolean("playable", false),
            )
        }
    }

    fun loadSeriesSeasons(
        identity: DeviceIdentity,
        seriesId: String,
    ): List<SeriesSeason> {
        val seriesParam = URLEncoder.encode(seriesId, "UTF-8")
        val connection = open("/device/series/seasons?seriesId=$seriesParam", "GET")
        connection.setRequestProperty("X-Device-Code", identity.code)
        connection.setRequestProperty("X-Device-Secret", identity.secret)
        val body = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            error(runCatching { JSONObject(body) }.getOrElse { JSONObject() }.optString("error", "No se pudo cargar temporadas"))
        }
        // Parsing follows the same rules as loadItems, reading the seasons array instead.
        val array = JSONObject(body).optJSONArray("seasons") ?: return emptyList()
        return List(array.length()) { index ->
            val item = array.optJSONObject(index) ?: JSONObject()
            // episodeCount falls back to 0 when absent or not numeric.
            SeriesSeason(
                id = item.optString("id"),
                name = item.optString("name", "Temporada"),
                episodeCount = item.optInt("episodeCount", 0),
            )
        }
    }

    fun loadSeriesEpisodes(
        identity: DeviceIdentity,
        seriesId: String,
        seasonId: String,
    ): List<ContentItem> {
        val seriesParam = URLEncoder.encode(seriesId, "UTF-8")
        val seasonParam = URLEncoder.encode(seasonId, "UTF-8")
        // Each id is encoded separately before being joined into the query.
        val connection = open("/device/series/episodes?seriesId=$seriesParam&seasonId=$seasonParam", "GET")
        connection.setRequestProperty("X-Device-Code", identity.code)
        connection.setRequestProperty("X-Device-Secret", identity.secret)
        val body = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            error(runCatching { JSONObject(body) }.getOrElse { JSONObject() }.optString("error", "No se pudo cargar episodios"))
        }
        // A missing episodes array yields an empty list rather than an error.
        val array = JSONObject(body).optJSONArray("episodes") ?: return emptyList()
        return List(array.length()) { index ->
            val item = array.optJSONObject(index) ?: JSONObject()
            ContentItem(
                id = item.optString("id"),
                name = item.optString("name", "Episodio"),
                image = item.optString("image"),
                streamUrl = item.optString("streamUrl"),
                playable = item.optBoolean("playable", false),
            )
        }
    }

    private fun open(path: String, method: String): HttpURLConnection =
        (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Catalog and list requests get 12 s to connect and 18 s to read.
            connectTimeout = 12_000
            readTimeout = 18_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            doOutput = method == "POST"
        }

    private fun readStatus(connection: HttpURLConnection): DeviceStatus {
        val body = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            error(runCatching { JSONObject(body) }.getOrElse { JSONObject() }.optString("error", "No se pudo conectar"))
        }
        val json = JSONObject(body)
        // Any status other than exactly "active", including a missing one, returns Pending and
        // ignores the catalog.
        if (json.optString("status") != "active") return DeviceStatus.Pending
        // When catalog or any section is absent, the chain passes null to toCategories, which
        // returns an empty list.
        val catalog = json.optJSONObject("catalog")
        return DeviceStatus.Active(
            deviceName = json.optString("deviceName", "TuTV"),
            liveCategories = catalog?.optJSONObject("live")?.optJSONArray("categories").toCategories(),
            movieCategories = catalog?.optJSONObject("movies")?.optJSONArray("categories").toCategories(),
            seriesCategories = catalog?.optJSONObject("series")?.optJSONArray("categories").toCategories(),
        )
    }

    /**
     * The receiver is nullable so the optional chains above can end in this call directly.
     */
    private fun JSONArray?.toCategories(): List<ContentCategory> {
        val array = this ?: return emptyList()
        return List(array.length()) { index ->
            val item = array.optJSONObject(index) ?: JSONObject()
            // A category with no name gets the placeholder name, and one with no id gets an empty
            // string.
            ContentCategory(item.optString("id"), item.optString("name", "Sin categoría"))
        }
    }
}
