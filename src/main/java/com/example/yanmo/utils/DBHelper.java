/*
 * Opens a database holding a user table with an auto-increment id and five untyped columns.
 * onUpgrade creates the table only when sqlite_master lists none named user, so an upgrade keeps
 * existing rows and never changes the columns. isTableExists runs the same check and returns it as
 * a boolean.
 */
package com.example.yanmo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    String table = "create table user (_id integer primary key autoincrement," +
            "username,name,uuid,url,jianjie)";

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory argument is ignored; passing null selects the default cursor factory.
        super(context, name, null, version);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(table);
        Log.d("DBHelper","数据库创建");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        exitDataBase(sqLiteDatabase);
        Log.d("DBHelper","数据库升级 了");
    }

    /**
     * 如果库表里有user表就不创建，没有就创建
     */
    public void exitDataBase(SQLiteDatabase db){
        String sql = "select count(*) as c from sqlite_master where type ='table' and name ='user';";
        Cursor cursor = db.rawQuery(sql, null);
        // count(*) always yields one row, so the outcome turns on count alone: 0 runs onCreate,
        // and anything more only logs.
        if (cursor.moveToNext()){
            int count = cursor.getInt(0);
            if (count > 0){
                System.out.println("数据表已经存在");
            }else{
                onCreate(db);
            }
        }
    }

    /**
     * 判断表是否存在
     */
    public boolean isTableExists() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name='user'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst is true only when sqlite_master returned a row for the user table.
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }
}
