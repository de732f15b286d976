/*
 * Opens a database whose apkversion table is created once, with an auto-increment id and an
 * untyped version column. onUpgrade only logs, so a higher version number leaves the schema and
 * rows as they were.
 */
package com.example.yanmo.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ApkDbHelper extends SQLiteOpenHelper {

    public ApkDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table apkversion(_id integer primary key autoincrement,version )");
        Log.d("ApkDbHelper","数据库创建");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.d("ApkDbHelper","数据库升级 了");
    }
}
