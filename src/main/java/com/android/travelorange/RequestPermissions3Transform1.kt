/*
 * Maps any input string to a single space and ignores its argument.
 */
package com.android.travelorange

object RequestPermissions3Transform1 : (String) -> String {

    override fun invoke(it: String) = " "
}
