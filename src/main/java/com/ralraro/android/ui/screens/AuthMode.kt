package com.ralraro.android.ui.screens

/**
 * Which auth form is shown; internal, so AuthScreen can use it.
 */
internal enum class AuthMode { Login, Register, Otp }
