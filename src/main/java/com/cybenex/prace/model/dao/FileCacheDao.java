/*
 * Keeps a table of downloaded files keyed by URL, holding a local path and an expiry time per
 * entry. A lookup by URL returns the path and deletes entries whose expiry time has passed, so a
 * stale file is never returned twice. Both the lookup and the delete quote the URL as an SQL
 * string literal.
 */
package com.cybenex.prace.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.cybenex.prace.model.FileCache;
import com.cybenex.prace.storage.CybenexDb;
import com.cybenex.prace.storage.DbAdapter;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * One instance shares a single database handle opened after injection.
 */
@EBean(scope = EBean.Scope.Singleton)
public class FileCacheDao extends AbstractDao<FileCache> {

    @Bean
    DbAdapter dbAdapter;

    public FileCacheDao() {
        super("filecache");
    }

    @AfterInject
    public void afterInject() {
        db = dbAdapter.open(false);
    }

    @Override
    protected ContentValues toContentValues(FileCache obj) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("url", obj.getUrl());
        initialValues.put("path", obj.getPath());
        initialValues.put("expiresIn", obj.getExpiresIn());
        return initialValues;
    }

    @Override
    protected FileCache cursorToObject(Cursor c) {
        FileCache cache = new FileCache();
        cache.setPath(c.getString(c.getColumnIndex("path")));
        cache.setUrl(c.getString(c.getColumnIndex("url")));
        cache.setExpiresIn(c.getLong(c.getColumnIndex("expiresIn")));
        return cache;
    }

    /**
     * Only the first matching row is read. An expiresIn of zero or less never expires. A positive
     * value is treated as an absolute time in milliseconds. For example, with expiresIn=1000 and
     * now=2000, the difference is 1000 and greater than 0, so the row is deleted and null is
     * returned. Null also comes back when there is no match.
     */
    public String findPathByUrl(String url) {
        String path = null;
        String where = "url=" + DatabaseUtils.sqlEscapeString(url);
        Cursor c = db.query("filecache", CybenexDb.FileCache.COLUMNS, where, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            long expiresIn = c.getLong(c.getColumnIndex("expiresIn"));
            if (expiresIn > 0 && (System.currentTimeMillis() - expiresIn) > 0) {
                Log.d("Cybenex", "File cache has expired for " + url);
                // The cursor is closed before deleteByUrl runs another statement on the same
                // table.
                c.close();
                deleteByUrl(url);
            } else {
                path = c.getString(c.getColumnIndex("path"));
                c.close();
            }
        } else {
            c.close();
        }
        return path;
    }

    /**
     * Removes every row with this URL, not just the first.
     */
    public void deleteByUrl(String url) {
        String where = "url=" + DatabaseUtils.sqlEscapeString(url);
        db.delete("filecache", where, null);
    }

}
