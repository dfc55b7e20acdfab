package com.ralraro.android.ui.components

/**
 * Visual style of a DsButton.
 */
enum class BtnKind { Primary, Secondary, Danger, Ghost }
