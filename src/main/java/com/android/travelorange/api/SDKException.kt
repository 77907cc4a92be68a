/*
 * Message-only exception; SimpleObserver.onError leaves respResultMessage unchanged for it.
 */
package com.android.travelorange.api

class SDKException(message: String?) : Exception(message)
