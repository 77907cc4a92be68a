/*
 * A named gathering address, with optional latitude and longitude kept as strings.
 */
package com.android.travelorange.business.group

import com.android.travelorange.BaseEntity

class GatherAddressEntity(var name:String,var lat:String?,var lng:String?):BaseEntity()
