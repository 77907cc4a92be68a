package com.garbelor.guide.question.api

/**
 * 返回码非预期异常
 */
class UnexpectedCodeException(message: String?) : Exception(message)
