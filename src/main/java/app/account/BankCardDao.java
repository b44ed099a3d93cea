/*
 * Keeps bank card records in the SQLite table bankcardaccountstable of AccountManage.db and can
 * copy them into netdbname.db. Each method gets its own database from AccountDatabaseHelper, wraps
 * its writes in a transaction and closes the database before returning, so no connection is held
 * between calls. Name, number, password and media path columns are written through
 * VaultUtils.cryptString(true, …) and read back through cryptString(false, …). The migration
 * instead writes values with cryptWithKey and a key the caller passes in. Most failures come back
 * as -1, 0 or null rather than as exceptions.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.BankCardAccount;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * Every member is static and the class has no fields, so callers need no instance and no call
 * depends on an earlier one.
 */
public class BankCardDao {
    // Copies the bank card rows of AccountManage.db into netdbname.db. Unless this is the first import,
    // the values are re-encrypted with tableKey and the referenced files are encrypted as well.
    public static void migrateAccounts(Context ctx, byte[] tableKey, String oldPathPrefix, String storeRoot, boolean firstKeySet) {
        // Both helpers below are opened in this directory, e.g. storeRoot "/sdcard/vault" gives
        // "/sdcard/vault/.data/".
        String dataDir = storeRoot + "/.data/";
        boolean firstImport = firstKeySet;
        SQLiteDatabase dbVault;
        Cursor cur;
        try {
            // The target helper's rewriteFilePaths runs before the source is opened. If either
            // helper throws SQLiteCantOpenDatabaseException, the method returns before any row is
            // copied.
            AccountDatabaseHelper.getInstanceForKey(ctx, "netdbname.db", dataDir).rewriteFilePaths(ctx, storeRoot, "bankcardaccountstable", tableKey);
            dbVault = AccountDatabaseHelper.getInstanceForKey(ctx, "AccountManage.db", dataDir).getReadableDatabase();
            // The catch returns, so dbVault and cur are both definitely assigned when the next
            // block uses them.
            cur = null;
        } catch (SQLiteCantOpenDatabaseException exImport) {
            exImport.printStackTrace();
            return;
        }
        try {
            String query = "SELECT * FROM bankcardaccountstable";
            cur = dbVault.rawQuery(query, null);
            if (cur != null) {
                // The array is sized once from the row count, and the loop fills it in cursor
                // order, so slot i holds the i-th row read.
                int size = cur.getCount();
                BankCardAccount[] entries = new BankCardAccount[size];
                // On the first import, stored values are copied unchanged, still in the form
                // cryptString wrote them.
                if (firstImport) {
                    int idx = 0;
                    while (cur.moveToNext()) {
                        entries[idx++] = new BankCardAccount(
                                cur.getInt(cur.getColumnIndexOrThrow("_id")),
                                cur.getString(cur.getColumnIndexOrThrow("bankcardname")),
                                cur.getString(cur.getColumnIndexOrThrow("bankcardnumber")),
                                cur.getString(cur.getColumnIndexOrThrow("password")),
                                cur.getString(cur.getColumnIndexOrThrow("positive_photo_filepath")),
                                cur.getString(cur.getColumnIndexOrThrow("back_photo_filepath")),
                                cur.getString(cur.getColumnIndexOrThrow("audio_filepath")));
                    }
                    // The source cursor and database are closed before the target is opened, so
                    // only one of the two databases is open at a time. The same local then holds
                    // the target.
                    cur.close();
                    if (dbVault.isOpen()) {
                        dbVault.close();
                        dbVault = null;
                    }
                    dbVault = AccountDatabaseHelper.getInstanceForKey(ctx, "netdbname.db", dataDir).getWritableDatabase();
                    // Each row is inserted in its own transaction, so rows committed before a
                    // later failure stay in netdbname.db. Empty media paths are left out of the
                    // ContentValues, so those columns get the table's default.
                    for (int i = 0; i < size; ++i) {
                        if (entries[i] != null) {
                            ContentValues cv = new ContentValues();
                            dbVault.beginTransaction();
                            cv.put("bankcardname", entries[i].getName());
                            cv.put("bankcardnumber", entries[i].getCardNumber());
                            cv.put("password", entries[i].getPassword());
                            if (!TextUtils.isEmpty(entries[i].getFrontPhotoPath())) {
                                cv.put("positive_photo_filepath", entries[i].getFrontPhotoPath());
                            }
                            if (!TextUtils.isEmpty(entries[i].getBackPhotoPath())) {
                                cv.put("back_photo_filepath", entries[i].getBackPhotoPath());
                            }
                            if (!TextUtils.isEmpty(entries[i].getAudioPath())) {
                                cv.put("audio_filepath", entries[i].getAudioPath());
                            }
                            dbVault.insert("bankcardaccountstable", null, cv);
                            dbVault.setTransactionSuccessful();
                            dbVault.endTransaction();
                        }
                    }
                } else {
                    // The last path segment of storeRoot, e.g. "/sdcard/vault" gives "vault". With
                    // no separator, lastIndexOf is -1 and the whole string is used.
                    String subPath = storeRoot.substring(storeRoot.lastIndexOf(File.separator) + 1);
                    int idx = 0;
                    while (cur.moveToNext()) {
                        // Here each column is read through cryptString(false, …) so it can be
                        // written again under tableKey below.
                        entries[idx++] = new BankCardAccount(
                                cur.getInt(cur.getColumnIndexOrThrow("_id")),
                                VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("bankcardname"))),
                                VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("bankcardnumber"))),
                                VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("password"))),
                                VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("positive_photo_filepath"))),
                                VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("back_photo_filepath"))),
                                VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("audio_filepath"))));
                    }
                    cur.close();
                    if (dbVault.isOpen()) {
                        dbVault.close();
                        dbVault = null;
                    }
                    dbVault = AccountDatabaseHelper.getInstanceForKey(ctx, "netdbname.db", dataDir).getWritableDatabase();
                    for (int i = 0; i < size; ++i) {
                        if (entries[i] != null) {
                            ContentValues cv = new ContentValues();
                            dbVault.beginTransaction();
                            // Name, number and password are always written, encoded with
                            // cryptWithKey(true, …, tableKey) instead of cryptString.
                            cv.put("bankcardname", VaultUtils.cryptWithKey(true, entries[i].getName(), tableKey));
                            cv.put("bankcardnumber", VaultUtils.cryptWithKey(true, entries[i].getCardNumber(), tableKey));
                            cv.put("password", VaultUtils.cryptWithKey(true, entries[i].getPassword(), tableKey));
                            if (!TextUtils.isEmpty(entries[i].getFrontPhotoPath())) {
                                // String.replace swaps every occurrence of oldPathPrefix for
                                // subPath, e.g. "/a/old/p.jpg" with prefix "old" and subPath
                                // "vault" becomes "/a/vault/p.jpg". The file at the new path is
                                // encrypted in place before its path is stored.
                                String file = entries[i].getFrontPhotoPath().replace(oldPathPrefix, subPath);
                                // On failure, endTransaction runs without
                                // setTransactionSuccessful, so this row's transaction is rolled
                                // back. Rows already committed remain, and the rest are not
                                // copied.
                                if (!VaultUtils.encryptFileInPlace(ctx, file, tableKey)) {
                                    cur.close();
                                    dbVault.endTransaction();
                                    if (dbVault.isOpen()) {
                                        dbVault.close();
                                    }
                                    return;
                                }
                                cv.put("positive_photo_filepath", VaultUtils.cryptWithKey(true, file, tableKey));
                            }
                            if (!TextUtils.isEmpty(entries[i].getBackPhotoPath())) {
                                String file = entries[i].getBackPhotoPath().replace(oldPathPrefix, subPath);
                                if (!VaultUtils.encryptFileInPlace(ctx, file, tableKey)) {
                                    cur.close();
                                    dbVault.endTransaction();
                                    if (dbVault.isOpen()) {
                                        dbVault.close();
                                    }
                                    return;
                                }
                                cv.put("back_photo_filepath", VaultUtils.cryptWithKey(true, file, tableKey));
                            }
                            if (!TextUtils.isEmpty(entries[i].getAudioPath())) {
                                String file = entries[i].getAudioPath().replace(oldPathPrefix, subPath);
                                if (!VaultUtils.encryptFileInPlace(ctx, file, tableKey)) {
                                    cur.close();
                                    dbVault.endTransaction();
                                    if (dbVault.isOpen()) {
                                        dbVault.close();
                                    }
                                    return;
                                }
                                cv.put("audio_filepath", VaultUtils.cryptWithKey(true, file, tableKey));
                            }
                            dbVault.insert("bankcardaccountstable", null, cv);
                            dbVault.setTransactionSuccessful();
                            dbVault.endTransaction();
                        }
                    }
                }
            }
        } catch (Exception exDrop) {
            // dbVault may be the source or the target, depending on whether the failure came
            // before or after the switch.
            exDrop.printStackTrace();
            if (cur != null) cur.close();
            if (dbVault != null && dbVault.isOpen()) dbVault.close();
        } finally {
            // The finally block repeats the close only for a cursor or database still open, so it
            // also covers normal completion.
            if (cur != null && !cur.isClosed()) cur.close();
            if (dbVault != null && dbVault.isOpen()) {
                dbVault.close();
            }
        }
    }

    /**
     * Deletes one card row and then the media files its decoded paths name. It returns the number
     * of rows removed, or -1 for a negative id or a database that cannot be opened. A non-numeric
     * id makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int deleteById(Context ctx, String accountId) {
        if (Integer.parseInt(accountId) < 0) {
            return -1;
        }
        String[] args = new String[]{accountId};
        SQLiteDatabase db;
        int affected;
        try {
            // affected starts at 0, so a delete that throws reports 0 rows.
            db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getWritableDatabase();
            affected = 0;
        } catch (SQLiteCantOpenDatabaseException exOpen) {
            exOpen.printStackTrace();
            return -1;
        }
        Cursor cur = null;
        BankCardAccount acc = null;
        try {
            // SQLite matches column names without regard to case, so _ID here and _id in the
            // delete name the same column.
            String select = "SELECT * FROM bankcardaccountstable WHERE _ID=?";
            cur = db.rawQuery(select, args);
            // The row is read before the delete because its path columns are needed to find the
            // files afterwards. If no row matches or the read throws, acc stays null and the
            // delete still runs.
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                acc = new BankCardAccount(
                        cur.getInt(cur.getColumnIndexOrThrow("_id")),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("bankcardname"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("bankcardnumber"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("password"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("positive_photo_filepath"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("back_photo_filepath"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("audio_filepath"))));
            }
        } catch (Exception exQuery) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        try {
            db.beginTransaction();
            // The returned value is the number of rows removed for this _id, or 0 if the delete
            // throws.
            affected = db.delete("bankcardaccountstable", "_id=?", args);
            db.setTransactionSuccessful();
        } catch (Exception exDelete) {
        } finally {
            // Ending the transaction after setTransactionSuccessful commits it. If the delete
            // threw, ending it without that call rolls it back.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        // Remove the stored media files once the row is deleted
        if (affected > 0 && acc != null && !TextUtils.isEmpty(acc.getAudioPath())) {
            // The paths are stored encrypted, so the decoded values held in acc are used.
            MediaFileManager.deleteFileByPath(acc.getAudioPath());
        }
        // Each file is removed only when a row was actually deleted and the matching decoded path
        // is non-empty, so the three media checks are independent.
        if (affected > 0 && acc != null && !TextUtils.isEmpty(acc.getFrontPhotoPath())) {
            MediaFileManager.deleteFileByPath(acc.getFrontPhotoPath());
        }
        if (affected > 0 && acc != null && !TextUtils.isEmpty(acc.getBackPhotoPath())) {
            MediaFileManager.deleteFileByPath(acc.getBackPhotoPath());
        }
        return affected;
    }

    /**
     * Lists every card with only its id and decoded name set. It returns null when the database
     * cannot be opened, the query throws, or the table has no rows.
     */
    public static BankCardAccount[] listAll(Context ctx) {
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException exOpen) {
            exOpen.printStackTrace();
            return null;
        }
        Cursor cur = null;
        BankCardAccount[] result = null;
        try {
            // Only _id and bankcardname are selected, so the other fields keep whatever the
            // no-argument constructor gives them.
            StringBuilder sql = new StringBuilder("SELECT _id,bankcardname");
            sql.append(" FROM bankcardaccountstable");
            cur = db.rawQuery(sql.toString(), null);
        } catch (Exception exQuery) {
            db.close();
            return null;
        }
        if (cur != null) {
            try {
                int idx = 0;
                while (cur.moveToNext()) {
                    int idVal = 0;
                    String nameVal = null;
                    // The array is created from getCount when the first row arrives. With zero
                    // rows the loop never runs and result stays null.
                    if (result == null) {
                        result = new BankCardAccount[cur.getCount()];
                    }
                    int colId = cur.getColumnIndexOrThrow("_id");
                    idVal = cur.getInt(colId);
                    int colName = cur.getColumnIndexOrThrow("bankcardname");
                    nameVal = VaultUtils.cryptString(false, cur.getString(colName));
                    BankCardAccount item = new BankCardAccount();
                    item.setId(idVal);
                    item.setCardName(nameVal);
                    // If a later row throws, the slots from that index on stay null in the
                    // returned array.
                    result[idx++] = item;
                }
            } catch (Exception exRead) {
                // rows read so far are still returned
            } finally {
                // Cursor and database are closed here on both the normal and the exception path.
                cur.close();
                db.close();
            }
            return result;
        } else {
            if (cur != null) cur.close();
            db.close();
            return null;
        }
    }

    /**
     * Returns the fully decoded card for accountId, or null when the database cannot be opened, no
     * row matches, or any read step throws.
     */
    public static BankCardAccount getById(Context ctx, long accountId) {
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException exOpen) {
            exOpen.printStackTrace();
            return null;
        }
        Cursor cur = null;
        BankCardAccount acc = null;
        try {
            // The long id is bound as a text argument; SQLite compares it to the integer _id
            // through column affinity.
            String[] args = new String[]{String.valueOf(accountId)};
            String select = "SELECT * FROM bankcardaccountstable WHERE _ID=?";
            cur = db.rawQuery(select, args);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                acc = new BankCardAccount(
                        cur.getInt(cur.getColumnIndexOrThrow("_id")),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("bankcardname"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("bankcardnumber"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("password"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("positive_photo_filepath"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("back_photo_filepath"))),
                        VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("audio_filepath"))));
            }
        } catch (Exception exQuery) {
        } finally {
            if (cur != null) {
                cur.close();
            }
            // The database is closed even when a result was found, so the returned object holds
            // only values copied out of the cursor.
            if (db != null) {
                db.close();
            }
        }
        return acc;
    }

    /**
     * Adds one card and returns the new row id. It returns -1 when the database cannot be opened
     * or when SQLiteDatabase.insert reports a failure, and 0 when an exception is thrown before
     * insert returns.
     */
    public static long insert(Context ctx, String cardName, String cardNumber, String cardPass, String posPath, String backPath, String audPath) {
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException exOpen) {
            exOpen.printStackTrace();
            return -1L;
        }
        long rowId = 0;
        ContentValues cv = new ContentValues();
        try {
            db.beginTransaction();
            cv.put("bankcardname", VaultUtils.cryptString(true, cardName));
            cv.put("bankcardnumber", VaultUtils.cryptString(true, cardNumber));
            cv.put("password", VaultUtils.cryptString(true, cardPass));
            // Empty or null paths are left out, so those columns get the table's default.
            if (!TextUtils.isEmpty(posPath)) {
                cv.put("positive_photo_filepath", VaultUtils.cryptString(true, posPath));
            }
            if (!TextUtils.isEmpty(backPath)) {
                cv.put("back_photo_filepath", VaultUtils.cryptString(true, backPath));
            }
            if (!TextUtils.isEmpty(audPath)) {
                cv.put("audio_filepath", VaultUtils.cryptString(true, audPath));
            }
            rowId = db.insert("bankcardaccountstable", null, cv);
            // Only a completed insert marks the transaction successful. Otherwise endTransaction
            // in the finally block rolls it back.
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException exConstraint) {
        } catch (Exception exGeneral) {
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return rowId;
    }

    /**
     * Overwrites the name, number and password of row accountId and returns the count of rows
     * changed. That is 0 when no row matches or an exception is thrown, and -1 for a negative id
     * or a database that cannot be opened.
     */
    public static int update(Context ctx, String accountId, String cardName, String cardNumber, String cardPass, String posPath, String backPath, String audPath) {
        if (Integer.parseInt(accountId) < 0) {
            return -1;
        }
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException exOpen) {
            exOpen.printStackTrace();
            return -1;
        }
        int affected = 0;
        try {
            ContentValues cv = new ContentValues();
            String[] args = new String[]{accountId};
            cv.put("bankcardname", VaultUtils.cryptString(true, cardName));
            cv.put("bankcardnumber", VaultUtils.cryptString(true, cardNumber));
            cv.put("password", VaultUtils.cryptString(true, cardPass));
            // An empty path is left out of the update, so the stored path for that column is kept
            // rather than cleared.
            if (!TextUtils.isEmpty(posPath)) {
                cv.put("positive_photo_filepath", VaultUtils.cryptString(true, posPath));
            }
            if (!TextUtils.isEmpty(backPath)) {
                cv.put("back_photo_filepath", VaultUtils.cryptString(true, backPath));
            }
            if (!TextUtils.isEmpty(audPath)) {
                cv.put("audio_filepath", VaultUtils.cryptString(true, audPath));
            }
            db.beginTransaction();
            affected = db.update("bankcardaccountstable", cv, "_id=?", args);
            db.setTransactionSuccessful();
        } catch (Exception exUpdate) {
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return affected;
    }

    /**
     * Unlike update, both photo columns are always written here, even when a given path is empty
     * or null.
     */
    public static int updatePhotoPaths(Context ctx, String accountId, String posPath, String backPath) {
        if (Integer.parseInt(accountId) < 0) {
            return -1;
        }
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException exOpen) {
            exOpen.printStackTrace();
            return -1;
        }
        int affected = 0;
        try {
            ContentValues cv = new ContentValues();
            String[] args = new String[]{accountId};
            // Both values pass through cryptString(true, …) like every other stored path, so
            // getById can read them back with cryptString(false, …).
            cv.put("positive_photo_filepath", VaultUtils.cryptString(true, posPath));
            cv.put("back_photo_filepath", VaultUtils.cryptString(true, backPath));
            db.beginTransaction();
            affected = db.update("bankcardaccountstable", cv, "_id=?", args);
            db.setTransactionSuccessful();
        } catch (Exception exUpdate) {
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return affected;
    }

    /**
     * Replaces only audio_filepath of row accountId. Results match the other updates: rows
     * changed, 0 on no match or exception, -1 for a negative id or an unopenable database.
     */
    public static int updateAudioPath(Context ctx, String accountId, String audPath) {
        if (Integer.parseInt(accountId) < 0) {
            return -1;
        }
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(ctx, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException exOpen) {
            exOpen.printStackTrace();
            return -1;
        }
        int affected = 0;
        try {
            ContentValues cv = new ContentValues();
            String[] args = new String[]{accountId};
            // The audio path is written even when empty, unlike in update, where an empty path
            // keeps the stored value.
            cv.put("audio_filepath", VaultUtils.cryptString(true, audPath));
            db.beginTransaction();
            affected = db.update("bankcardaccountstable", cv, "_id=?", args);
            db.setTransactionSuccessful();
        } catch (Exception exUpdate) {
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return affected;
    }
}
