/*
 * Holds one article cell: an integer type plus optional text and an optional picture.
 */
package com.android.travelorange.business.community

import com.android.travelorange.BaseEntity
import com.android.travelorange.view.PictureEntity

class ArticleCells(var type: Int,
                   var text: String?,
                   var pic: PictureEntity?) : BaseEntity()
