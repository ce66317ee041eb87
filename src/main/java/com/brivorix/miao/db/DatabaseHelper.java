/*
 * SQLiteOpenHelper for the local database "miaoudata" at schema version 2. onCreate builds four
 * tables: push counters per user and sender, cached friend profiles per user and friend, a phone
 * contact table, and a log of registered mobiles. onUpgrade adds signature columns to databases
 * that were opened at version 1.
 */
package com.brivorix.miao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper{

    DatabaseHelper(Context context) {
        // Raising this version calls onUpgrade with the old version number, which at present
        // handles only version 1.
        super(context, "miaoudata", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // UNIQUE(userid, senduserid) allows one counter row per sender for each user. nickname is
        // NOT NULL, so SQLite rejects an insert without it.
        db.execSQL("CREATE TABLE IF NOT EXISTS miaopush (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT NOT NULL, senduserid TEXT NOT NULL, " +
                "pushnumber INTEGER, isnew INTEGER, isread INTEGER, nickname TEXT NOT NULL, headimageurl TEXT, pushtoken TEXT, updated DATETIME, signature TEXT " +
                ",UNIQUE(userid, senduserid));");//推送记数
        // UNIQUE(userid, friendId) matches the key that saveLocalUser uses to choose between
        // update and insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS miaolocaluser (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT NOT NULL, username TEXT, loginType INTEGER, nickname TEXT, " +
                "nicknamepinyin TEXT, headImageUrl TEXT, phonenumber TEXT, friendId TEXT NOT NULL, status INTEGER, remark TEXT, remarkPinyin TEXT, soundURL TEXT, pushtoken TEXT, " +
                " pushType INTEGER, " +
                " zone TEXT, " +
                " deviceType INTEGER, sex TEXT, " +
                "signature TEXT, " +
                "UNIQUE(userid, friendId));");//本地表
        db.execSQL("CREATE TABLE IF NOT EXISTS miaohomephone (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT, contactname TEXT, friendid TEXT, nickname TEXT, sex TEXT, zone TEXT, " +
                "headimageurl TEXT, mobile TEXT, issim INTEGER, status INTEGER);");//本地表
        db.execSQL("CREATE TABLE IF NOT EXISTS miaoregister (_id INTEGER PRIMARY KEY AUTOINCREMENT, mobile TEXT);");//本地表
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // 版本1升级时补上signature字段
        if(oldVersion == 1){
            db.execSQL("ALTER TABLE miaolocaluser ADD signature TEXT ;");
            db.execSQL("ALTER TABLE miaopush ADD signature TEXT ;");
        }
    }
}
