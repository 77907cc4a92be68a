package com.garbelor.guide.question.db.upgrade;

import com.garbelor.guide.question.db.QuestionAnswerInfoDao;

import java.util.Date;

import org.greenrobot.greendao.database.Database;

/**
 * Rebuilds QUESTION_ANSWER_INFO with the current schema, carrying rows over through a temporary
 * copy.
 */
public class Migrator3 extends AbstractMigrator {

    @Override
    public void onUpgrade(Database database) {

        // The same Date is passed to every step, so the rename, copy and drop all address one
        // temporary table name.
        Date alterDate = new Date();    // 새로운 테이블 이름을 위해

        String[] tableName = {
                "QUESTION_ANSWER_INFO"
        };

        /* 1. rename table to temporary */
        for(String name : tableName) {
            // Must run before createTable, which has no IF NOT EXISTS and would fail while the old
            // table still holds the name.
            createTemporaryTable(database, name, alterDate);
        }


        /* 2. generate original table */
        QuestionAnswerInfoDao.createTable(database, false);


        /* 3. copy data to original table from temporary */
        // QUESTION_ANSWER_INFO
        dataTransferFromTemporary(database, "QUESTION_ANSWER_INFO", alterDate,
                "_id, TYPE, TYPE, TITLE, RESULTS, ANSWER_RESULT, IS_UPDATE", "_id, TYPE, TYPE, TITLE, RESULTS, ANSWER_RESULT, IS_UPDATE");


        /* 4. drop temporary table */
        for(String name : tableName) {
            // Dropped only after the copy, since the rows are read from it.
            dropTemporaryTable(database, name, alterDate);
        }
    }
}
