/*
 * Stores contacts as rows in the "contacts" table. It keeps two columns per contact, the id and
 * the hash, and reads them back by column name. The shared adapter's database is opened once,
 * after injection.
 */
package com.cybenex.prace.model.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.cybenex.prace.model.Contact;
import com.cybenex.prace.storage.DbAdapter;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Singleton scope means one instance and one open database handle for all users of this DAO.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ContactDao extends AbstractDao<Contact> {

    @Bean
    DbAdapter dbAdapter;

    public ContactDao() {
        super("contacts");
    }

    /**
     * Runs after dbAdapter is injected, which this line needs; the argument false is passed as the
     * adapter defines it.
     */
    @AfterInject
    public void afterInject() {
        db = dbAdapter.open(false);
    }

    @Override
    protected ContentValues toContentValues(Contact contact) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("cybenexId", contact.getCybenexId());
        initialValues.put("spaceHash", contact.getHash());
        return initialValues;
    }

    @Override
    protected Contact cursorToObject(Cursor c) {
        Contact contact = new Contact();
        contact.setCybenexId(c.getString(c.getColumnIndex("cybenexId")));
        contact.setHash(c.getString(c.getColumnIndex("spaceHash")));
        return contact;
    }

}
