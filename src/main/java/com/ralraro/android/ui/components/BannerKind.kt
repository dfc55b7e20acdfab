/*
 * Declares four constant kinds for a banner, with no properties or behavior.
 */
package com.ralraro.android.ui.components

enum class BannerKind { Info, Warn, Danger, Ok }
