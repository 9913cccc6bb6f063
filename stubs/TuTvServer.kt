// Stand-in for the TuTV server, which can't be had here: it serves on 127.0.0.1 what TuTvApi calls,
// computed from stubs/catalog.json and the devices it has seen, and generates a short WAV tone for
// each playable stream. activate() stands for the operator activating a device in the TuTV panel.
package com.nortatec.tutv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class TuTvServer : AutoCloseable {
    private class Device(val secret: String, var name: String? = null)
    private class Failure(val status: Int, message: String) : Exception(message)

    private val catalog = JSONObject(File("stubs/catalog.json").readText())
    private val devices = ConcurrentHashMap<String, Device>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val host = "http://127.0.0.1:${server.address.port}"
    val baseUrl = "$host/api/v1"

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                200 to answer(exchange)
            } catch (failure: Failure) {
                failure.status to JSONObject().put("error", failure.message).toString().toByteArray()
            }
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { out ->
                // Streams go out as a live channel would: a quarter second of audio every 250 ms.
                for (start in body.indices step 4000) {
                    out.write(body, start, minOf(4000, body.size - start))
                    out.flush()
                    if (status == 200 && exchange.requestURI.path.startsWith("/stream/")) Thread.sleep(250)
                }
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** What the operator does in the TuTV panel: the device becomes active under that name. */
    fun activate(code: String, deviceName: String) {
        (devices[code] ?: throw IllegalArgumentException("unknown device $code")).name = deviceName
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange): ByteArray {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (path.startsWith("/stream/")) {
            val item = findItem(path.removePrefix("/stream/").removeSuffix(".wav"))
            if (item?.optBoolean("playable") != true) throw Failure(404, "Emisión no encontrada")
            return tone(seconds = 8)
        }
        val json = when (path.removePrefix("/api/v1")) {
            "/device/register" -> JSONObject(exchange.requestBody.reader().readText()).let { body ->
                val device = devices.getOrPut(body.getString("code")) { Device(body.getString("deviceSecret")) }
                if (device.secret != body.getString("deviceSecret")) {
                    throw Failure(403, "Este código ya está registrado con otra clave")
                }
                status(device)
            }
            "/device/catalog" -> status(device(exchange, activeOnly = false))
            "/device/items" -> {
                device(exchange)
                val category = categories(query["group"]).firstOrNull { it.getString("id") == query["categoryId"] }
                    ?: throw Failure(404, "Categoría no encontrada")
                JSONObject().put("items", items(category.getJSONArray("items")))
            }
            "/device/series/seasons" -> {
                device(exchange)
                JSONObject().put("seasons", JSONArray(seasons(query["seriesId"]).map { season ->
                    JSONObject().put("id", season.getString("id")).put("name", season.getString("name"))
                        .put("episodeCount", season.getJSONArray("episodes").length())
                }))
            }
            "/device/series/episodes" -> {
                device(exchange)
                val season = seasons(query["seriesId"]).firstOrNull { it.getString("id") == query["seasonId"] }
                    ?: throw Failure(404, "Temporada no encontrada")
                JSONObject().put("episodes", items(season.getJSONArray("episodes")))
            }
            "/app/version" -> catalog.getJSONObject("version").let { version ->
                JSONObject(version.toString()).put("apkUrl", host + version.getString("apkUrl"))
            }
            else -> throw Failure(404, "Ruta desconocida")
        }
        return json.toString().toByteArray()
    }

    private fun device(exchange: HttpExchange, activeOnly: Boolean = true): Device {
        val device = devices[exchange.requestHeaders.getFirst("X-Device-Code")]
            ?: throw Failure(401, "Dispositivo no registrado")
        if (device.secret != exchange.requestHeaders.getFirst("X-Device-Secret")) {
            throw Failure(403, "Clave de dispositivo incorrecta")
        }
        if (activeOnly && device.name == null) throw Failure(403, "Dispositivo pendiente de activación")
        return device
    }

    private fun status(device: Device): JSONObject {
        val name = device.name ?: return JSONObject().put("status", "pending")
        val sections = JSONObject()
        for (group in listOf("live", "movies", "series")) {
            sections.put(group, JSONObject().put("categories", JSONArray(categories(group).map {
                JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))
            })))
        }
        return JSONObject().put("status", "active").put("deviceName", name).put("catalog", sections)
    }

    private fun categories(group: String?): List<JSONObject> =
        catalog.optJSONObject(group ?: "")?.getJSONArray("categories").objects()

    private fun allItems(): List<JSONObject> = listOf("live", "movies", "series").flatMap { group ->
        categories(group).flatMap { it.getJSONArray("items").objects() }
    }

    private fun seasons(seriesId: String?): List<JSONObject> =
        allItems().firstOrNull { it.getString("id") == seriesId && it.has("seasons") }
            ?.getJSONArray("seasons").objects().takeIf { it.isNotEmpty() }
            ?: throw Failure(404, "Serie no encontrada")

    private fun findItem(id: String): JSONObject? = (allItems() + allItems().flatMap { series ->
        series.optJSONArray("seasons").objects().flatMap { it.getJSONArray("episodes").objects() }
    }).firstOrNull { it.getString("id") == id }

    private fun items(array: JSONArray): JSONArray = JSONArray(array.objects().map { item ->
        val playable = item.getBoolean("playable")
        JSONObject().put("id", item.getString("id")).put("name", item.getString("name")).put("playable", playable)
            .put("streamUrl", if (playable) "$host/stream/${item.getString("id")}.wav" else "")
    })

    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    /** A mono 16-bit PCM WAV file holding a sine tone. */
    private fun tone(seconds: Int, frequency: Int = 440, rate: Int = 8000): ByteArray {
        val samples = seconds * rate
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { wav.putShort((sin(2 * PI * frequency * it / rate) * 8000).toInt().toShort()) }
        return wav.array()
    }
}
