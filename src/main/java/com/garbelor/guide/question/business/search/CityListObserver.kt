/*
 * Stores a downloaded city list in the local database and then reloads the screen's cities;
 * skipped entirely when dbUser() returns null.
 */
package com.garbelor.guide.question.business.search

import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.db.CityInfo
import com.garbelor.guide.question.dbUser
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.spWrite

class CityListObserver(private val outer: ObtainAllCityCallback) : SimpleObserver<List<CityInfo>, CityInfo>() {
    override fun onSuccess(o: List<CityInfo>) {
        dbUser()?.run {
            cityInfoDao.insertOrReplaceInTx(o)
            val activity = outer.activity
            // A version of 0 means the server version was never read, so nothing is saved;
            // otherwise saving it and copying it to lastCityVersion makes the next obtainAllCity
            // take the count branch of rxIsDatabaseEmpty instead of reporting the database empty
            // again.
            if (activity.currCityVersion != 0L) {
                spWrite("city", "version", activity.currCityVersion)
                logd("更新版本信息[${activity.lastCityVersion}]->[${activity.currCityVersion}]")
                activity.lastCityVersion = activity.currCityVersion
            }
            activity.obtainAllCity()
        }
    }
}
