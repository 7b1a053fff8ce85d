package com.syvanex.app.presentation.viewmodel

import java.util.Date

// Representa el estado completo de la pantalla (Single Source of Truth).
data class TasasUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val tasaOficial: Double? = null,
    val tasaUSDT: Double? = null,
    val tasaEURVES: Double? = null,

    // Estado de la tasa seleccionada actualmente en los selectores.
    val selectedTipo: TipoTasa = TipoTasa.OFICIAL,

    // Valores de entrada en texto plano (para los TextFields) y acción de edición.
    val inputDolares: String = "",
    val inputBolivares: String = "",
    val lastEdited: CampoEditado = CampoEditado.DOLARES,

    // Timestamp de la última actualización exitosa.
    val ultimaActualizacion: Date? = null
)
