/*
 * Exception type carrying a message for an expired session.
 */
package com.android.travelorange.api

class ExpiredSessionException(message: String?) : Exception(message)
