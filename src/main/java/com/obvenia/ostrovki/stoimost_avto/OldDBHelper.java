/*
 * Builds and migrates the SQLite schema for a car expense log. There is one table per expense
 * kind, plus tables for defaults, the starting odometer, car details, income and consumption
 * figures. The framework calls onCreate for a file with no schema, and onUpgrade when the file's
 * stored version is below DATABASE_VERSION. onCreate writes the version-5 schema and its seed rows
 * directly. onUpgrade holds one independent branch per starting version, each bringing that file
 * forward in one transaction. The field razdel is shared by onCreate's seed insert and by the
 * upgrade updates that key on it.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OldDBHelper extends SQLiteOpenHelper {
/**
 * Used as the razdel value of the seed row in onCreate and as the where-argument of the
 * po_umoltchaniyu updates in the version 4, 3 and 2 branches. The version 1 branch writes the same
 * text as a literal instead.
 */
String razdel = "toplivo";

	/**
	 * onUpgrade acts only when newVersion is exactly 5, so raising this number without adding
	 * branches would run none of them. The framework would still stamp the file with the new
	 * number after onUpgrade returns.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * The caller chooses the file name, so the same helper can open different database files. With
	 * no cursor factory, queries return the framework's default cursors. Nothing is opened here;
	 * onCreate or onUpgrade runs on the first getWritableDatabase or getReadableDatabase call.
	 */
	public OldDBHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	/**
	 * Runs once for a file with no schema yet. It creates every table and inserts one seed row
	 * into each of po_umoltchaniyu, natchalnyy_odometr, my_auto_info and rashod_na_100. The other
	 * tables start empty.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Most expense tables share a layout: an autoincrement id, a text data column, a text
		// id_str and a real summa_k_oplate amount. mytable_zch and mytable keep their amount in
		// zena instead of summa_k_oplate.
		db.execSQL("create table mytable_top ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "tip_topliva text," + "zapravleno real," + "zena_za_l real,"
				+ "id_str text," + "adres text," + "summa_k_oplate real,"
				+ "odometr real" + ");");

		db.execSQL("create table mytable_moy ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "tip_moyki text," + "id_str text," + "svoy_nabor text,"
				+ "adres text," + "summa_k_oplate real" + ");");

		// otmetka appears only in this table, and every upgrade branch adds it with ALTER TABLE.
		db.execSQL("create table mytable_sht ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "kategory text," + "komments text," + "id_str text,"
				+ "otmetka text," + "summa_k_oplate real" + ");");

		// cena_chran and itogo_chran are declared text while the other prices here are real. With
		// text affinity, SQLite keeps a number written to them as its text form.
		db.execSQL("create table mytable_shi ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "tip_remonta text," + "rash_mat text," + "id_str text,"
				+ "vid_shin text," + "cena_rabot real," + "adres text,"
				+ "period text," + "cena_chran text," + "itogo_chran text,"
				+ "cena_mat real," + "summa_k_oplate real" + ");");

		// The version 2 and 1 branches add odometr, cherez_km, cherez_mes and status to this
		// table. The version 4 and 3 branches alter mytable_to without adding them, so they must
		// already be present there.
		db.execSQL("create table mytable_to ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "tip_to text," + "tip_rabot text," + "z_tchasti text,"
				+ "id_str text," + "summa_k_oplate real," + "odometr real,"
				+ "cherez_km real," + "cherez_mes real," + "adres text,"
				+ "name_service text," + "nomer_naryada text,"
				+ "cena_zaptchasti real," + "status real" + ");");

		db.execSQL("create table mytable_zch ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "kategory text," + "name text," + "tchasty text,"
				+ "tchasty_cena real," + "rabotyy text," + "rabotyy_cena real,"
				+ "id_str text," + "adres text," + "zena real" + ");");

		db.execSQL("create table mytable_par ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "tchasov real," + "za_tchas real," + "kategory text,"
				+ "id_str text," + "adres text," + "summa_k_oplate real" + ");");

		db.execSQL("create table mytable_str ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "name_strah text," + "data_nap text," + "tip_strah text,"
				+ "id_str text," + "adres text," + "summa_k_oplate real" + ");");

		// No upgrade branch alters mytable, so its columns stay as they were in files of any older
		// version.
		db.execSQL("create table mytable ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "zena real," + "id_str text," + "name text" + ");");

		// The ceny column is REAL, so the string "12" put below is converted by SQLite's type
		// affinity and stored as the number 12.0.
		db.execSQL("create table po_umoltchaniyu ("
				+ "id integer primary key autoincrement,"
				+ "razdel text,peremennaya text,ceny real);");	

		// The seed row stores peremennaya as a single space and ceny as 12. The upgrade branches
		// write these same two values into the existing row, so fresh and upgraded files agree.
		ContentValues cv = new ContentValues();
		cv.put("razdel", razdel);
		cv.put("peremennaya", " ");
		cv.put("ceny", "12");
		db.insert("po_umoltchaniyu", null, cv);
		
		// odometr is text here. onCreate leaves this table empty; the upgrade branches read its
		// last row to fill natchalnyy_odometr.
		db.execSQL("create table nach_odometr ("
				+ "id integer primary key autoincrement," + "data text,"
				+ "odometr text," + "ceny real" + ");");
		
		// Holds a single row named "odo", which the upgrade branches locate by that name when
		// updating it.
		db.execSQL("create table natchalnyy_odometr ("
				+ "id integer primary key autoincrement,"
				+ "name text," + "data text," + "odometr text" + ");");	
		
		// A fresh file starts with data "off" and odometr "1".
		ContentValues cv2 = new ContentValues();
		cv2.put("name", "odo");
		cv2.put("data", "off");
		cv2.put("odometr", "1");
		db.insert("natchalnyy_odometr", null, cv2);
		
	    // Every column apart from id is text, including price, power and year columns, so numeric
	    // values come back as strings.
	    db.execSQL("create table my_auto_info ("
				+ "id integer primary key autoincrement,"
				+ "name text,"
				+ "marka text,"
				+ "gos_nomer text,"
				+ "sostoyanie text,"
				+ "zena text,"
				+ "god_vyypuska text,"
				+ "god_pokupki text,"
				+ "transmissiya text,"
				+ "kuzov text,"
				+ "zvet text,"
				+ "privod text,"
				+ "klirens text,"
				+ "v_bagagnika text,"
				+ "kol_sideniy text,"
				+ "vid_topliva text,"
				+ "moshnost text,"
				+ "v_dvigatelya text,"
				+ "razgon_do_sta text,"
				+ "raspolog_cilindrov text,"
				+ "rashod_topliva text,"
				+ "probeg_na_bake text,"
				+ "rul text,"
				+ "index_bezopas text,"
				+ "klimat text,"
				+ "podush_bezop text,"
				+ "abs text,"
				+ "ksenon text,"
				+ "koll_1 text,"
				+ "koll_2 text,"
				+ "dopol_opcyi text" + ");");
		
	    // Only name is set, so every other column of this single row stays NULL until something
	    // updates it.
	    ContentValues cv3 = new ContentValues();
		cv3.put("name", "my_auto_name");
		db.insert("my_auto_info", null, cv3);
		
		// Income entries: summa is real, while odometr is text. The table starts empty here and in
		// each upgrade branch that creates it.
		db.execSQL("create table dohod ("
				+ "id integer primary key autoincrement,"
				+ "data text,"
				+ "odometr text,"
				+ "is_spisok text,"
				+ "komments text,"
				+ "dopoln_1 text,"
				+ "dopoln_2 text,"
				+ "summa real" + ");");
		
		// min, max and sred are text columns, so the seed values below are stored as strings, not
		// numbers.
		db.execSQL("create table rashod_na_100 ("
				+ "id integer primary key autoincrement,"
				+ "name text,"
				+ "min text,"
				+ "max text,"
				+ "sred text,"
				+ "dopol text" + ");");
		
		// The version 4, 3, 2 and 1 branches each insert this same "rasod" row with identical
		// values.
		ContentValues cv4 = new ContentValues();
		cv4.put("name", "rasod");
		cv4.put("min", "8000");
		cv4.put("max", "0");
		cv4.put("sred", "0");
		db.insert("rashod_na_100", null, cv4);
	}

	/**
	 * Each branch handles exactly one starting version and runs in its own transaction. Branches
	 * do not chain, so each one repeats every change between its start and version 5. A starting
	 * version outside 1 to 4 matches no branch and leaves the file unchanged. If any statement
	 * throws, setTransactionSuccessful is skipped, endTransaction discards the branch's writes,
	 * and the exception leaves onUpgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The version 4 branch creates only natchalnyy_odometr and rashod_na_100. It reads
		// nach_odometr and updates po_umoltchaniyu, so both must already exist; it does not create
		// dohod or my_auto_info.
		if (oldVersion == 4 && newVersion == 5) { 
			// SQLite schema changes are transactional. A failing ALTER further down therefore also
			// undoes the CREATE TABLE statements and inserts made earlier in this block.
			db.beginTransaction();
			try {
				db.execSQL("create table natchalnyy_odometr ("
					+ "id integer primary key autoincrement,"
					+ "name text," + "data text," + "odometr text" + ");");	
			
				// The row is inserted with "off" first, so "odo" exists even when nach_odometr has
				// no rows; the code below can only update it, never insert it.
				ContentValues cv = new ContentValues();
				cv.put("name", "odo");
				cv.put("data", "off");
				cv.put("odometr", "1");
				db.insert("natchalnyy_odometr", null, cv);
				
		        String s1 = null;
		        String s2 = null;
		        
		   		// The query has no ordering. The do-while overwrites s1 and s2 on each row, so
		   		// only the row the cursor returns last survives. Example: rows with odometr "500"
		   		// then "1200" leave s1 = "1200". On an empty table moveToFirst is false, both stay
		   		// null, and the update is skipped.
		   		Cursor c = db.query("nach_odometr", null, null, null, null, null, null);
				if (c.moveToFirst()) {
					// The column positions are the same for every row, so they are looked up once
					// before the loop.
					int odometrColIndex = c.getColumnIndex("odometr");
					int dataColIndex = c.getColumnIndex("data");
					do {
						s2 = c.getString(dataColIndex);
						s1 = c.getString(odometrColIndex);
					} while (c.moveToNext());
				}
				// Only s1 and s2 are used after this point, so the cursor is closed before the
				// following writes.
				c.close();
				
					// carry the last stored starting odometer over; 1666.0 / 01.01.1666 means it was switched off
					if (s1 != null & s2 != null) {
						ContentValues cv2 = new ContentValues();
						// Both values are compared as exact text. An odometer stored as "1666"
						// without ".0" therefore takes the else path and is copied as the starting
						// odometer. The switched-off case writes data "otkl", not the "off" used
						// by the seed insert.
						if (s1.equals("1666.0") & s2.equals("01.01.1666")) {
							cv2.put("data", "otkl");
							cv2.put("odometr", "1");
							db.update("natchalnyy_odometr", cv2, "name = ?",
								new String[] {"odo"});
						} else {
							// s1 is copied verbatim; for example, "84500.0" becomes odometr
							// "84500.0" with data "on". The date in s2 is only tested, never
							// copied.
							cv2.put("data", "on");
							cv2.put("odometr", s1);
							db.update("natchalnyy_odometr", cv2, "name = ?",
								new String[] {"odo"});
						}
					}
					
					// Created and seeded exactly as in onCreate, so a version-4 file ends with the
					// same single "rasod" row.
					db.execSQL("create table rashod_na_100 ("
							+ "id integer primary key autoincrement,"
							+ "name text,"
							+ "min text,"
							+ "max text,"
							+ "sred text,"
							+ "dopol text" + ");");
					
					ContentValues cv3 = new ContentValues();
					cv3.put("name", "rasod");
					cv3.put("min", "8000");
					cv3.put("max", "0");
					cv3.put("sred", "0");
					db.insert("rashod_na_100", null, cv3);
					
					// The update only changes an existing row whose razdel column equals the field razdel. If the
					// old database has no such row, nothing is written and no row is inserted.
					ContentValues cv8 = new ContentValues();
					cv8.put("peremennaya", " ");
					cv8.put("ceny", "12");
					db.update("po_umoltchaniyu", cv8, "razdel = ?",
							new String[] { razdel });
			
				// ALTER TABLE ADD COLUMN fails when the column already exists. Every column in
				// this list must therefore be missing from a version-4 file, or the whole branch
				// rolls back.
				db.execSQL("alter table mytable_sht add column otmetka text;");
				
				// adres goes into the seven expense tables named here; mytable is not altered.
				db.execSQL("alter table mytable_top add column adres text;");
				db.execSQL("alter table mytable_moy add column adres text;");
				db.execSQL("alter table mytable_shi add column adres text;");
				db.execSQL("alter table mytable_to add column adres text;");
				db.execSQL("alter table mytable_zch add column adres text;");
				db.execSQL("alter table mytable_par add column adres text;");
				db.execSQL("alter table mytable_str add column adres text;");

				// svoy_nabor is added to both mytable_moy and mytable_shi.
				db.execSQL("alter table mytable_moy add column svoy_nabor text;");
				db.execSQL("alter table mytable_shi add column svoy_nabor text;");				
				db.execSQL("alter table mytable_shi add column rash_mat text;");
				db.execSQL("alter table mytable_shi add column cena_mat real;");
				db.execSQL("alter table mytable_shi add column cena_rabot real;");
				db.execSQL("alter table mytable_shi add column period text;");
				db.execSQL("alter table mytable_shi add column vid_shin text;");
				db.execSQL("alter table mytable_shi add column cena_chran text;");
				db.execSQL("alter table mytable_shi add column itogo_chran text;");				
				db.execSQL("alter table mytable_to add column z_tchasti text;");
				db.execSQL("alter table mytable_to add column name_service text;");
				db.execSQL("alter table mytable_to add column cena_zaptchasti real;");
				db.execSQL("alter table mytable_to add column nomer_naryada text;");			
				db.execSQL("alter table mytable_zch add column kategory text;");
				db.execSQL("alter table mytable_zch add column tchasty text;");
				db.execSQL("alter table mytable_zch add column tchasty_cena real;");
				db.execSQL("alter table mytable_zch add column rabotyy text;");
				db.execSQL("alter table mytable_zch add column rabotyy_cena real;");
				db.execSQL("alter table mytable_par add column kategory text;");
				db.execSQL("alter table mytable_str add column name_strah text;");
				db.execSQL("alter table mytable_str add column data_nap text;");					
				// Reached only when every statement above succeeded. It marks the transaction so
				// that endTransaction commits instead of rolling back.
				db.setTransactionSuccessful();
				
			} finally {
				db.endTransaction();
			}
		}
		
		// The version 3 branch runs the same steps as version 4 and additionally creates dohod
		// first. The order of the mytable_shi additions differs, which only changes the physical
		// column order in that table.
		if (oldVersion == 3 && newVersion == 5) {
			db.beginTransaction();
			try {
					// This branch does not create nach_odometr or my_auto_info. It queries
					// nach_odometr below, so that table must already be present.
					db.execSQL("create table dohod ("
					+ "id integer primary key autoincrement,"
					+ "data text,"
					+ "odometr text,"
					+ "is_spisok text,"
					+ "komments text,"
					+ "dopoln_1 text,"
					+ "dopoln_2 text,"
					+ "summa real" + ");");
			
					db.execSQL("create table natchalnyy_odometr ("
					+ "id integer primary key autoincrement,"
					+ "name text," + "data text," + "odometr text" + ");");	
			
					ContentValues cv = new ContentValues();
					cv.put("name", "odo");
					cv.put("data", "off");
					cv.put("odometr", "1");
					db.insert("natchalnyy_odometr", null, cv);
				
	        	String s1 = null;
	        	String s2 = null;
	        
	   			// Same last-row capture as in the version 4 branch. An empty nach_odometr leaves
	   			// the "odo" row at "off" and "1".
	   			Cursor c = db.query("nach_odometr", null, null, null, null, null, null);
				if (c.moveToFirst()) {
					int odometrColIndex = c.getColumnIndex("odometr");
					int dataColIndex = c.getColumnIndex("data");
					do {
						s2 = c.getString(dataColIndex);
						s1 = c.getString(odometrColIndex);
					} while (c.moveToNext());
				}
					c.close();
				
					if (s1 != null & s2 != null) {
						ContentValues cv2 = new ContentValues();
						if (s1.equals("1666.0") & s2.equals("01.01.1666")) {
							cv2.put("data", "otkl");
							cv2.put("odometr", "1");
							db.update("natchalnyy_odometr", cv2, "name = ?",
								new String[] {"odo"});
						} else {
							cv2.put("data", "on");
							cv2.put("odometr", s1);
							db.update("natchalnyy_odometr", cv2, "name = ?",
								new String[] {"odo"});
						}
					}
					
					db.execSQL("create table rashod_na_100 ("
							+ "id integer primary key autoincrement,"
							+ "name text,"
							+ "min text,"
							+ "max text,"
							+ "sred text,"
							+ "dopol text" + ");");
					
					ContentValues cv3 = new ContentValues();
					cv3.put("name", "rasod");
					cv3.put("min", "8000");
					cv3.put("max", "0");
					cv3.put("sred", "0");
					db.insert("rashod_na_100", null, cv3);
					
					ContentValues cv8 = new ContentValues();
					cv8.put("peremennaya", " ");
					cv8.put("ceny", "12");
					// Uses the field razdel as its key, like the version 4 branch.
					db.update("po_umoltchaniyu", cv8, "razdel = ?",
							new String[] { razdel });
			
				// The same duplicate-column rule applies: each column here must be absent in a
				// version-3 file.
				db.execSQL("alter table mytable_sht add column otmetka text;");
				
				db.execSQL("alter table mytable_top add column adres text;");
				db.execSQL("alter table mytable_moy add column adres text;");
				db.execSQL("alter table mytable_shi add column adres text;");
				db.execSQL("alter table mytable_to add column adres text;");
				db.execSQL("alter table mytable_zch add column adres text;");
				db.execSQL("alter table mytable_par add column adres text;");
				db.execSQL("alter table mytable_str add column adres text;");

				db.execSQL("alter table mytable_moy add column svoy_nabor text;");
				db.execSQL("alter table mytable_shi add column svoy_nabor text;");				
				db.execSQL("alter table mytable_shi add column rash_mat text;");
				db.execSQL("alter table mytable_shi add column cena_mat real;");
				db.execSQL("alter table mytable_shi add column period text;");
				db.execSQL("alter table mytable_shi add column vid_shin text;");
				db.execSQL("alter table mytable_shi add column cena_rabot real;");
				db.execSQL("alter table mytable_shi add column cena_chran text;");
				db.execSQL("alter table mytable_shi add column itogo_chran text;");				
				db.execSQL("alter table mytable_to add column z_tchasti text;");
				db.execSQL("alter table mytable_to add column name_service text;");
				db.execSQL("alter table mytable_to add column cena_zaptchasti real;");
				db.execSQL("alter table mytable_to add column nomer_naryada text;");			
				db.execSQL("alter table mytable_zch add column kategory text;");
				db.execSQL("alter table mytable_zch add column tchasty text;");
				db.execSQL("alter table mytable_zch add column tchasty_cena real;");
				db.execSQL("alter table mytable_zch add column rabotyy text;");
				db.execSQL("alter table mytable_zch add column rabotyy_cena real;");
				db.execSQL("alter table mytable_par add column kategory text;");
				db.execSQL("alter table mytable_str add column name_strah text;");
				db.execSQL("alter table mytable_str add column data_nap text;");					
				db.setTransactionSuccessful();
				
			} finally {
				db.endTransaction();
				}
		}
		
		
		// The version 2 branch first creates nach_odometr and adds the mytable_top and mytable_to
		// columns that the version 3 and 4 branches assume exist. It then creates my_auto_info and
		// dohod, and finishes with the same steps as the later branches.
		if (oldVersion == 2 && newVersion == 5) { 
			db.beginTransaction();
			try {
				// Created empty inside this transaction, so the query further down in this branch
				// finds no rows.
				db.execSQL("create table nach_odometr ("
						+ "id integer primary key autoincrement,"
						+ "data text," + "odometr text," + "ceny real" + ");");

				// odometr is real in the expense tables, unlike the text odometr of nach_odometr
				// and natchalnyy_odometr.
				db.execSQL("alter table mytable_top add column odometr real;");
				
				db.execSQL("alter table mytable_to add column odometr real;");
				
				db.execSQL("alter table mytable_to add column cherez_km real;");
				
				db.execSQL("alter table mytable_to add column cherez_mes real;");
				
				db.execSQL("alter table mytable_to add column status real;");
				
			    // Same column list as in onCreate, so a version-2 file gets an identical
			    // car-details table.
			    db.execSQL("create table my_auto_info ("
						+ "id integer primary key autoincrement,"
						+ "name text,"
						+ "marka text,"
						+ "gos_nomer text,"
						+ "sostoyanie text,"
						+ "zena text,"
						+ "god_vyypuska text,"
						+ "god_pokupki text,"
						+ "transmissiya text,"
						+ "kuzov text,"
						+ "zvet text,"
						+ "privod text,"
						+ "klirens text,"
						+ "v_bagagnika text,"
						+ "kol_sideniy text,"
						+ "vid_topliva text,"
						+ "moshnost text,"
						+ "v_dvigatelya text,"
						+ "razgon_do_sta text,"
						+ "raspolog_cilindrov text,"
						+ "rashod_topliva text,"
						+ "probeg_na_bake text,"
						+ "rul text,"
						+ "index_bezopas text,"
						+ "klimat text,"
						+ "podush_bezop text,"
						+ "abs text,"
						+ "ksenon text,"
						+ "koll_1 text,"
						+ "koll_2 text,"
						+ "dopol_opcyi text" + ");");
				
			    // Single seed row with only name set, matching the onCreate seed.
			    ContentValues cv4 = new ContentValues();
				cv4.put("name", "my_auto_name");
				db.insert("my_auto_info", null, cv4);
				
				db.execSQL("create table dohod ("
						+ "id integer primary key autoincrement,"
						+ "data text,"
						+ "odometr text,"
						+ "is_spisok text,"
						+ "komments text,"
						+ "dopoln_1 text,"
						+ "dopoln_2 text,"
						+ "summa real" + ");");
				
				db.execSQL("create table natchalnyy_odometr ("
						+ "id integer primary key autoincrement,"
						+ "name text," + "data text," + "odometr text" + ");");	
				
					ContentValues cv = new ContentValues();
					cv.put("name", "odo");
					cv.put("data", "off");
					cv.put("odometr", "1");
					db.insert("natchalnyy_odometr", null, cv);
				
		        	String s1 = null;
		        	String s2 = null;
		        
		   			// nach_odometr was created empty at the start of this branch, so moveToFirst
		   			// returns false. s1 and s2 stay null, and "odo" keeps "off" and "1".
		   			Cursor c = db.query("nach_odometr", null, null, null, null, null, null);
					if (c.moveToFirst()) {
						int odometrColIndex = c.getColumnIndex("odometr");
						int dataColIndex = c.getColumnIndex("data");
						do {
							s2 = c.getString(dataColIndex);
							s1 = c.getString(odometrColIndex);
						} while (c.moveToNext());
					}
					c.close();
				
					if (s1 != null & s2 != null) {
						ContentValues cv2 = new ContentValues();
						if (s1.equals("1666.0") & s2.equals("01.01.1666")) {
							cv2.put("data", "otkl");
							cv2.put("odometr", "1");
							db.update("natchalnyy_odometr", cv2, "name = ?",
								new String[] {"odo"});
						} else {
							cv2.put("data", "on");
							cv2.put("odometr", s1);
							db.update("natchalnyy_odometr", cv2, "name = ?",
								new String[] {"odo"});
						}
					}
					
					db.execSQL("create table rashod_na_100 ("
							+ "id integer primary key autoincrement,"
							+ "name text,"
							+ "min text,"
							+ "max text,"
							+ "sred text,"
							+ "dopol text" + ");");
					
					ContentValues cv3 = new ContentValues();
					cv3.put("name", "rasod");
					cv3.put("min", "8000");
					cv3.put("max", "0");
					cv3.put("sred", "0");
					db.insert("rashod_na_100", null, cv3);
					
					ContentValues cv8 = new ContentValues();
					cv8.put("peremennaya", " ");
					cv8.put("ceny", "12");
					// This branch does not create po_umoltchaniyu, so a version-2 file must
					// already contain it. The update changes nothing if no row has a matching
					// razdel.
					db.update("po_umoltchaniyu", cv8, "razdel = ?",
							new String[] { razdel });
			
				// Same column additions as in the version 3 branch, in the same order.
				db.execSQL("alter table mytable_sht add column otmetka text;");
				
				db.execSQL("alter table mytable_top add column adres text;");
				db.execSQL("alter table mytable_moy add column adres text;");
				db.execSQL("alter table mytable_shi add column adres text;");
				db.execSQL("alter table mytable_to add column adres text;");
				db.execSQL("alter table mytable_zch add column adres text;");
				db.execSQL("alter table mytable_par add column adres text;");
				db.execSQL("alter table mytable_str add column adres text;");

				db.execSQL("alter table mytable_moy add column svoy_nabor text;");
				db.execSQL("alter table mytable_shi add column svoy_nabor text;");				
				db.execSQL("alter table mytable_shi add column rash_mat text;");
				db.execSQL("alter table mytable_shi add column cena_mat real;");
				db.execSQL("alter table mytable_shi add column period text;");
				db.execSQL("alter table mytable_shi add column vid_shin text;");
				db.execSQL("alter table mytable_shi add column cena_rabot real;");
				db.execSQL("alter table mytable_shi add column cena_chran text;");
				db.execSQL("alter table mytable_shi add column itogo_chran text;");				
				db.execSQL("alter table mytable_to add column z_tchasti text;");
				db.execSQL("alter table mytable_to add column name_service text;");
				db.execSQL("alter table mytable_to add column cena_zaptchasti real;");
				db.execSQL("alter table mytable_to add column nomer_naryada text;");			
				db.execSQL("alter table mytable_zch add column kategory text;");
				db.execSQL("alter table mytable_zch add column tchasty text;");
				db.execSQL("alter table mytable_zch add column tchasty_cena real;");
				db.execSQL("alter table mytable_zch add column rabotyy text;");
				db.execSQL("alter table mytable_zch add column rabotyy_cena real;");
				db.execSQL("alter table mytable_par add column kategory text;");
				db.execSQL("alter table mytable_str add column name_strah text;");
				db.execSQL("alter table mytable_str add column data_nap text;");					
				db.setTransactionSuccessful();
				
			} finally {
				db.endTransaction();
			}
		}
		
		// The version 1 branch is the only one that creates po_umoltchaniyu. Apart from that table
		// and its seed row, it runs the same steps as the version 2 branch.
		if (oldVersion == 1 && newVersion == 5) { 
			db.beginTransaction();
			try {
					db.execSQL("create table po_umoltchaniyu ("
						+ "id integer primary key autoincrement,"
						+ "razdel text,peremennaya text,ceny real);");	

					ContentValues cv5 = new ContentValues();
					// The literal matches the field razdel. The update further down uses the same literal,
					// and it must keep matching this row.
					cv5.put("razdel", "toplivo");
					// These two values are the reverse of onCreate's seed; the space goes into the
					// REAL column ceny as text. The update further down overwrites both, so after
					// commit the row holds peremennaya " " and ceny 12, as on a fresh install.
					cv5.put("peremennaya", "12");
					cv5.put("ceny", " ");
					db.insert("po_umoltchaniyu", null, cv5);
					
					// Created empty here, so the nach_odometr read later in this branch sees no
					// rows.
					db.execSQL("create table nach_odometr ("
							+ "id integer primary key autoincrement,"
							+ "data text," + "odometr text," + "ceny real" + ");");

					// Same column additions as in the version 2 branch; they must precede the
					// shared ALTER list, which targets the same tables.
					db.execSQL("alter table mytable_top add column odometr real;");
				
					db.execSQL("alter table mytable_to add column odometr real;");
				
					db.execSQL("alter table mytable_to add column cherez_km real;");
				
					db.execSQL("alter table mytable_to add column cherez_mes real;");
				
					db.execSQL("alter table mytable_to add column status real;");
				
				    db.execSQL("create table my_auto_info ("
						+ "id integer primary key autoincrement,"
						+ "name text,"
						+ "marka text,"
						+ "gos_nomer text,"
						+ "sostoyanie text,"
						+ "zena text,"
						+ "god_vyypuska text,"
						+ "god_pokupki text,"
						+ "transmissiya text,"
						+ "kuzov text,"
						+ "zvet text,"
						+ "privod text,"
						+ "klirens text,"
						+ "v_bagagnika text,"
						+ "kol_sideniy text,"
						+ "vid_topliva text,"
						+ "moshnost text,"
						+ "v_dvigatelya text,"
						+ "razgon_do_sta text,"
						+ "raspolog_cilindrov text,"
						+ "rashod_topliva text,"
						+ "probeg_na_bake text,"
						+ "rul text,"
						+ "index_bezopas text,"
						+ "klimat text,"
						+ "podush_bezop text,"
						+ "abs text,"
						+ "ksenon text,"
						+ "koll_1 text,"
						+ "koll_2 text,"
						+ "dopol_opcyi text" + ");");
				
			    ContentValues cv4 = new ContentValues();
				cv4.put("name", "my_auto_name");
				db.insert("my_auto_info", null, cv4);
				
				db.execSQL("create table dohod ("
						+ "id integer primary key autoincrement,"
						+ "data text,"
						+ "odometr text,"
						+ "is_spisok text,"
						+ "komments text,"
						+ "dopoln_1 text,"
						+ "dopoln_2 text,"
						+ "summa real" + ");");
				
				db.execSQL("create table natchalnyy_odometr ("
						+ "id integer primary key autoincrement,"
						+ "name text," + "data text," + "odometr text" + ");");	
				
					ContentValues cv = new ContentValues();
					cv.put("name", "odo");
					cv.put("data", "off");
					cv.put("odometr", "1");
					db.insert("natchalnyy_odometr", null, cv);
				
		        	String s1 = null;
		        	String s2 = null;
		        
		   			// As in the version 2 branch, the table is empty at this point, so the
		   			// natchalnyy_odometr update below is skipped.
		   			Cursor c = db.query("nach_odometr", null, null, null, null, null, null);
					if (c.moveToFirst()) {
						int odometrColIndex = c.getColumnIndex("odometr");
						int dataColIndex = c.getColumnIndex("data");
						do {
							s2 = c.getString(dataColIndex);
							s1 = c.getString(odometrColIndex);
						} while (c.moveToNext());
					}
					c.close();
				
					if (s1 != null & s2 != null) {
						ContentValues cv2 = new ContentValues();
						if (s1.equals("1666.0") & s2.equals("01.01.1666")) {
							cv2.put("data", "otkl");
							cv2.put("odometr", "1");
							db.update("natchalnyy_odometr", cv2, "name = ?",
								new String[] {"odo"});
						} else {
							cv2.put("data", "on");
							cv2.put("odometr", s1);
							db.update("natchalnyy_odometr", cv2, "name = ?",
								new String[] {"odo"});
						}
					}
					
					// Seeded exactly as in onCreate and the other branches.
					db.execSQL("create table rashod_na_100 ("
							+ "id integer primary key autoincrement,"
							+ "name text,"
							+ "min text,"
							+ "max text,"
							+ "sred text,"
							+ "dopol text" + ");");
					
					ContentValues cv3 = new ContentValues();
					cv3.put("name", "rasod");
					cv3.put("min", "8000");
					cv3.put("max", "0");
					cv3.put("sred", "0");
					db.insert("rashod_na_100", null, cv3);
					
					ContentValues cv8 = new ContentValues();
					cv8.put("peremennaya", " ");
					cv8.put("ceny", "12");
					// The literal matches the row inserted at the start of this branch, so exactly
					// that row is updated.
					db.update("po_umoltchaniyu", cv8, "razdel = ?",
							new String[] { "toplivo" });
			
				// Every column below must be absent in a version-1 file; one duplicate makes the
				// branch roll back, including the po_umoltchaniyu table and its row.
				db.execSQL("alter table mytable_sht add column otmetka text;");
				
				db.execSQL("alter table mytable_top add column adres text;");
				db.execSQL("alter table mytable_moy add column adres text;");
				db.execSQL("alter table mytable_shi add column adres text;");
				db.execSQL("alter table mytable_to add column adres text;");
				db.execSQL("alter table mytable_zch add column adres text;");
				db.execSQL("alter table mytable_par add column adres text;");
				db.execSQL("alter table mytable_str add column adres text;");

				db.execSQL("alter table mytable_moy add column svoy_nabor text;");
				db.execSQL("alter table mytable_shi add column svoy_nabor text;");				
				db.execSQL("alter table mytable_shi add column rash_mat text;");
				db.execSQL("alter table mytable_shi add column cena_mat real;");
				db.execSQL("alter table mytable_shi add column period text;");
				db.execSQL("alter table mytable_shi add column vid_shin text;");
				db.execSQL("alter table mytable_shi add column cena_rabot real;");
				db.execSQL("alter table mytable_shi add column cena_chran text;");
				db.execSQL("alter table mytable_shi add column itogo_chran text;");				
				db.execSQL("alter table mytable_to add column z_tchasti text;");
				db.execSQL("alter table mytable_to add column name_service text;");
				db.execSQL("alter table mytable_to add column cena_zaptchasti real;");
				db.execSQL("alter table mytable_to add column nomer_naryada text;");			
				db.execSQL("alter table mytable_zch add column kategory text;");
				db.execSQL("alter table mytable_zch add column tchasty text;");
				db.execSQL("alter table mytable_zch add column tchasty_cena real;");
				db.execSQL("alter table mytable_zch add column rabotyy text;");
				db.execSQL("alter table mytable_zch add column rabotyy_cena real;");
				db.execSQL("alter table mytable_par add column kategory text;");
				db.execSQL("alter table mytable_str add column name_strah text;");
				db.execSQL("alter table mytable_str add column data_nap text;");					
				// Marks the whole version-1 migration for commit when endTransaction runs in the
				// finally block.
				db.setTransactionSuccessful();
				
			} finally {
				db.endTransaction();
			}
		}
	
	}
}
