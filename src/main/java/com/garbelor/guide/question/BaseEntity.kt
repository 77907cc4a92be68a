package com.garbelor.guide.question

import java.io.Serializable

/**
 * 实体Class抽取公共部分
 */

open class BaseEntity : Serializable
