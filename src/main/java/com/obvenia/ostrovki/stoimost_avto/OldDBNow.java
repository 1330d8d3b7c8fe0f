/*
 * Opens or creates the SQLite database DopBase at version 3 and brings it to one shape from three
 * starting points. A fresh install builds four tables: My_table_D seeded with two rows, an empty
 * my_new_table, setting_nov with one settings row keyed by seti, and an empty detals. onUpgrade
 * handles a version 2 file by adding detals and filling three settings columns, and a version 1
 * file by adding setting_nov with its row and then detals. Each upgrade path runs in its own
 * transaction.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OldDBNow extends SQLiteOpenHelper {

    final String LOG_TAG = "myLogs";
    final private static String DB_Name = "DopBase";      // имя файла базы данных
    private static final int DATABASE_VERSION = 3;  // версия базы данных

    /**
     * Both fields are set in the constructor, which runs before SQLiteOpenHelper calls onCreate or
     * onUpgrade on the first getWritableDatabase or getReadableDatabase, so they are not null
     * there; st is the style written to col_2 and name_set is the seti key the 2-to-3 update
     * matches.
     */
    String st;
    String name_set;

    public OldDBNow(Context context) {
        super(context, DB_Name, null, DATABASE_VERSION);
        st= "Style 1";
        name_set = "setting";
    }

    public void onCreate(SQLiteDatabase db) {
        String vhod = "create table My_table_D (id integer primary key autoincrement," +
                "vysov text,control text,dopolnitelno real" +
                ");";
        db.execSQL(vhod);

        String vhodnov = "create table my_new_table (id integer primary key autoincrement," +
                "col_1 text,col_2 text,col_3 real" +
                ");";
        db.execSQL(vhodnov);


        // Parallel arrays: index i gives one row, so two rows go in, vysov 2000 then 1000, each
        // with control 0.
        String[] vysov = new String[]{"2000", "1000"};
        String[] controlov = new String[]{"0", "0"};
        String[] dopolnitelnov = new String[]{" ", " "};
        ContentValues cvi = new ContentValues();

        for (int i = 0; i < vysov.length; i++) {
            // One ContentValues is reused for every row, so it is cleared before each fill.
            cvi.clear();
            cvi.put("vysov", vysov[i]);
            cvi.put("control", controlov[i]);
            cvi.put("dopolnitelno", dopolnitelnov[i]);
            db.insert("My_table_D", null, cvi);
        }

        String vhodnov_set = "create table setting_nov (id integer primary key autoincrement," +
                "seti text,col_1 text,col_2 text,col_3 text," +
                "col_4 text,col_5 text,col_6 text,col_7 text," +
                "col_8 text,col_9 text,col_10 text,col_11 text," +
                "col_12 text,col_13 real" +
                ");";
        db.execSQL(vhodnov_set);

        // Columns not put here (col_3 and col_7 to col_13) stay NULL in the inserted row.
        ContentValues cv_set = new ContentValues();
        cv_set.put("seti", "setting");
        cv_set.put("col_1", "vkl");
        cv_set.put("col_2", st);
        cv_set.put("col_4", "90");
        cv_set.put("col_5", "yes");
        cv_set.put("col_6", "0");
        db.insert("setting_nov", null, cv_set);

        String vhodnov_det = "create table detals (id integer primary key autoincrement," +
                "id_detals text," +
                "name_auto text," +
                "name_detals text," +
                "status real," +
                "data_add text," +
                "odometr_add real," +
                "po_data real," +
                "period_data real," +
                "mec_day real," +
                "po_odometr real," +
                "period_odometr real," +
                "deystvie text," +
                "status_zikla real," +
                "dop_1 text," +
                "dop_2 text," +
                "dop_3 text," +
                "dop_4 real" + ");";
        db.execSQL(vhodnov_det);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // This path updates setting_nov rather than creating it, so it needs that table to exist
        // already; only detals is new.
        if (oldVersion == 2 && newVersion == 3) {
            db.beginTransaction();
            try {

                String vhodnov_det = "create table detals (id integer primary key autoincrement," +
                        "id_detals text," +
                        "name_auto text," +
                        "name_detals text," +
                        "status real," +
                        "data_add text," +
                        "odometr_add real," +
                        "po_data real," +
                        "period_data real," +
                        "mec_day real," +
                        "po_odometr real," +
                        "period_odometr real," +
                        "deystvie text," +
                        "status_zikla real," +
                        "dop_1 text," +
                        "dop_2 text," +
                        "dop_3 text," +
                        "dop_4 real" + ");";
                db.execSQL(vhodnov_det);

                // Brings an existing settings row up to the fresh-install values: a row with seti
                // setting, col_1 vkl and col_2 Style 1 ends with col_4 90, col_5 yes and col_6 0
                // as well, while col_1 and col_2 keep what they held. If no row has seti equal to
                // name_set, the update changes zero rows and raises no error.
                ContentValues cv_set1 = new ContentValues();
                cv_set1.put("col_4", "90");
                cv_set1.put("col_5", "yes");
                cv_set1.put("col_6", "0");
                db.update("setting_nov", cv_set1, "seti = ?",
                        new String[] {name_set});

                // Without this mark endTransaction rolls back, so a failure in the CREATE or the
                // update leaves the version 2 schema as it was.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        else if(oldVersion==1&&newVersion==3){
            db.beginTransaction();
            try {
                String vhodnov_set = "create table setting_nov (id integer primary key autoincrement," +
                        "seti text,col_1 text,col_2 text,col_3 text," +
                        "col_4 text,col_5 text,col_6 text,col_7 text," +
                        "col_8 text,col_9 text,col_10 text,col_11 text," +
                        "col_12 text,col_13 real" +
                        ");";
                db.execSQL(vhodnov_set);

                ContentValues cv_set = new ContentValues();
                cv_set.put("seti", "setting");
                cv_set.put("col_1", "vkl");
                // col_2 takes st, which the constructor set to Style 1.
                cv_set.put("col_2", st);
                cv_set.put("col_4", "90");
                cv_set.put("col_5", "yes");
                cv_set.put("col_6", "0");
                db.insert("setting_nov", null, cv_set);

                String vhodnov_det = "create table detals (id integer primary key autoincrement," +
                        "id_detals text," +
                        "name_auto text," +
                        "name_detals text," +
                        "status real," +
                        "data_add text," +
                        "odometr_add real," +
                        "po_data real," +
                        "period_data real," +
                        "mec_day real," +
                        "po_odometr real," +
                        "period_odometr real," +
                        "deystvie text," +
                        "status_zikla real," +
                        "dop_1 text," +
                        "dop_2 text," +
                        "dop_3 text," +
                        "dop_4 real" + ");";
                db.execSQL(vhodnov_det);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

    }
}
