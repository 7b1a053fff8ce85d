package com.syvanex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Lanzador, no una prueba: abre MainActivity bajo Robolectric contra `tasas.url` e imprime lo que muestra. */
@RunWith(RobolectricTestRunner::class)
class IniciarApp {
    @Test
    fun iniciar() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperar { !a.texto(R.id.tasas).startsWith("Cargando") }
        listOf(R.id.tasas, R.id.error).forEach { println(a.texto(it)) }
    }
}
