/*
 * SQLite helper for the local database "CacheDB" at schema version 1. On first creation it makes
 * three cache tables: fuel types, car brands and fuel countries.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelperCache extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "CacheDB"; // Название базы
	private static final int DATABASE_VERSION = 1;

	public DBHelperCache(Context contextMain) {
		super(contextMain, DATABASE_NAME, null, DATABASE_VERSION);

	}

	public void onCreate(SQLiteDatabase db) {
		// Each table has an autoincrement id plus one real column c001 and one text column c002.
		db.execSQL("create table cache_fuel_type (id integer primary key autoincrement,type_fuel real,id_fuel real,fcountry text,fname text,c001 real,c002 text);");
		db.execSQL("create table cache_car_brand (id integer primary key autoincrement,id_brand real,fname text,c001 real,c002 text);");
		db.execSQL("create table cache_fuel_country (id integer primary key autoincrement,fname text,fdesc text,c001 real,c002 text);");
	}

	/**
	 * Empty, so raising DATABASE_VERSION leaves the existing tables unchanged.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
