/*
 * Upgrade step that creates four new tables, QUESTION_ANSWER_INFO among them, without copying any
 * data.
 */
package com.garbelor.guide.question.db.upgrade;

import com.garbelor.guide.question.db.BannerInfoDao;
import com.garbelor.guide.question.db.CommunityInfoDao;
import com.garbelor.guide.question.db.CommunityKindInfoDao;
import com.garbelor.guide.question.db.QuestionAnswerInfoDao;

import org.greenrobot.greendao.database.Database;

public class Migrator2 extends AbstractMigrator {

    @Override
    public void onUpgrade(Database database) {
        // false makes each CREATE fail if that table already exists, so this step requires none of
        // the four to be present.
        QuestionAnswerInfoDao.createTable(database, false);
        CommunityKindInfoDao.createTable(database, false);
        CommunityInfoDao.createTable(database, false);
        BannerInfoDao.createTable(database, false);
    }
}
