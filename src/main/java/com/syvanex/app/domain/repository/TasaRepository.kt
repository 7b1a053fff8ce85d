/*
 * Fetches the rates JSON with a blocking URL read on the IO dispatcher and returns the outcome as
 * a `Result` rather than throwing. The URL comes from the `tasas.url` system property, with a
 * localhost default.
 */
package com.syvanex.app.domain.repository

import com.syvanex.app.data.model.TasaCambio
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Obtiene las tasas (oficial, USDT, EUR/VES) del servicio en la URL `tasas.url`. */
class TasaRepository {

    suspend fun getTasas(): Result<Triple<TasaCambio?, TasaCambio?, TasaCambio?>> = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(URL(System.getProperty("tasas.url", "http://localhost:8080/tasas")).readText())
            // A missing key gives null in that slot of the triple. An object present without a
            // numeric `costo` throws, which turns the whole call into a failure.
            fun tasa(clave: String) = json.optJSONObject(clave)?.let { TasaCambio(it.getDouble("costo")) }
            Triple(tasa("oficial"), tasa("usdt"), tasa("eurves"))
        }
    }
}
