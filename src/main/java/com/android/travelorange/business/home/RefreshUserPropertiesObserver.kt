/*
 * Observer for a GuideInfo response whose success handler ignores the result, so only
 * SimpleObserver's own handling applies.
 */
package com.android.travelorange.business.home

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.GuideInfo

class RefreshUserPropertiesObserver : SimpleObserver<GuideInfo, GuideInfo>() {

    override fun onSuccess(o: GuideInfo) {

    }

}
