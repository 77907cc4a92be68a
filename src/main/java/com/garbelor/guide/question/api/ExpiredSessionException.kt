/*
 * An Exception subclass that only passes its nullable message to Exception.
 */
package com.garbelor.guide.question.api

class ExpiredSessionException(message: String?): Exception(message)
