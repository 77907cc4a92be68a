/*
 * Request entity pairing an integer cell type with its post description text.
 */
package com.android.travelorange.business.community

import com.android.travelorange.BaseEntity

class ArticleCellsReq(
        var type: Int,
        var postDesc: String
) : BaseEntity()
