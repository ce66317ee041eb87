/*
 * Thin pass-through wrapper over one SQLiteDatabase opened from DatabaseHelper. The helper and the
 * database handle are static, so every instance shares them. Update and delete results are turned
 * into booleans that report whether any row changed. queryFirst returns a cursor already
 * positioned at its first row.
 */
package com.brivorix.miao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBHelper
{
    private Context context;
    /**
     * Static, so the helper is created once; each new DBHelper still calls getWritableDatabase
     * again and reassigns the shared database handle.
     */
    private static DatabaseHelper databaseHelper = null;
    private static SQLiteDatabase database;

    public DBHelper(Context context)
    {
        this.context = context;
        if(databaseHelper == null)
            databaseHelper = new DatabaseHelper(this.context);
        database = databaseHelper.getWritableDatabase();
    }

    public long insertRow(String tableName, ContentValues cv)
    {
        // Returns the new row id, or -1 if SQLite rejects the row, for example because a NOT NULL
        // or UNIQUE column conflicts.
        return database.insert(tableName, null, cv);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs){
        return database.rawQuery(sql, selectionArgs);
    }

    public Cursor queryTable(boolean distinct, String tableName, String[] columns,
                             String selection, String[] selectionArgs, String groupBy, String having,
                             String orderBy, String limit){
        return  database.query(distinct, tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public boolean updateRows(String tableName, ContentValues cv, String where, String[] whereArgs)
    {
        // Returns true only if at least one row changed, so an update whose where clause matches
        // nothing returns false.
        return database.update(tableName, cv, where, whereArgs)> 0;
    }

    public boolean deleteRows(String tableName, String where, String[] whereArgs){
        // Deleting from an empty table or with a non-matching where clause returns false, the same
        // as no change.
        return database.delete(tableName, where, whereArgs) > 0;
    }

    public Cursor queryFirst(boolean distinct, String tableName, String[] columns,
                             String selection, String[] selectionArgs, String groupBy, String having,
                             String orderBy, String limit){
        Cursor cursor = null;
        cursor = queryTable(distinct, tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if(cursor != null)
        {
            // The result of moveToFirst is ignored, so callers must check for an empty cursor
            // themselves; DBServices calls moveToFirst again for that.
            cursor.moveToFirst();
        }
        return cursor;
    }
}
