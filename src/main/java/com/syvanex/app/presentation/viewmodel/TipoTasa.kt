package com.syvanex.app.presentation.viewmodel

// Tipos de tasa que se pueden seleccionar.
enum class TipoTasa {
    /**
     * Each type maps to one rate field in getTasaSeleccionada.
     */
    OFICIAL,
    USDT,
    EURVES
}
