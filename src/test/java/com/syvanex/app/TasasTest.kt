package com.syvanex.app

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.syvanex.app.presentation.viewmodel.TasasViewModel
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun esperar(condicion: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        Thread.sleep(25)
    }
}

@RunWith(RobolectricTestRunner::class)
class TasasTest {
    companion object {
        @Volatile var codigo = 200
        @Volatile var cuerpo = ""
        val servidor: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/tasas") { it.sendResponseHeaders(codigo, 0); it.responseBody.use { b -> b.write(cuerpo.toByteArray()) } }
            start()
        }
    }

    @Before
    fun apuntarAlServidor() {
        codigo = 200
        cuerpo = """{"oficial":{"costo":36.5},"usdt":{"costo":38.9},"eurves":{"costo":41.2}}"""
        System.setProperty("tasas.url", "http://127.0.0.1:${servidor.address.port}/tasas")
    }

    private fun cargado(): TasasViewModel = TasasViewModel().also { vm -> esperar { !vm.uiState.value.isLoading } }

    @Test
    fun cargaLasTresTasasYLaHora() {
        val vm = TasasViewModel()
        assertTrue(vm.uiState.value.isLoading)
        esperar { !vm.uiState.value.isLoading }
        val s = vm.uiState.value
        assertEquals(listOf(36.5, 38.9, 41.2), listOf(s.tasaOficial, s.tasaUSDT, s.tasaEURVES))
        assertNotNull(s.ultimaActualizacion)
        assertNull(s.errorMessage)
    }

    @Test
    fun unaClaveAusenteEsUnaTasaNula() {
        cuerpo = """{"oficial":{"costo":36.5}}"""
        val s = cargado().uiState.value
        assertEquals(36.5, s.tasaOficial)
        assertNull(s.tasaUSDT)
        assertNull(s.tasaEURVES)
    }

    @Test
    fun unFalloMuestraElErrorYConservaLasTasas() {
        val vm = cargado()
        val antes = vm.uiState.value.ultimaActualizacion
        codigo = 500
        vm.cargarTasas()
        esperar { vm.uiState.value.errorMessage != null }
        val s = vm.uiState.value
        assertTrue(s.errorMessage!!.startsWith("Error al cargar tasas: "))
        assertEquals(36.5, s.tasaOficial)
        assertEquals(antes, s.ultimaActualizacion)
        assertTrue(!s.isLoading)
    }
}
