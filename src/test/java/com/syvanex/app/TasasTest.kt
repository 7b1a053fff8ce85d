/*
 * Tests the view model and the activity under Robolectric against an in-process HTTP server on a
 * random loopback port. The companion's status code, body and latch set what the server returns
 * and when. `@Before` restores a full three-rate body and points `tasas.url` at the server. The
 * helpers drain the main looper so coroutine and view updates run before the assertions.
 */
package com.syvanex.app

import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.syvanex.app.presentation.viewmodel.TasasViewModel
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Polls up to 200 times with a 25 ms pause, about 5 s in total, and returns quietly on timeout, so
 * the assertion that follows is what fails.
 */
fun esperar(condicion: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        Thread.sleep(25)
    }
}

fun MainActivity.texto(id: Int) = requireViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class TasasTest {
    companion object {
        /**
         * These fields are volatile because the handler reads them on the server's thread while
         * tests write them on the test thread.
         */
        @Volatile var codigo = 200
        @Volatile var cuerpo = ""
        /**
         * A count of 0 makes `await()` return at once, so responses are not held unless a test
         * sets a count of 1.
         */
        @Volatile var retenida = CountDownLatch(0)
        val servidor: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A length of 0 sends a chunked body of any size. A 500 status still sends the body,
            // and the client then fails on it.
            createContext("/tasas") { retenida.await(); it.sendResponseHeaders(codigo, 0); it.responseBody.use { b -> b.write(cuerpo.toByteArray()) } }
            start()
        }
    }

    @Before
    fun apuntarAlServidor() {
        codigo = 200
        cuerpo = """{"oficial":{"costo":36.5},"usdt":{"costo":38.9},"eurves":{"costo":41.2}}"""
        System.setProperty("tasas.url", "http://127.0.0.1:${servidor.address.port}/tasas")
    }

    @Test
    fun cargaLasTasasYLaHora() {
        // The response is held so the test can see the loading state that construction is expected
        // to start.
        retenida = CountDownLatch(1)
        val vm = TasasViewModel()
        assertTrue(vm.uiState.value.isLoading)
        retenida.countDown()
        esperar { !vm.uiState.value.isLoading }
        val s = vm.uiState.value
        assertEquals(listOf(36.5, 38.9, 41.2), listOf(s.tasaOficial, s.tasaUSDT, s.tasaEURVES))
        assertNotNull(s.ultimaActualizacion)
    }

    @Test
    fun unFalloMuestraElErrorYConservaLasTasas() {
        val vm = TasasViewModel()
        esperar { !vm.uiState.value.isLoading }
        val antes = vm.uiState.value
        // A 500 status makes the URL read throw, so the refresh produces an error.
        codigo = 500
        vm.cargarTasas()
        esperar { !vm.uiState.value.isLoading }
        assertTrue(vm.uiState.value.errorMessage!!.startsWith("Error al cargar tasas: "))
        // Only `errorMessage` may differ, so the rates and the update time from before must
        // survive the failure.
        assertEquals(antes.copy(errorMessage = vm.uiState.value.errorMessage), vm.uiState.value)
    }

    private fun pantalla() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { a -> esperar { a.texto(R.id.tasas).startsWith("Oficial") } }

    private fun MainActivity.tocar(id: Int, texto: String? = null) {
        // A null `texto` clicks the view. Otherwise setting the text fires the field's watcher,
        // just as typing would.
        requireViewById<TextView>(id).apply { if (texto == null) performClick() else text = texto }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun dolaresABolivares() {
        val a = pantalla()
        assertTrue(a.texto(R.id.tasas).contains("USDT: 38.9"))
        a.tocar(R.id.dolares, "1000")
        // The official rate is selected at first: 1000 × 36.5 = 36500.
        assertEquals("36500", a.texto(R.id.bolivares))
        // "365000" / 36.5 = 10000.
        a.tocar(R.id.bolivares, a.texto(R.id.bolivares) + "0")
        assertEquals("10000", a.texto(R.id.dolares))
    }

    @Test
    fun bolivaresADolares() {
        val a = pantalla()
        a.tocar(R.id.bolivares, "91.25")
        // 91.25 / 36.5 = 2.5.
        assertEquals("2.5", a.texto(R.id.dolares))
    }

    @Test
    fun cambiarElTipoRecalculaDesdeElUltimoCampo() {
        val a = pantalla()
        a.tocar(R.id.bolivares, "389")
        a.tocar(R.id.usdt)
        // Bolívares was edited last, so switching to USDT recomputes dollars from it: 389 / 38.9 =
        // 10.
        assertEquals("10", a.texto(R.id.dolares))
        assertEquals("389", a.texto(R.id.bolivares))
    }

    @Test
    fun reglasDeLaConversion() {
        val a = pantalla()
        a.tocar(R.id.dolares, "2")
        a.tocar(R.id.dolares, "2x")
        // "2x" is not a number, so bolívares keeps the earlier 2 × 36.5 = 73.
        assertEquals("73", a.texto(R.id.bolivares))
        a.tocar(R.id.dolares, "")
        assertEquals("", a.texto(R.id.bolivares))

        // Only the official rate is present, at 0; USDT and EUR/VES are absent and show "—".
        cuerpo = """{"oficial":{"costo":0}}"""
        a.tocar(R.id.actualizar)
        esperar { a.texto(R.id.tasas).contains("USDT: —") }
        a.tocar(R.id.dolares, "2")
        a.tocar(R.id.bolivares, "5")
        // With an official rate of 0, editing bolívares leaves dollars unchanged.
        assertEquals("2", a.texto(R.id.dolares))
        a.tocar(R.id.usdt)
        a.tocar(R.id.dolares, "3")
        // With no USDT rate, editing dollars leaves bolívares unchanged.
        assertEquals("5", a.texto(R.id.bolivares))
    }
}
