/*
 * Maps objects of type T to and from rows of one SQLite table. Subclasses supply the row
 * conversion in both directions and must assign db before any call, because every query here reads
 * it.
 */
package com.cybenex.prace.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cybenex.prace.utils.Constants;

import java.util.ArrayList;

public abstract class AbstractDao<T> implements Constants {

    /**
     * Left null here; the subclass opens it, and insert, getCursor and findAll fail until it does.
     */
    protected SQLiteDatabase db;
    private String tableName;

    public AbstractDao(String tableName) {
        this.tableName = tableName;
    }

    public void insert(T object) {
        Log.v("Cybenex", "Insert: " + object.toString());
        db.insert(tableName, null, toContentValues(object));
    }

    /**
     * The returned cursor stays open, so the caller must close it.
     */
    public Cursor getCursor() {
        return db.rawQuery("SELECT * FROM " + tableName, null);
    }

    public ArrayList<T> findAll() {
        Cursor c = db.rawQuery("SELECT * FROM " + tableName, null);
        ArrayList<T> list = new ArrayList<T>();
        if (c.moveToFirst()) {
            do {
                list.add(cursorToObject(c));
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    protected abstract ContentValues toContentValues(T object);

    protected abstract T cursorToObject(Cursor c);

}
