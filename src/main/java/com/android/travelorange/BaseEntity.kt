/*
 * Common Serializable base so subclasses can use Java serialization.
 */
package com.android.travelorange

import java.io.Serializable

open class BaseEntity : Serializable
