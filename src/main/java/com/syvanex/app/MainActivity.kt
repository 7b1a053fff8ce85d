/*
 * Shows the three exchange rates and a two-field dollar/bolívar converter, with the view model's
 * state as the one source for what the screen displays. Radio-button, text-field and
 * refresh-button events become view model calls. A coroutine on `MainScope` collects `uiState` and
 * writes each new state back into the views. Both directions compare text with the state before
 * acting, so a value written from the state is not sent back as an edit. `onDestroy` cancels the
 * scope, which ends the collection.
 */
package com.syvanex.app

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.syvanex.app.presentation.viewmodel.TasasViewModel
import com.syvanex.app.presentation.viewmodel.TipoTasa
import java.text.DateFormat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Pantalla principal: muestra las tasas y convierte entre dólares y bolívares. */
class MainActivity : Activity() {

    private val viewModel = TasasViewModel()
    private val scope = MainScope()
    /**
     * This map is used both ways: the radio listener looks up a type by button id, and the
     * collector gets the button id for the current type with `getValue`, which throws for a type
     * missing here.
     */
    private val botones = mapOf(TipoTasa.OFICIAL to R.id.oficial, TipoTasa.USDT to R.id.usdt, TipoTasa.EURVES to R.id.eurves)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val tipos = requireViewById<RadioGroup>(R.id.tipos)
        val dolares = requireViewById<EditText>(R.id.dolares)
        val bolivares = requireViewById<EditText>(R.id.bolivares)
        val tasas = requireViewById<TextView>(R.id.tasas)
        val error = requireViewById<TextView>(R.id.error)
        // Reverse lookup by value; `first()` throws if `id` matches none of the three buttons.
        tipos.setOnCheckedChangeListener { _, id -> viewModel.onTipoCambiado(botones.filterValues { it == id }.keys.first()) }
        // Solo se reenvía el texto que difiere del estado: lo que escribe el estado no es una edición.
        alCambiar(dolares) { if (it != viewModel.uiState.value.inputDolares) viewModel.onDolaresChanged(it) }
        alCambiar(bolivares) { if (it != viewModel.uiState.value.inputBolivares) viewModel.onBolivaresChanged(it) }
        requireViewById<TextView>(R.id.actualizar).setOnClickListener { viewModel.cargarTasas() }

        // `MainScope` runs on the main thread, so the collector can touch the views directly until
        // `onDestroy` cancels it.
        scope.launch {
            viewModel.uiState.collect { s ->
                tipos.check(botones.getValue(s.selectedTipo))
                // Skipping an identical `setText` avoids firing the watcher again and resetting
                // the cursor while the user types; for example, typing "10" produces state "10"
                // and no rewrite.
                if (dolares.text.toString() != s.inputDolares) dolares.setText(s.inputDolares)
                if (bolivares.text.toString() != s.inputBolivares) bolivares.setText(s.inputBolivares)
                // Any rate or update time that is null is shown as "—". The time uses the default
                // locale's time format.
                tasas.text = if (s.isLoading) "Cargando…" else
                    "Oficial: ${s.tasaOficial ?: "—"}\nUSDT: ${s.tasaUSDT ?: "—"}\nEUR/VES: ${s.tasaEURVES ?: "—"}\n" +
                        "Actualizado: ${s.ultimaActualizacion?.let(DateFormat.getTimeInstance()::format) ?: "—"}"
                error.text = s.errorMessage ?: ""
            }
        }
    }

    /**
     * Only `afterTextChanged` forwards anything, and it passes the whole field text after each
     * change.
     */
    private fun alCambiar(campo: EditText, accion: (String) -> Unit) = campo.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) = accion(s.toString())
    })

    override fun onDestroy() {
        // Cancelled before `super.onDestroy()` so no state update reaches the views after this
        // point.
        scope.cancel()
        super.onDestroy()
    }
}
