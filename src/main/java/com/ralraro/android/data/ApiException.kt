/*
 * Exception carrying an API error message and a numeric status that defaults to 0.
 */
package com.ralraro.android.data

class ApiException(message: String, val status: Int = 0) : Exception(message)
