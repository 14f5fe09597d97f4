/*
 * Copies the app's contact list into the Android phone book, under an account of type
 * ACCOUNT_TYPE. onCreateAndLogin picks the account: it creates one if there is none, takes the
 * only one, or asks the user to choose among several. It also registers an observer on the contact
 * list. startSynchro runs on list changes and after an account is created. It works only once an
 * account is known, and at most once for the life of this singleton. For each contact it checks
 * the contacts provider for an Identity row holding the contact's getCybenexId value, and it adds
 * a raw contact only when no such row exists.
 */
package com.cybenex.prace.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.utils.ObservableArrayList;

import java.util.ArrayList;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class CybenexContactsManager {

    private static final String TAG = CybenexContactsManager.class.getName();

    /**
     * Set once from the manager; being non-null also means the change observer is already
     * registered.
     */
    private Contacts mContacts;

    /**
     * Stays null until an account is chosen or created; startSynchro does nothing while it is
     * null.
     */
    private Account mAccount;

    /**
     * Held only for the length of onCreateAndLogin; the account dialog is built from it.
     */
    private Activity mActivity;

    /**
     * Used to find the app's accounts and is written as the account type of every raw contact
     * added.
     */
    public final static String ACCOUNT_TYPE = "com.cybenex";

    /**
     * Set the first time startSynchro gets past its account check; nothing here resets it, so
     * later list changes do not sync again.
     */
    private boolean hasStartedSynchro = false;

    public void onCreateAndLogin(Activity activity) {
        Log.d(TAG, "onCreateAndLogin");
        mActivity = activity;
        // Setup repeats on each call until both the account and the contact list are known. The
        // list is observed once, from the first call.
        if (mAccount == null || mContacts == null) {
            if (mContacts == null) {
                mContacts = CybenexManager.getInstance().getContacts();
                mContacts.registerObserver(new ObservableArrayList.ArrayListObserver() {
                    @Override
                    public void onChange() {
                        // Every list change calls startSynchro, but once a sync has run it returns
                        // at once.
                        startSynchro(CybenexManager.getInstance());
                    }
                });
            }
            Log.d(TAG, "getting Account");
            AccountManager accountManager = AccountManager.get(mActivity);
            final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
            // The number of accounts of this type picks the path: create one, use the only one, or
            // ask the user.
            if (accounts.length == 0) {
                Log.d(TAG, "Creation of account");
                // Passing the activity lets the system show the authenticator's own screens. new
                // Handler() delivers the callback on the calling thread's Looper, so this must run
                // on a thread that has one, such as the main thread.
                accountManager.addAccount(ACCOUNT_TYPE, null, null, null, mActivity,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                if (future.isDone()) {
                                    Log.d(TAG, "AccountManagerFuture is Done.");
                                    // The contacts are filed under the account just created.
                                    try {
                                        // The result bundle names the new account. If getResult
                                        // throws, mAccount stays null and the startSynchro call
                                        // below returns early.
                                        Bundle created = future.getResult();
                                        mAccount = new Account(created.getString(AccountManager.KEY_ACCOUNT_NAME),
                                                created.getString(AccountManager.KEY_ACCOUNT_TYPE));
                                    } catch (Exception e) {
                                        Log.d(TAG, "No account created: " + e);
                                    }
                                    startSynchro(CybenexManager.getInstance());
                                } else if (future.isCancelled())
                                    Log.d(TAG, "AccountManagerFuture is Cancelled.");
                            }
                        }, new Handler());
            } else if (accounts.length == 1) {
                // A single account is used directly, but no sync starts here; it waits for the
                // next change to the contact list.
                mAccount = accounts[0];
                Log.d(TAG, "Select the account " + mAccount.name);
            } else {
                Log.d(TAG, "Asking user for the account");
                // We have to ask the user wich account he wants to use
                String[] accountNames = new String[accounts.length];
                // Names are listed in account order, so the dialog's index "which" maps straight
                // back into accounts.
                for (int i = 0; i < accounts.length; i++)
                    accountNames[i] = accounts[i].name;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("Pick account")
                        .setItems(accountNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing an account does not start a sync; that happens on the
                                // next list change.
                                mAccount = accounts[which];
                                Log.d(TAG, "Picking the account " + mAccount.name);
                            }
                        });
                builder.create().show();
            }
        }
        // Not kept: this singleton outlives the activity.
        mActivity = null;
    }

    private void startSynchro(Context context) {
        Log.d(TAG, "Start synchro.");
        if (mAccount == null) {
            Log.d(TAG, "mAccount == null. --> Stop synchro.");
            return;
        }
        if (hasStartedSynchro) {
            Log.d(TAG, "synchro already started --> Stop synchro.");
            return;
        }
        // Set before the loop, so any trigger during or after this run returns at once.
        hasStartedSynchro = true;
        Contacts contacts = CybenexManager.getInstance().getContacts();
        // Each contact is looked up by its Cybenex id, and a new phone book entry is added only
        // when no identity row holds it.
        for (Contact contact : contacts) {
            String[] idProjection = new String[]{
                    ContactsContract.RawContacts._ID
            };
            String[] linkProjection = new String[]{
                    "https://profiles.example/" + contact.getNickName()
            };

            /*
             * Sets up a Selection clause that matches the identity rows
             * holding the contact's Cybenex id, as addContactToPhoneBook writes them.
             */
            String SELECTION = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Identity.IDENTITY + "=?";
            // The arguments fill the two placeholders in SELECTION in order: first the Identity
            // MIME type, then the contact's id.
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE, contact.getCybenexId()};
            Cursor cur = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE,
                    },
                    SELECTION, selectionArgs, null);
            // Any matching row counts as existing, whatever account it belongs to, so the contact
            // is not added twice.
            if (cur != null && cur.getCount() > 0) {
                Log.d(TAG, "Contact " + contact.getFullName() + " already exists");
            } else {
                addContactToPhoneBook(context, contact);
            }
            // The cursor is closed on both branches before the next contact is handled.
            if (cur != null) {
                cur.close();
            }
        }
    }

    private void addContactToPhoneBook(Context context, Contact contact) {

        String displayName = contact.getFullName();
        String link = "https://profiles.example/" + contact.getNickName();

        Log.d(TAG, "Add contact " + displayName + " to phoneBook.");

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Operation 0 creates the raw contact. Each later insert uses withValueBackReference(…, 0)
        // to take its new id, so this insert must stay first in the list.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, mAccount.name)
                .build());
        // ------------------------------------------------------ Identity
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Identity.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Identity.IDENTITY, contact.getCybenexId())
                .build());
        // The name row is added only when getFullName returns a value.
        if (displayName != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            displayName)
                    .build());
        }
        if (link != null) {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            0)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            "vnd.android.cursor.item/website")
                    .withValue(
                            ContactsContract.Data.DATA1,
                            link)
                    .build());
        }
        // All rows for this contact go in one applyBatch. A failure is only printed, and the loop
        // moves on to the next contact.
        try {
            context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteAllCybenexContactFromPhoneBook(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Matches on account type only, so raw contacts of every account of this type are
        // selected, whatever the account name.
        String where = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ";
        String[] params = new String[]{ACCOUNT_TYPE};
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(where, params)
                .build());
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }


}
