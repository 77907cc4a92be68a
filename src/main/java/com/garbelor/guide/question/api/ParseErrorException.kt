/*
 * An Exception subclass whose only behaviour is passing a nullable message upward.
 */
package com.garbelor.guide.question.api

class ParseErrorException(message: String?): Exception(message)
