package com.syvanex.app.presentation.viewmodel

// Identifica cuál campo último fue modificado por el usuario.
enum class CampoEditado { DOLARES, BOLIVARES }
