/*
 * Stores string settings in a key/value config table. Each method opens the database through
 * DatabaseManager's shared instance and closes it again before returning, which keeps the open and
 * close calls paired.
 */
package com.quaralia.auth.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBFrameUtil {
	
	//写入参数即时保存
	public static void setConfigValue(String key,String value)
    {
        SQLiteDatabase sqld=DatabaseManager.getInstance().openDatabase();
        // Deleting before inserting keeps at most one row per key, so a second set for the same
        // key replaces the first value.
        sqld.execSQL("delete from config where key = ?",new Object[]{String.valueOf(key)});
        sqld.execSQL("insert into config values(?,?)",new String[]{key,value});
        DatabaseManager.getInstance().closeDatabase();
    }
    
    //读取参数
    public static String getConfigValue(String key)
    {
        SQLiteDatabase sqld=DatabaseManager.getInstance().openDatabase();        
        Cursor cursor=sqld.rawQuery("select value from config where key=?", new String[]{String.valueOf(key)});
        // An empty string is returned for a key with no row; if several rows match, the last row
        // read wins.
        String value="";
        while (cursor.moveToNext())
        {
        	value = cursor.getString(0); 
        }
        cursor.close();     
		DatabaseManager.getInstance().closeDatabase();
		return value;
    }
    
    //删除参数
    public static void deleteConfigValue(String key){
    	SQLiteDatabase sqld=DatabaseManager.getInstance().openDatabase();
        sqld.execSQL("delete from config where key = ?",new Object[]{String.valueOf(key)});
        DatabaseManager.getInstance().closeDatabase();
    }
}
