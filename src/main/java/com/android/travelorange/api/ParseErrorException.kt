/*
 * Exception type carrying a message for a failed parse.
 */
package com.android.travelorange.api

class ParseErrorException(message: String?) : Exception(message)
