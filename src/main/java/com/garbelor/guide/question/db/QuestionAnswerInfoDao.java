/*
 * Maps QuestionAnswerInfo objects to and from the QUESTION_ANSWER_INFO table for greenDAO. The
 * Properties fix the column order 0 to 7, and the same order is used for the column list in
 * createTable, the 1-based bind indexes in bindValues (index = ordinal + 1) and the cursor offsets
 * in readEntity. Booleans are stored as the integers 1 and 0, the Float answer time as REAL, and
 * questionId is the _id key that insert writes back into the entity. Null fields are left unbound
 * and are therefore written as SQL NULL.
 */
package com.garbelor.guide.question.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class QuestionAnswerInfoDao extends AbstractDao<QuestionAnswerInfo, Long> {

    /**
     * The same name is written literally in createTable and dropTable, so renaming the table means
     * changing all three.
     */
    public static final String TABLENAME = "QUESTION_ANSWER_INFO";

    public static class Properties {
        /**
         * Ordinal 0 with the true flag marks questionId as the primary key, stored in the _id
         * column; each ordinal is also the cursor offset used in readEntity.
         */
        public final static Property QuestionId = new Property(0, Long.class, "questionId", true, "_id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Results = new Property(3, String.class, "results", false, "RESULTS");
        public final static Property AnswerResult = new Property(4, Boolean.class, "answerResult", false, "ANSWER_RESULT");
        public final static Property AnswerTime = new Property(5, Float.class, "answerTime", false, "ANSWER_TIME");
        public final static Property AnswerValue = new Property(6, Boolean.class, "answerValue", false, "ANSWER_VALUE");
        public final static Property IsUpdate = new Property(7, Boolean.class, "isUpdate", false, "IS_UPDATE");
    }


    public QuestionAnswerInfoDao(DaoConfig config) {
        super(config);
    }

    public QuestionAnswerInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With false, CREATE TABLE fails when the table already exists; Migrator2 passes false
        // during an upgrade.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and picks a new value when
        // NULL is bound on insert.
        db.execSQL("CREATE TABLE " + constraint + "\"QUESTION_ANSWER_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: questionId
                "\"TYPE\" INTEGER," + // 1: type
                "\"TITLE\" TEXT," + // 2: title
                "\"RESULTS\" TEXT," + // 3: results
                "\"ANSWER_RESULT\" INTEGER," + // 4: answerResult
                "\"ANSWER_TIME\" REAL," + // 5: answerTime
                "\"ANSWER_VALUE\" INTEGER," + // 6: answerValue
                "\"IS_UPDATE\" INTEGER);"); // 7: isUpdate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"QUESTION_ANSWER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, QuestionAnswerInfo entity) {
        // The statement is reused between entities and a null field skips its bind, so without
        // clearing, that slot would keep the previous entity's value.
        stmt.clearBindings();

        Long questionId = entity.getQuestionId();
        if (questionId != null) {
            // Bind index 1 is property ordinal 0; every bind below uses ordinal + 1.
            stmt.bindLong(1, questionId);
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String results = entity.getResults();
        if (results != null) {
            stmt.bindString(4, results);
        }

        Boolean answerResult = entity.getAnswerResult();
        if (answerResult != null) {
            // true becomes 1 and false 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(5, answerResult ? 1L: 0L);
        }

        Float answerTime = entity.getAnswerTime();
        if (answerTime != null) {
            // The Float is widened to double for binding.
            stmt.bindDouble(6, answerTime);
        }

        Boolean answerValue = entity.getAnswerValue();
        if (answerValue != null) {
            stmt.bindLong(7, answerValue ? 1L: 0L);
        }

        Boolean isUpdate = entity.getIsUpdate();
        if (isUpdate != null) {
            stmt.bindLong(8, isUpdate ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, QuestionAnswerInfo entity) {
        // Same binding as the DatabaseStatement overload above, for a plain Android
        // SQLiteStatement; both must keep identical indexes.
        stmt.clearBindings();

        Long questionId = entity.getQuestionId();
        if (questionId != null) {
            stmt.bindLong(1, questionId);
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String results = entity.getResults();
        if (results != null) {
            stmt.bindString(4, results);
        }

        Boolean answerResult = entity.getAnswerResult();
        if (answerResult != null) {
            stmt.bindLong(5, answerResult ? 1L: 0L);
        }

        Float answerTime = entity.getAnswerTime();
        if (answerTime != null) {
            stmt.bindDouble(6, answerTime);
        }

        Boolean answerValue = entity.getAnswerValue();
        if (answerValue != null) {
            stmt.bindLong(7, answerValue ? 1L: 0L);
        }

        Boolean isUpdate = entity.getIsUpdate();
        if (isUpdate != null) {
            stmt.bindLong(8, isUpdate ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the row's offset; a NULL _id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public QuestionAnswerInfo readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order, which matches the Property ordinals; offset is
        // added because this row's columns can start partway through a wider cursor.
        QuestionAnswerInfo entity = new QuestionAnswerInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // questionId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // results
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // answerResult
            cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5), // answerTime
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // answerValue
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0 // isUpdate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, QuestionAnswerInfo entity, int offset) {
        // Overwrites every field of an existing entity in place, so a NULL column sets the field
        // to null instead of keeping its old value.
        entity.setQuestionId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setResults(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAnswerResult(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setAnswerTime(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
        entity.setAnswerValue(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setIsUpdate(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(QuestionAnswerInfo entity, long rowId) {
        // Receives the rowid SQLite assigned on insert, which is the _id key; for example,
        // inserting with a null questionId that gets rowid 5 leaves the entity with questionId 5.
        entity.setQuestionId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(QuestionAnswerInfo entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getQuestionId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(QuestionAnswerInfo entity) {
        // A null entity throws a NullPointerException here, and an entity from the no-argument
        // constructor returns true because questionId starts at 0.
        return entity.getQuestionId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // true lets greenDAO update existing rows of this entity by key.
        return true;
    }
    
}
