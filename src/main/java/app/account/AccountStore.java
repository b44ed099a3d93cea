/*
 * Stores login accounts (website, login name, password) in loginaccountstable of AccountManage.db,
 * passing each text column through VaultUtils.cryptString with true when writing and false when
 * reading. Every method is static and gets its own database handle from AccountDatabaseHelper,
 * closing it before returning, so no connection is held between calls. migrateAccounts reads every
 * row from a per-device copy of AccountManage.db and inserts it into netdbname.db in the same
 * directory, either unchanged or decoded and re-encoded with a caller-supplied key. Errors inside
 * the query or write steps are caught and show up only as 0, -1 or null results.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import app.account.model.AccountRecord4;
import app.util.VaultUtils;

public class AccountStore {

    /**
     * Copies all rows from the device's AccountManage.db into its netdbname.db. The directory is
     * built from deviceId, so "abc" gives "abc/.data/". When plain is true the stored strings are
     * copied as they are and hash is not used. When plain is false each column is decoded with
     * cryptString(false) and encoded with cryptWithKey(true, ..., hash). Nothing is returned, and
     * if the source cannot be opened no rows are copied.
     */
    public static void migrateAccounts(Context ctx, byte[] hash, String deviceId, boolean plain) {
        String dbDir = deviceId + "/.data/";
        SQLiteDatabase readableDatabase;
        Cursor cursor = null;

        try {
            // If the source cannot be opened, the method returns here, before netdbname.db is
            // opened or created.
            readableDatabase = AccountDatabaseHelper.getInstanceForKey(ctx, "AccountManage.db", dbDir).getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return;
        }

        try {
            String str = "SELECT * FROM loginaccountstable";
            cursor = readableDatabase.rawQuery(str, null);
            if(null != cursor) {
                int count = cursor.getCount();
                // The array is sized from getCount, so the read loop fills the slots in cursor
                // order; a slot stays null only if fewer rows are read than were counted.
                AccountRecord4[] ars = new AccountRecord4[count];

                if(plain) {
                    // Rows are copied into netdbname.db as stored
                    int index = 0;
                    while (cursor.moveToNext()) {
                        AccountRecord4 ar = new AccountRecord4(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("website")), cursor.getString(cursor.getColumnIndexOrThrow("loginname")), cursor.getString(cursor.getColumnIndexOrThrow("password")));
                        ars[index++] = ar;
                    }
                    // All rows are held in memory and the source handle is closed before the same
                    // variable is reused for the target, so both databases are never open at once
                    // here.
                    cursor.close();
                    if(readableDatabase.isOpen()) {
                        readableDatabase.close();
                        readableDatabase = null;
                    }

                    // From here on readableDatabase holds the writable target, so the closes
                    // further down act on netdbname.db.
                    readableDatabase = AccountDatabaseHelper.getInstanceForKey(ctx, "netdbname.db", dbDir).getWritableDatabase();

                    for (int i = 0; i < count; i++) {
                        AccountRecord4 ar = ars[i];
                        if (null != ar) {
                            // The source _id is not copied, so rows in the target take whatever
                            // ids its own table assigns.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("website", ar.getWebsite());
                            contentValues.put("loginname", ar.getLoginName());
                            contentValues.put("password", ar.getPassword());

                            // Each row commits in its own transaction, so if a later row throws,
                            // the rows already inserted stay in netdbname.db.
                            readableDatabase.beginTransaction();
                            readableDatabase.insert("loginaccountstable", null, contentValues);
                            readableDatabase.setTransactionSuccessful();
                            readableDatabase.endTransaction();
                        }
                    }
                } else {
                    // Rows are decoded with the default key and encoded again with the given key
                    int index = 0;
                    while (cursor.moveToNext()) {
                        // Values are decoded here on read, so the later cryptWithKey step works on
                        // the decoded text.
                        AccountRecord4 ar = new AccountRecord4(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                                                               VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("website"))),
                                                               VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("loginname"))),
                                                               VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("password"))));

                        ars[index++] = ar;
                    }
                    cursor.close();
                    if(readableDatabase.isOpen()) {
                        readableDatabase.close();
                        readableDatabase = null;
                    }

                    readableDatabase = AccountDatabaseHelper.getInstanceForKey(ctx, "netdbname.db", dbDir).getWritableDatabase();

                    for (int i = 0; i < count; i++) {
                        AccountRecord4 ar = ars[i];
                        if (null != ar) {
                            ContentValues contentValues = new ContentValues();
                            // The same hash key is applied to all three columns of every row.
                            contentValues.put("website", VaultUtils.cryptWithKey(true, ar.getWebsite(), hash));
                            contentValues.put("loginname", VaultUtils.cryptWithKey(true, ar.getLoginName(), hash));
                            contentValues.put("password", VaultUtils.cryptWithKey(true, ar.getPassword(), hash));

                            readableDatabase.beginTransaction();
                            readableDatabase.insert("loginaccountstable", null, contentValues);
                            readableDatabase.setTransactionSuccessful();
                            readableDatabase.endTransaction();
                        }
                    }
                }
                // Setting the handle to null after closing lets the finally block skip a second
                // close.
                if(null != readableDatabase && readableDatabase.isOpen()) {
                    readableDatabase.close();
                    readableDatabase = null;
                }
            }
        } catch(Exception e) {
            // Any failure while reading or inserting ends the migration: both handles are closed
            // and nulled here, so the finally block does nothing more.
            e.printStackTrace();
            if(null != cursor)
                cursor.close();
            if(null != readableDatabase)
                readableDatabase.close();
            cursor = null;
            readableDatabase = null;
        } finally {
            if(null != cursor)
                cursor.close();
            if(null != readableDatabase)
                readableDatabase.close();
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when SQLite rejects the row.
     * It also returns -1 when the database cannot be opened, and 0 when an exception is thrown
     * before the insert assigns a result, for example while encoding a value.
     */
    public static long insertAccount(Context ctx, String website, String loginname, String password) {
        long insert = 0L;

        try {
            SQLiteDatabase db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getWritableDatabase();

            try {
                ContentValues values = new ContentValues();
                values.put("website", VaultUtils.cryptString(true, website));
                values.put("loginname", VaultUtils.cryptString(true, loginname));
                values.put("password", VaultUtils.cryptString(true, password));
                // The values are encoded before the transaction starts, so an encoding error never
                // reaches the insert.
                db.beginTransaction();

                insert = db.insert("loginaccountstable", null, values);
                // Marking the transaction successful before endTransaction runs in the finally
                // block is what makes the insert commit; without it the row is rolled back.
                db.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                if (null != db) {
                    db.endTransaction();
                    db.close();
                    db = null;
                }
            }
        } catch(SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            insert = -1;
        }
        return insert;
    }

    /**
     * _id arrives as a string and is parsed only to reject negative ids: "-3" returns -1 without
     * opening the database. A non-numeric _id throws NumberFormatException to the caller.
     * Otherwise the result is the number of rows whose _id matched, 0 if an exception was caught,
     * or -1 if the database could not be opened.
     */
    public static int updateAccount(Context ctx, String _id, String website, String loginname, String password) {
        if(Integer.parseInt(_id) < 0) {
            return -1;
        }

        int result = 0;
        try {
            SQLiteDatabase db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getWritableDatabase();

            try {
                ContentValues values = new ContentValues();
                // The id is passed as a bound argument for the "_id=?" placeholder rather than
                // being joined into the SQL text.
                String[] arrayOfString = { _id };
                values.put("website", VaultUtils.cryptString(true, website));
                values.put("loginname", VaultUtils.cryptString(true, loginname));
                values.put("password", VaultUtils.cryptString(true, password));
                String s = "_id=?";
                db.beginTransaction();

                // All three columns are replaced together, so callers must pass every field, not
                // only the changed ones.
                result = db.update("loginaccountstable", values, s, arrayOfString);
                db.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                if (null != db) {
                    db.endTransaction();
                    db.close();
                    db = null;
                }
            }
        } catch(SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Uses the same id check and return scheme as updateAccount, but the result counts deleted
     * rows.
     */
    public static int deleteAccount(Context ctx, String _id) {
        if(Integer.parseInt(_id) < 0) {
            return -1;
        }

        int result = 0;
        try {
            SQLiteDatabase db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getWritableDatabase();

            try {
                String[] arrayOfString = { _id };
                String s = "_id=?";
                db.beginTransaction();

                result = db.delete("loginaccountstable", s, arrayOfString);
                db.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                if (null != db) {
                    db.endTransaction();
                    db.close();
                    db = null;
                }
            }
        } catch(SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Returns a fully decoded record, including the password, or null if the database cannot be
     * opened or any read step fails.
     */
    public static AccountRecord4 getAccount(Context ctx, long _id) {
        Cursor cursor = null;
        AccountRecord4 result = null;
        try {
            SQLiteDatabase db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getReadableDatabase();

            try {
                String[] arrayOfString = { String.valueOf(_id) };
                // SQLite column names are case-insensitive, so _ID matches the _id column.
                String str = "SELECT * FROM loginaccountstable WHERE _ID=?";
                cursor = db.rawQuery(str, arrayOfString);

                if(null != cursor) {
                    // When no row matches, moveToFirst leaves the cursor on no row and the column
                    // reads below throw. That exception is caught, so result stays null.
                    cursor.moveToFirst();
                    result = new AccountRecord4(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                                         VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("website"))),
                                         VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("loginname"))),
                                         VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("password"))));

                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {

            } finally {
                if (null != cursor) {
                    cursor.close();
                    cursor = null;
                }
                if (null != db) {
                    db.close();
                    db = null;
                }
            }
        } catch(SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns records holding only an id and a decoded website. The login name and password are
     * not selected or set. The result is null when the table is empty, the cursor is null, or the
     * database cannot be opened.
     */
    public static AccountRecord4[] listAccounts(Context ctx) {
        Cursor cursor = null;
        int index = 0;
        AccountRecord4[] accounts = null;
        try {
            SQLiteDatabase db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getReadableDatabase();

            try {
                StringBuilder builder = new StringBuilder("SELECT _id,website FROM loginaccountstable");
                String str = builder.toString();
                cursor = db.rawQuery(str, null);

                // The finally block also runs after this early return, but both handles are
                // already null by then, so nothing is closed twice.
                if(null == cursor) {
                    if (null != cursor) {
                        cursor.close();
                        cursor = null;
                    }
                    if (null != db) {
                        db.close();
                        db = null;
                    }
                    return null;
                }

                while (cursor.moveToNext()) {
                    // The array is allocated only when the first row arrives, sized from getCount:
                    // three rows give a length-3 array, and an empty table leaves accounts null.
                    if(null == accounts) {
                        accounts = new AccountRecord4[cursor.getCount()];
                    }

                    int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String website = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("website")));

                    // The no-argument constructor and setters are used because only two columns
                    // were selected.
                    AccountRecord4 ar = new AccountRecord4();
                    ar.setId(_id);
                    ar.setWebsite(website);

                    accounts[index++] = ar;
                }
                cursor.close();
                cursor = null;

            } catch (Exception e) {

            } finally {
                if (null != cursor) {
                    cursor.close();
                    cursor = null;
                }
                if (null != db) {
                    db.close();
                    db = null;
                }
            }
        } catch(SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        }

        // If an exception stops the loop partway, the array returned here has its remaining slots
        // still null.
        return accounts;
    }

}
