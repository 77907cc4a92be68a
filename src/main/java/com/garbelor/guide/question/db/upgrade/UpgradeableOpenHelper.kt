/*
 * Opens the greenDAO database at schema version 4. A new database clears the saved last user id,
 * posts a logout event, then creates all tables; an older one is upgraded one version at a time by
 * migrator classes loaded by reflection.
 */
package com.garbelor.guide.question.db.upgrade

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.loge
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.spWrite
import com.garbelor.guide.question.db.DaoMaster

import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseOpenHelper

class UpgradeableOpenHelper : DatabaseOpenHelper {
    constructor(context: Context, name: String) : super(context, name, 4)
    constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory) : super(context, name, factory, 4)

    override fun onCreate(db: Database?) {
        spWrite("account", "last_user_id", 0L)
        logd("currentUser removed")

        postEvent(Bus.LOGOUT)
        logd("greenDAO Creating tables for schema version 4")
        // false means a plain CREATE TABLE without IF NOT EXISTS.
        DaoMaster.createAllTables(db, false)
    }

    override fun onUpgrade(db: Database?, oldVersion: Int, newVersion: Int) {
        logd("greenDAO Upgrading schema from version $oldVersion to $newVersion")
        var k = oldVersion
        while (k < newVersion) {
            try {
                // Migrators are looked up by name: Migrator<targetVersion> in this package
                val helperClassName = "${AbstractMigrator::class.java.`package`.name}.Migrator${k + 1}"
                val helperClass = Class.forName(helperClassName)
                val helper = helperClass.newInstance() as AbstractMigrator

                helper.onUpgrade(db!!)

                k++
            } catch (e: Exception) {
                e.printStackTrace()
                loge("greenDAO Could not migrate from schema from schema: $k to ${k + 1}")
                // k only advances on success, so the log names the failed step, and rethrowing
                // stops any later migrators from running.
                throw e
            }
        }
    }
}
