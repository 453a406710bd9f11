/*
 * Keeps a local SQLite database with two tables: opcode rows, appended one per insertOpcode call,
 * and a phonebook that holds at most one status per number. SQLiteOpenHelper creates both tables
 * on first use, and each write opens the writable database itself.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the opcodes that were fetched and the last status of each number.
 */
public class CallLogHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "calllog.db";
	public static final String TABLE_OPCODE = "opcode";
	public static final String TABLE_PHONEBOOK = "phonebook";

	public CallLogHelper(Context context) {
		// Schema version 1; onUpgrade is empty, so raising this number alone leaves existing
		// tables unchanged.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No key or uniqueness, so inserting the same opcode and user twice gives two rows.
		db.execSQL("CREATE TABLE " + TABLE_OPCODE + " (opcode TEXT, user TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_PHONEBOOK + " (number TEXT PRIMARY KEY, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertOpcode(String opcode, String user) {
		ContentValues values = new ContentValues();
		values.put("opcode", opcode);
		values.put("user", user);
		getWritableDatabase().insert(TABLE_OPCODE, null, values);
	}

	public void updatePhoneBookContact(String number, String status) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("status", status);
		// CONFLICT_REPLACE removes the row with the same number and inserts this one, so calling
		// it for "555" with "busy" after "idle" leaves one row with "busy".
		getWritableDatabase().insertWithOnConflict(TABLE_PHONEBOOK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
