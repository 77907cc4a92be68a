/*
 * Treats a point as empty with the manager's both-zero unset test.
 */
package com.android.travelorange

import com.amap.api.maps2d.model.LatLng

fun LatLng.isEmpty() = latitude == 0.0 && longitude == 0.0
