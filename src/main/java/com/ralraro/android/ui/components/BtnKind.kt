package com.ralraro.android.ui.components

/**
 * Visual style of a DsButton; Danger and Ghost are not used here.
 */
enum class BtnKind { Primary, Secondary, Danger, Ghost }
