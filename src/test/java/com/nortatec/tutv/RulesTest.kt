package com.nortatec.tutv

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: TuTvApi's reading of answers the stand-in never gives, and the identity. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val servers = mutableListOf<HttpServer>()
    private val identity = DeviceIdentity("AB:CD:EF:GH:JK", "secret")

    @After fun stop() = servers.forEach { it.stop(0) }

    /** A TuTvApi whose server gives every request this answer. */
    private fun answering(status: Int, body: String): TuTvApi {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        servers += server
        return TuTvApi("http://127.0.0.1:${server.address.port}")
    }

    @Test
    fun failuresCarryTheServerTextOrTheFallback() {
        val error = assertThrows(IllegalStateException::class.java) { answering(403, """{"error":"Bloqueado"}""").refresh(identity) }
        assertEquals("Bloqueado", error.message)
        val fallback = assertThrows(IllegalStateException::class.java) { answering(500, "{}").loadItems(identity, ContentGroup.Live, "x") }
        assertEquals("No se pudo cargar", fallback.message)
    }

    @Test
    fun anyStatusButActiveIsPending() {
        assertEquals(DeviceStatus.Pending, answering(200, """{"status":"Active","deviceName":"Sala"}""").refresh(identity))
    }

    @Test
    fun updateNeedsAVersionAbove11AndAnApkUrl() {
        assertNull(answering(200, """{"versionCode":11,"apkUrl":"http://x/a.apk"}""").checkUpdate())
        assertNull(answering(200, """{"versionCode":12,"apkUrl":""}""").checkUpdate())
    }

    @Test
    fun identityIsKeptWholeAndRegeneratedWhenHalfStored() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("tutv_device", Context.MODE_PRIVATE)
        prefs.edit().putString("code", "AB:CD:EF:GH:JK").commit()
        val created = DeviceIdentityStore.loadOrCreate(context)
        assertNotEquals("AB:CD:EF:GH:JK", created.code)
        assertTrue(created.code, created.code.matches(Regex("[A-HJ-NP-Z2-9]{2}(:[A-HJ-NP-Z2-9]{2}){4}")))
        assertTrue(created.secret.matches(Regex("[0-9a-f]{64}")))
        assertEquals(created, DeviceIdentityStore.loadOrCreate(context))
    }
}
