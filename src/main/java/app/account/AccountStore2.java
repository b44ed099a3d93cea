/*
 * Keeps a table of server accounts in a local SQLite database, with their text fields and file
 * paths encrypted through VaultUtils. Most methods get a handle from AccountDatabaseHelper, do one
 * read or one write inside a transaction, and close the handle in a finally block. Most exceptions
 * are swallowed, so failure shows up only in the return value. Readers decrypt columns into
 * AccountInfo objects, and writers encrypt each non-empty argument into ContentValues.
 * migrateAccounts copies every row from one database into another under a new key, and
 * deleteAccount also removes the media files that the deleted row pointed to.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountInfo;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * All members are static and keep no fields, so there is no state between calls; each call opens
 * and closes its own database handle.
 */
public class AccountStore2 {
    public AccountStore2() {
    }

    /**
     * Reads every row of server_accountstable from AccountManage.db under newDataDir and inserts
     * it into netdbname.db in the same directory. With useOldCrypt set, the stored values go over
     * as read. Otherwise each value is decrypted with cryptString, the three file paths are
     * rewritten, and each value is re-encrypted with cryptWithKey and newKey. Nothing is returned;
     * failures are only printed.
     */
    public static void migrateAccounts(Context context, byte[] newKey, String oldBasePath, String newBasePath, boolean useOldCrypt) {
        SQLiteDatabase db;
        Cursor c = null;
        // Both databases are looked up under this directory; for example, newBasePath
        // "/sdcard/vault" gives "/sdcard/vault/.data/".
        String newDataDir = newBasePath + "/.data/";
        try {
            // The target's rewriteFilePaths call runs before any rows are read. If either database
            // fails to open with SQLiteCantOpenDatabaseException, the method returns before
            // copying anything.
            AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", newDataDir).rewriteFilePaths(context, newBasePath, "server_accountstable", newKey);
            db = AccountDatabaseHelper.getInstanceForKey(context, "AccountManage.db", newDataDir).getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException sex) {
            sex.printStackTrace();
            return;
        }
        try {
            String s1 = "SELECT * FROM server_accountstable";
            c = db.rawQuery(s1, null);
            AccountInfo[] ai;
            AccountInfo tmp;
            if (c != null) {
                // The array is sized from getCount, so every row is held in memory before the
                // source handle is closed and the target is opened.
                int count = c.getCount();
                ai = new AccountInfo[count];
                int i = 0;
                if (useOldCrypt) {
                    // copy the stored values unchanged
                    while (c.moveToNext()) {
                        tmp = new AccountInfo(
                                c.getInt(c.getColumnIndexOrThrow("_id")),
                                c.getString(c.getColumnIndexOrThrow("server_name")),
                                c.getString(c.getColumnIndexOrThrow("server_url")),
                                c.getString(c.getColumnIndexOrThrow("server_username")),
                                c.getString(c.getColumnIndexOrThrow("server_password")),
                                c.getString(c.getColumnIndexOrThrow("server_backup")),
                                c.getString(c.getColumnIndexOrThrow("positive_photo_filepath")),
                                c.getString(c.getColumnIndexOrThrow("back_photo_filepath")),
                                c.getString(c.getColumnIndexOrThrow("audio_filepath"))
                        );
                        ai[i] = tmp;
                        i++;
                    }
                    // The source cursor and database are closed before the writable target handle
                    // is taken, so the two are not held open together from here on.
                    c.close();
                    db.close();
                    db = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", newDataDir).getWritableDatabase();
                    // _id is read into AccountInfo but never put into ContentValues, so each
                    // copied row gets an id from the target table. Rows are inserted in cursor
                    // order.
                    for (i = 0; i < count; i++) {
                        AccountInfo account = ai[i];
                        // Skips any slot that the read loop left unfilled.
                        if (account == null) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        // Each row gets its own transaction, so rows committed before a later
                        // failure stay in the target.
                        db.beginTransaction();
                        // server_name is always written, even when empty. Every other column is
                        // added only when non-empty and is otherwise left out of the insert.
                        values.put("server_name", account.getServerName());
                        // In this branch the emptiness test runs on the stored text exactly as it
                        // came from the cursor.
                        if (!TextUtils.isEmpty(account.getServerUrl())) {
                            values.put("server_url", account.getServerUrl());
                        }
                        if (!TextUtils.isEmpty(account.getServerUsername())) {
                            values.put("server_username", account.getServerUsername());
                        }
                        if (!TextUtils.isEmpty(account.getServerPassword())) {
                            values.put("server_password", account.getServerPassword());
                        }
                        if (!TextUtils.isEmpty(account.getServerBackup())) {
                            values.put("server_backup", account.getServerBackup());
                        }
                        if (!TextUtils.isEmpty(account.getPositivePhotoPath())) {
                            values.put("positive_photo_filepath", account.getPositivePhotoPath());
                        }
                        if (!TextUtils.isEmpty(account.getBackPhotoPath())) {
                            values.put("back_photo_filepath", account.getBackPhotoPath());
                        }
                        if (!TextUtils.isEmpty(account.getAudioPath())) {
                            values.put("audio_filepath", account.getAudioPath());
                        }
                        db.insert("server_accountstable", null, values);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }

                }
                else {
                    // decrypt, move file paths into the new folder and re-encrypt with the new key
                    String newFolder = newBasePath.substring(newBasePath.lastIndexOf(File.separator) + 1);
                    while (c.moveToNext()) {
                        // Every column except _id goes through cryptString(false, …), which takes
                        // no key argument. Writing below uses cryptWithKey with newKey, so rows
                        // are read under one key and written under another.
                        tmp = new AccountInfo(
                                c.getInt(c.getColumnIndexOrThrow("_id")),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_name"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_url"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_username"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_password"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_backup"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("positive_photo_filepath"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("back_photo_filepath"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("audio_filepath"))));
                        ai[i] = tmp;
                        i++;
                    }
                    c.close();
                    db.close();
                    db = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", newDataDir).getWritableDatabase();
                    for (i = 0; i < count; i++) {
                        AccountInfo account = ai[i];
                        if (account == null) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        db.beginTransaction();
                        // Emptiness is tested on the decrypted values, so an encrypted empty
                        // string is treated as empty and left out.
                        values.put("server_name", VaultUtils.cryptWithKey(true, account.getServerName(), newKey));
                        if (!TextUtils.isEmpty(account.getServerUrl())) {
                            values.put("server_url", VaultUtils.cryptWithKey(true, account.getServerUrl(), newKey));
                        }
                        if (!TextUtils.isEmpty(account.getServerUsername())) {
                            values.put("server_username", VaultUtils.cryptWithKey(true, account.getServerUsername(), newKey));
                        }
                        if (!TextUtils.isEmpty(account.getServerPassword())) {
                            values.put("server_password", VaultUtils.cryptWithKey(true, account.getServerPassword(), newKey));
                        }
                        if (!TextUtils.isEmpty(account.getServerBackup())) {
                            values.put("server_backup", VaultUtils.cryptWithKey(true, account.getServerBackup(), newKey));
                        }
                        if (!TextUtils.isEmpty(account.getPositivePhotoPath())) {
                            // Each occurrence of oldBasePath in a path is replaced by newFolder
                            // before encryption. With oldBasePath "/sdcard/old" and newBasePath
                            // "/sdcard/new", "/sdcard/old/a.jpg" becomes "new/a.jpg".
                            values.put("positive_photo_filepath", VaultUtils.cryptWithKey(true, account.getPositivePhotoPath().replace(oldBasePath, newFolder), newKey));
                        }
                        if (!TextUtils.isEmpty(account.getBackPhotoPath())) {
                            values.put("back_photo_filepath", VaultUtils.cryptWithKey(true, account.getBackPhotoPath().replace(oldBasePath, newFolder), newKey));
                        }
                        if (!TextUtils.isEmpty(account.getAudioPath())) {
                            values.put("audio_filepath", VaultUtils.cryptWithKey(true, account.getAudioPath().replace(oldBasePath, newFolder), newKey));
                        }
                        db.insert("server_accountstable", null, values);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }

                }
                if (db != null) {
                    db.close();
                }
            } // if c is not null
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * aid must be a decimal integer string. A non-numeric value throws NumberFormatException out
     * of the method, and a negative one returns -1. The row is read and decrypted first, so its
     * file paths are still known after it is deleted. Returns the number of rows deleted, or -1
     * when the database cannot be opened.
     */
    public static int deleteAccount(Context context, String aid) {
        SQLiteDatabase db = null;
        Cursor c = null;
        int count = 0;
        if (Integer.parseInt(aid) < 0) {
            return -1;
        }
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException sex) {
            sex.printStackTrace();
            return -1;
        }

        AccountInfo dbInfo = null;
        try {
            String s1 = "SELECT * FROM server_accountstable WHERE _ID=?";
            // The id is passed as a bind argument rather than spliced into the SQL. "_ID" matches
            // the "_id" column because SQLite column names are case-insensitive.
            String[] s2 = {aid};

            c = db.rawQuery(s1, s2);
            if (c != null) {
                // If no row matches, moveToFirst returns false and getInt throws on the empty
                // cursor. The empty catch then leaves dbInfo null, so no files are removed, but
                // the delete below still runs and simply removes nothing.
                c.moveToFirst();
                dbInfo = new AccountInfo(c.getInt(c.getColumnIndexOrThrow("_id")),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_name"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_url"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_username"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_password"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_backup"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("positive_photo_filepath"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("back_photo_filepath"))),
                                VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("audio_filepath"))));
            }
        } catch (Exception e) {}
        finally {
            if (c != null) {
                c.close();
            }
        }

        // The delete reuses the writable handle that served the read; that handle is closed only
        // in this block's finally.
        try {
            // If delete throws, endTransaction runs without setTransactionSuccessful and rolls
            // back. count then stays 0.
            db.beginTransaction();
            String whereClause = "_id=?";
            String[] whereArgs = {aid};
            // delete returns how many rows matched; that count decides below whether any files are
            // removed.
            count = db.delete("server_accountstable", whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {} finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        // The files go only once the row is deleted.
        if (dbInfo != null && count > 0) {
            // The decrypted stored paths go straight to MediaFileManager; an empty path is
            // skipped.
            if (!TextUtils.isEmpty(dbInfo.getAudioPath())) {
                MediaFileManager.deleteFileByPath(dbInfo.getAudioPath());
            }
            if (!TextUtils.isEmpty(dbInfo.getPositivePhotoPath())) {
                MediaFileManager.deleteFileByPath(dbInfo.getPositivePhotoPath());
            }
            if (!TextUtils.isEmpty(dbInfo.getBackPhotoPath())) {
                MediaFileManager.deleteFileByPath(dbInfo.getBackPhotoPath());
            }
        }
        return count;
    }

    /**
     * Returns a fully decrypted AccountInfo for the row whose _id equals aid. Returns null when
     * the database cannot be opened or no row matches, because getInt throws on an empty cursor
     * and the empty catch keeps the null. A decryption or column error also yields null.
     */
    public static AccountInfo getAccount(Context context, long aid) {
        SQLiteDatabase db = null;
        Cursor c = null;
        AccountInfo accountInfo = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException sex) {
            sex.printStackTrace();
            return null;
        }
        try {
            String [] args = {String.valueOf(aid)};
            String s1 = "SELECT * FROM server_accountstable WHERE _ID=?";
            c = db.rawQuery(s1, args );

            if (c != null) {
                c.moveToFirst();
                accountInfo = new AccountInfo(c.getInt(c.getColumnIndexOrThrow("_id")),
                        VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_name"))),
                        VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_url"))),
                        VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_username"))),
                        VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_password"))),
                        VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_backup"))),
                        VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("positive_photo_filepath"))),
                        VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("back_photo_filepath"))),
                        VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("audio_filepath"))));
            }
        } catch (Exception e) {} finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return accountInfo;
    }

    /**
     * Returns one AccountInfo per row, with only the id and the decrypted server name set; other
     * fields keep whatever the no-argument AccountInfo constructor gives them. An empty table or
     * an open failure returns null, not an empty array.
     */
    public static AccountInfo[] getAccountList(Context context) {
        SQLiteDatabase db = null;
        Cursor c = null;
        AccountInfo[] ai = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException sex) {
            sex.printStackTrace();
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Only _id and server_name are selected, so the listing never decrypts credentials or
            // paths.
            sb.append("SELECT ");
            sb.append("_id");
            sb.append(",");
            sb.append("server_name");
            sb.append(" FROM ");
            sb.append("server_accountstable");

            String[] args = null;
            c = db.rawQuery(sb.toString(), args);
            if (c != null) {
                int i = 0;
                while (c.moveToNext()) {
                    // The array is sized on the first row from getCount. With zero rows it is
                    // never created; three rows give an array of length 3, filled at 0, 1 and 2.
                    if (ai == null) {
                        int count = c.getCount();
                        ai = new AccountInfo[count];
                    }
                    AccountInfo account = new AccountInfo();
                    account.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
                    account.setServerName(VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow("server_name"))));
                    ai[i] = account;
                    i++;
                }
                // Returning from inside try still runs the finally block, which closes the cursor
                // and database after the array has been taken.
                return ai;
            }
        } catch (Exception e) {} finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // on a read error the rows read so far are returned
        return ai;
    }

    /**
     * Returns the new row id from insert, which SQLiteDatabase.insert reports as -1 on failure.
     * Also returns -1 when the database cannot be opened, and 0 when an exception is thrown before
     * insert is reached, for example during encryption. serverName is always encrypted and
     * written; empty optional arguments are left out of the row.
     */
    public static long insertAccount(Context context, String serverName, String serverUrl, String serverUsername,
                             String serverPassword, String serverBackup, String positiveImagePath, String backImagePath, String audioPath) {
        SQLiteDatabase db = null;
        long newId = 0;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException sex) {
            sex.printStackTrace();
            return -1;
        }
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();
            values.put("server_name", VaultUtils.cryptString(true, serverName));
            if (!TextUtils.isEmpty(serverUrl)) {
                values.put("server_url", VaultUtils.cryptString(true, serverUrl));
            }
            if (!TextUtils.isEmpty(serverUsername)) {
                values.put("server_username", VaultUtils.cryptString(true, serverUsername));
            }
            if (!TextUtils.isEmpty(serverPassword)) {
                values.put("server_password", VaultUtils.cryptString(true, serverPassword));
            }
            if (!TextUtils.isEmpty(serverBackup)) {
                values.put("server_backup", VaultUtils.cryptString(true, serverBackup));
            }
            if (!TextUtils.isEmpty(positiveImagePath)) {
                values.put("positive_photo_filepath", VaultUtils.cryptString(true, positiveImagePath));
            }
            if (!TextUtils.isEmpty(backImagePath)) {
                values.put("back_photo_filepath", VaultUtils.cryptString(true, backImagePath));
            }
            if (!TextUtils.isEmpty(audioPath)) {
                values.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
            }
            // setTransactionSuccessful runs only if insert returns normally. On any exception it
            // is skipped, so endTransaction in finally rolls the insert back.
            newId = db.insert("server_accountstable", null, values);
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException sex) {} catch (Exception ex) {} finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return newId;
    }

    /**
     * audioPath is encrypted and written unconditionally, so an empty value still overwrites the
     * column, unlike in updateAccount. Returns the number of rows changed: 0 when no row has this
     * id or the write fails, and -1 for a negative id or an open failure. A non-numeric id throws
     * NumberFormatException.
     */
    public static int updateAudioPath(Context context, String accountId, String audioPath) {
        SQLiteDatabase db = null;
        int ct = 0;
        if (Integer.parseInt(accountId) < 0) {
            return -1;
        }
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException sex) {
            sex.printStackTrace();
            return -1;
        }
        try {
            ContentValues newValues = new ContentValues();
            String selection = "_id=?";
            String[] selectionArgs = { accountId };
            newValues.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
            db.beginTransaction();
            // Only the audio_filepath column is touched; the other columns of the row keep their
            // stored values.
            ct = db.update("server_accountstable", newValues, selection, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {} finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return ct;
    }

    /**
     * Columns missing from newValues are left untouched by update, so an empty optional argument
     * keeps the old stored value instead of clearing it; only server_name is always overwritten.
     * Return codes match updateAudioPath: rows changed, 0 on no match or failure, and -1 for a
     * negative id or an open failure.
     */
    public static int updateAccount(Context context, String accountId, String serverName, String serverUrl, String serverUsername,
                             String serverPassword, String serverBackup, String positiveImagePath, String backImagePath, String audioPath) {
        SQLiteDatabase db = null;
        int ct = 0;
        if (Integer.parseInt(accountId) < 0) {
            return -1;
        }
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException sex) {
            sex.printStackTrace();
            return -1;
        }
        try {
            ContentValues newValues = new ContentValues();
            String selection = "_id=?";
            String[] selectionArgs = { accountId };

            newValues.put("server_name", VaultUtils.cryptString(true, serverName));
            if (!TextUtils.isEmpty(serverUrl)) {
                newValues.put("server_url", VaultUtils.cryptString(true, serverUrl));
            }
            if (!TextUtils.isEmpty(serverUsername)) {
                newValues.put("server_username", VaultUtils.cryptString(true, serverUsername));
            }
            if (!TextUtils.isEmpty(serverPassword)) {
                newValues.put("server_password", VaultUtils.cryptString(true, serverPassword));
            }
            if (!TextUtils.isEmpty(serverBackup)) {
                newValues.put("server_backup", VaultUtils.cryptString(true, serverBackup));
            }
            if (!TextUtils.isEmpty(positiveImagePath)) {
                newValues.put("positive_photo_filepath", VaultUtils.cryptString(true, positiveImagePath));
            }
            if (!TextUtils.isEmpty(backImagePath)) {
                newValues.put("back_photo_filepath", VaultUtils.cryptString(true, backImagePath));
            }
            if (!TextUtils.isEmpty(audioPath)) {
                newValues.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
            }
            db.beginTransaction();
            ct = db.update("server_accountstable", newValues, selection, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {} finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return ct;
    }

    /**
     * Both photo columns are always written together, each encrypted even when empty. To change
     * one path, the caller must pass the current value of the other, for example one read through
     * getAccount. Return codes match updateAccount.
     */
    public static int updatePhotoPaths(Context context, String accountId, String positivePhotoPath, String backPhotoPath) {
        SQLiteDatabase db = null;
        int ct = 0;
        if (Integer.parseInt(accountId) < 0) {
            return -1;
        }
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException sex) {
            sex.printStackTrace();
            return -1;
        }
        try {
            ContentValues newValues = new ContentValues();
            String selection = "_id=?";
            String[] selectionArgs = { accountId };

            newValues.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoPath));
            newValues.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoPath));

            db.beginTransaction();
            ct = db.update("server_accountstable", newValues, selection, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {} finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return ct;
    }
}
