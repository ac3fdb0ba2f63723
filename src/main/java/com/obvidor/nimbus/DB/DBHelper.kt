/*
 * Stores quiz questions, each with four answer options, an answered flag, the correct answer and a
 * student id, in one SQLite table, and reads them back as QuestionnariesData objects.
 * SQLiteOpenHelper calls onCreate when the database file is first made and onUpgrade when
 * DATABASE_VERSION rises; onUpgrade drops the table and rebuilds it, so stored rows are lost. Each
 * public method gets the writable database itself and closes the helper before it returns, so no
 * connection is held between calls. addQuestionToDB writes rows, getAllQuestions reads them all,
 * and deleteTable clears them.
 */
package com.obvidor.nimbus.DB

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

/**
 * Handles all the database operations in app
 */
class DBHelper(context: Context) : SQLiteOpenHelper(context, DBHelper.DATABASE_NAME, null, DBHelper.DATABASE_VERSION)  {

    companion object {

        /**
         * Public, unlike the other names here, so code outside the class can refer to it, for
         * example as the argument to deleteTable.
         */
        const val TABLE_QUESTIONS = "table_cart"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and that
         * empties the table.
         */
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "nimbus.db"

        /**
         * Primary key column; addQuestionToDB puts no value in it and getAllQuestions never reads
         * it.
         */
        private val COLUMN_ID = "_id"

        /*columns*/
        private val COLUMN_QUESTION_ID = "question_id"
        private val COLUMN_QUESTION_TEXT = "question_text"
        private val COLUMN_ANSWER_A = "answer_a"
        private val COLUMN_ANSWER_B = "answer_b"
        private val COLUMN_ANSWER_C = "answer_c"
        private val COLUMN_ANSWER_D = "answer_d"
        private val COLUMN_isANSWERED = "is_answered"
        private val COLUMN_CORRECT_ANSWER = "correct_answer"
        private val COLUMN_STUDENT_ID = "student_id"




        /*SQL statements*/
        private val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS $TABLE_QUESTIONS"

        /**
         * Every column, the key included, is TEXT, so flags such as is_answered are stored as
         * strings.
         */
        private val SQL_CREATE_ENTRIES =
                "CREATE TABLE $TABLE_QUESTIONS ($COLUMN_ID TEXT PRIMARY KEY," +
                        "$COLUMN_QUESTION_ID TEXT," +
                        "$COLUMN_QUESTION_TEXT TEXT," +
                        "$COLUMN_ANSWER_A TEXT," +
                        "$COLUMN_ANSWER_B TEXT," +
                        "$COLUMN_ANSWER_C TEXT," +
                        "$COLUMN_ANSWER_D TEXT," +
                        "$COLUMN_isANSWERED TEXT," +
                        "$COLUMN_CORRECT_ANSWER TEXT," +
                        "$COLUMN_STUDENT_ID TEXT)"

    }

    override fun onCreate(db: SQLiteDatabase) {

        db.execSQL(SQL_CREATE_ENTRIES)

    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        // Dropping first means the CREATE in onCreate cannot fail on an existing table, at the
        // cost of all saved rows.
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)

    }

    @Throws(SQLiteConstraintException::class)
    fun addQuestionToDB(questionnairesData: QuestionnariesData) :Boolean {
        val db = this.writableDatabase

        val cv = ContentValues()

            // Null fields are stored as empty strings, so a row read back later holds an empty
            // string rather than null for them.
            cv.put(COLUMN_QUESTION_ID, questionnairesData.questionID ?: "")
            cv.put(COLUMN_QUESTION_TEXT, questionnairesData.questionText ?: "")
            cv.put(COLUMN_ANSWER_A, questionnairesData.answerA ?: "")
            cv.put(COLUMN_ANSWER_B, questionnairesData.answerB ?: "")
            cv.put(COLUMN_ANSWER_C, questionnairesData.answerC ?: "")
            cv.put(COLUMN_ANSWER_D, questionnairesData.answerD ?: "")
            cv.put(COLUMN_isANSWERED, questionnairesData.isAnswered ?: "")
            cv.put(COLUMN_CORRECT_ANSWER, questionnairesData.correctAnswer ?: "")
            cv.put(COLUMN_STUDENT_ID, questionnairesData.studentID ?: "")


        // The row id that insert returns is not read, so the method returns true whatever it is.
        db.insert(TABLE_QUESTIONS, null, cv)

        // The database is closed here, so the next call to writableDatabase opens a fresh
        // connection.
        db.close()
        this.close()
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun getAllQuestions(): ArrayList<QuestionnariesData> {
        var questionList = ArrayList<QuestionnariesData>()
        val db = this.writableDatabase
        val c: Cursor?

        try {

            // Values are looked up by column name below, so the column order that select * returns
            // does not matter.
            c = db.rawQuery("select * from " + TABLE_QUESTIONS, null)

        } catch (ex: SQLiteException) {

            // table is missing: create it and report no questions
            db.execSQL(SQL_CREATE_ENTRIES)

            questionList = java.util.ArrayList()
            return questionList
        }
        if (c == null) {
            throw NullPointerException()
        }

        // moveToFirst is false for an empty table, so the loop is skipped and an empty list is
        // returned.
        if (c.moveToFirst()) {
            while (!c.isAfterLast) {

                val question_id = c.getString(c.getColumnIndex(COLUMN_QUESTION_ID))
                val question_text = c.getString(c.getColumnIndex(COLUMN_QUESTION_TEXT))
                val answer_a = c.getString(c.getColumnIndex(COLUMN_ANSWER_A))
                val answer_b = c.getString(c.getColumnIndex(COLUMN_ANSWER_B))
                val answer_c = c.getString(c.getColumnIndex(COLUMN_ANSWER_C))
                val answer_d = c.getString(c.getColumnIndex(COLUMN_ANSWER_D))
                val is_answered = c.getString(c.getColumnIndex(COLUMN_isANSWERED))
                val correct_answer = c.getString(c.getColumnIndex(COLUMN_CORRECT_ANSWER))
                val student_id = c.getString(c.getColumnIndex(COLUMN_STUDENT_ID))


                // The constructor takes only the question and its answers, so the other three
                // fields are set afterwards through apply.
                questionList.add(QuestionnariesData(question_id,question_text,answer_a,answer_b,answer_c,answer_d).apply {
                    correctAnswer = correct_answer
                    isAnswered = is_answered
                    studentID = student_id
                })


                c.moveToNext()
            }
        }
        // On this path both the cursor and the helper are closed, so nothing stays open once the
        // list is returned.
        c.close()
        this.close()

        return questionList
    }



    fun deleteTable(tableName: String) {

        // This removes every row but keeps the table and its columns, unlike the DROP used by
        // onUpgrade.
        val drop = "delete from $tableName"
        val db = this.writableDatabase
        db.execSQL(drop)
        this.close()

    }


}
