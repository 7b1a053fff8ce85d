package com.syvanex.app.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvanex.app.data.model.TasaCambio
import com.syvanex.app.domain.repository.TasaRepository
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** ViewModel principal que maneja la lógica de la app (tasas y conversión). */
class TasasViewModel(
    private val repository: TasaRepository = TasaRepository()
) : ViewModel() {

    /**
     * Starts as loading because init launches the first fetch right away.
     */
    private val _uiState = MutableStateFlow(TasasUiState(isLoading = true))
    val uiState: StateFlow<TasasUiState> = _uiState.asStateFlow()

    // Formato numérico reutilizado en cada cálculo.
    private val numberFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    init {
        // Carga la tasa inmediatamente al iniciar el ViewModel.
        cargarTasas()
    }

    /**
     * Inicia la carga de tasas y actualiza el estado de carga.
     */
    fun cargarTasas() {
        // Each call launches its own coroutine. Overlapping loads are not cancelled, so the last
        // one to finish sets the rates.
        viewModelScope.launch {
            // Indica el inicio de la carga y elimina mensajes de error previos.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            val resultado = repository.getTasas()

            resultado.fold(
                onSuccess = { (oficial, usdt, eurves) ->
                    // Actualiza el estado con las tasas y el timestamp de la carga.
                    _uiState.update {
                        // A null rate from the repository replaces any earlier value with null. On
                        // failure the previous rates stay.
                        it.copy(
                            isLoading = false,
                            tasaOficial = oficial?.costo,
                            tasaUSDT = usdt?.costo,
                            tasaEURVES = eurves?.costo,
                            errorMessage = null,
                            ultimaActualizacion = Date()
                        )
                    }
                    // Vuelve a calcular después de obtener tasas nuevas.
                    recalcularSegunUltimoCampo()
                },
                onFailure = { e ->
                    // Muestra un mensaje de error para el usuario.
                    _uiState.update { it.copy(isLoading = false, errorMessage = "Error al cargar tasas: ${e.message}") }
                }
            )
        }
    }

    /**
     * Actualiza el tipo de tasa seleccionado y recalcula montos.
     */
    fun onTipoCambiado(nuevoTipo: TipoTasa) {
        // This update must come before the recalculation, since getTasaSeleccionada reads
        // selectedTipo from the current state.
        _uiState.update { it.copy(selectedTipo = nuevoTipo) }
        recalcularSegunUltimoCampo()
    }

    /**
     * Maneja el cambio de texto en el campo de dólares.
     */
    fun onDolaresChanged(nuevoValor: String) {
        // lastEdited is recorded even when the text doesn't parse, so a later rate load or type
        // change recalculates from this field.
        _uiState.update { it.copy(inputDolares = nuevoValor, lastEdited = CampoEditado.DOLARES) }

        if (nuevoValor.isNotEmpty()) {
            calcularBolivaresDesdeDolares(nuevoValor.toDoubleOrNull())
        } else {
            _uiState.update { it.copy(inputBolivares = "") }
        }
    }

    /**
     * Maneja el cambio de texto en el campo de bolívares.
     */
    fun onBolivaresChanged(nuevoValor: String) {
        _uiState.update { it.copy(inputBolivares = nuevoValor, lastEdited = CampoEditado.BOLIVARES) }

        if (nuevoValor.isNotEmpty()) {
            calcularDolaresDesdeBolivares(nuevoValor.toDoubleOrNull())
        } else {
            _uiState.update { it.copy(inputDolares = "") }
        }
    }

    /**
     * Recalcula usando el último campo que editó el usuario.
     */
    private fun recalcularSegunUltimoCampo() {
        val currentState = _uiState.value
        when (currentState.lastEdited) {
            CampoEditado.DOLARES -> calcularBolivaresDesdeDolares(currentState.inputDolares.toDoubleOrNull())
            CampoEditado.BOLIVARES -> calcularDolaresDesdeBolivares(currentState.inputBolivares.toDoubleOrNull())
        }
    }

    /**
     * Calcula bolívares multiplicando dólares por la tasa seleccionada.
     */
    private fun calcularBolivaresDesdeDolares(dolares: Double?) {
        if (dolares == null) return
        // If the selected rate is null, the other field keeps its previous value.
        val tasaSeleccionada = getTasaSeleccionada() ?: return
        val resultado = dolares * tasaSeleccionada
        // Output has no grouping and a dot decimal, rounded to two places: 1000 × 36.5 gives
        // "36500" and 2.5 × 36.5 gives "91.25", so the user can edit it and it still parses.
        _uiState.update { it.copy(inputBolivares = numberFormat.format(resultado)) }
    }

    /**
     * Calcula dólares dividiendo bolívares por la tasa seleccionada.
     */
    private fun calcularDolaresDesdeBolivares(bolivares: Double?) {
        if (bolivares == null) return
        val tasaSeleccionada = getTasaSeleccionada() ?: return
        if (tasaSeleccionada == 0.0) return // Evita división por cero.
        val resultado = bolivares / tasaSeleccionada
        _uiState.update { it.copy(inputDolares = numberFormat.format(resultado)) }
    }

    /**
     * Devuelve el valor correspondiente a la tasa elegida en el estado actual.
     */
    private fun getTasaSeleccionada(): Double? {
        return when (_uiState.value.selectedTipo) {
            TipoTasa.OFICIAL -> _uiState.value.tasaOficial
            TipoTasa.USDT -> _uiState.value.tasaUSDT
            TipoTasa.EURVES -> _uiState.value.tasaEURVES
        }
    }
}
