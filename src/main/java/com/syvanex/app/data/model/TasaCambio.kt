package com.syvanex.app.data.model

// Una tasa de cambio: bolívares por unidad de la moneda.
data class TasaCambio(val costo: Double)
