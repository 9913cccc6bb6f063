package com.nortatec.tutv

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One test a job of ../shared/JOBS.md, each through MainActivity's screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : TuTvDriver() {
    @Test
    fun startShowsPendingWithTheCodeKeptAcrossStarts() {
        start()
        val first = code
        assertTrue(screen(), shows(first) && shows("Actualizar"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        assertEquals(first, code)
        assertEquals(2, count(first))
    }

    @Test
    fun startShowsTheServerMessageOrTheConnectionError() {
        start("http://127.0.0.1:1/api/v1")
        assertTrue(screen(), shows("Connection refused") && shows("Reintentar"))
        TuTvApi(server.baseUrl).register(DeviceIdentity(code, "otra clave"))
        System.setProperty("tutv.api", server.baseUrl)
        activity.recreate()
        click("Reintentar")
        assertTrue(screen(), shows("Este código ya está registrado con otra clave"))
    }

    @Test
    fun refreshAfterActivationShowsActive() {
        startActive()
        assertTrue(screen(), listOf("Sala", "TV en vivo", "Películas", "Series").all(::shows))
    }

    @Test
    fun browseShowsCategoriesThenItemsEmptyListsAndErrors() {
        startActive()
        click("Películas")
        assertTrue(screen(), shows("Acción") && shows("Estrenos") && !shows("Noticias"))
        clickThenBack("Acción")
        assertFalse(screen(), shows("El rescate"))
        click("Acción")
        assertTrue(screen(), shows("El rescate") && shows("Última misión"))
        click("Estrenos")
        assertTrue(screen(), shows("No hay contenido") && !shows("Última misión"))
        server.close()
        click("Acción")
        assertTrue(screen(), shows("Connection refused"))
    }

    @Test
    fun seriesOpenSeasonsThenEpisodes() {
        startActive()
        click("Series")
        click("Drama")
        click("La casa")
        assertTrue(screen(), shows("Temporada 1 (2 episodios)") && shows("Temporada 2 (1 episodios)"))
        clickThenBack("Temporada 1")
        assertFalse(screen(), shows("La llegada"))
        click("Temporada 1")
        assertTrue(screen(), shows("Episodio 1: La llegada") && shows("Episodio 2: El sótano"))
        server.close()
        click("Temporada 2")
        assertTrue(screen(), shows("Connection refused") && !shows("La llegada"))
    }

    @Test
    fun previewTakesTheFirstPlayableOrFocusedItemOnly() {
        startActive()
        click("TV en vivo")
        click("Deportes")
        assertEquals(screen(), 2, count("Deportes 1"))
        focus("Fútbol TV")
        assertEquals(screen(), 2, count("Deportes 1"))
        click("Noticias")
        focus("Canal Sur")
        assertEquals(screen(), 2, count("Canal Sur"))
    }

    @Test
    fun playGoesFullScreenAdvancesChangesSpeedTogglesAndCloses() {
        startActive()
        click("Películas")
        click("Acción")
        click("Última misión")
        pass(3000)
        assertTrue(screen(), Regex("progreso [1-9]").containsMatchIn(screen()) && !shows("Sala"))
        click("1.0x")
        assertTrue(screen(), shows("1.5x"))
        click("Ventana")
        assertTrue(screen(), shows("Sala") && shows("Pantalla completa"))
        click("Cerrar")
        assertTrue(screen(), !shows("Cerrar") && count("Última misión") == 2)
    }

    @Test
    fun backUndoesOneLevelAtATime() {
        startActive()
        listOf("Series", "Drama", "La casa", "Temporada 1", "Episodio 2").forEach(::click)
        back()
        assertTrue(screen(), shows("Pantalla completa"))
        listOf("Cerrar", "El sótano", "Temporada 1", "La casa", "Drama").forEach { gone ->
            assertTrue(screen(), shows(gone))
            back()
            assertFalse(screen(), shows(gone))
        }
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateOfferInstallsThroughActionViewOrIsDismissed() {
        start()
        compose.waitUntil(10_000) { shows("Nueva versión 1.2") }
        click("Instalar")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(server.baseUrl.removeSuffix("/api/v1") + "/app/tutv-12.apk", intent.dataString)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        click("Instalar")
        assertTrue(screen(), shows("Nueva versión 1.2"))
        click("Más tarde")
        assertFalse(screen(), shows("Nueva versión"))
    }
}
