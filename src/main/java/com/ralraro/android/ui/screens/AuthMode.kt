package com.ralraro.android.ui.screens

/**
 * Which auth form is shown; private, so only this file can use it.
 */
private enum class AuthMode { Login, Register, Otp }
