/*
 * Message-only exception that SimpleObserver raises for unexpected codes and results.
 */
package com.android.travelorange.api

class UnexpectedCodeException(message: String?) : Exception(message)
