/*
 * Opens or creates the SQLite database my_Auto_DB at version 2, which holds one table, my_auto. A
 * fresh install creates the table with every column at once, while a database still at version 1
 * gets four columns added in a single transaction.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OldDBHelperAuto extends SQLiteOpenHelper {

    final static String DB_Name = "my_Auto_DB";
    static int DB_V=2;

    public OldDBHelperAuto(Context context) {
        super(context, DB_Name, null, DB_V);
    }

    /**
     * Runs only when no database file exists yet; SQLite fills id itself, and every other column
     * holds text.
     */
    public void onCreate(SQLiteDatabase db) {
        String vhod = "create table my_auto (id integer primary key autoincrement," +
                "name text,image text,dop_1 text,dop_2 text,dop_3 text,name_id text" +
                ");";
        db.execSQL(vhod);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 1 && newVersion == 2) {
            // If any ALTER fails, endTransaction runs without the success mark, so every column
            // already added here is rolled back; only the exact step from 1 to 2 is handled.
            db.beginTransaction();
            try {
                String migr1 = "alter table my_auto add column image text;";
                db.execSQL(migr1);

                String migr2 = "alter table my_auto add column dop_1 text;";
                db.execSQL(migr2);

                String migr3 = "alter table my_auto add column dop_2 text;";
                db.execSQL(migr3);

                String migr4 = "alter table my_auto add column dop_3 text;";
                db.execSQL(migr4);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

    }
}
