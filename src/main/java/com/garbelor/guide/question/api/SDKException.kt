/*
 * An Exception subclass that forwards its nullable message unchanged.
 */
package com.garbelor.guide.question.api

class SDKException(message: String?) : Exception(message)
