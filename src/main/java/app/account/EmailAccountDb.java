/*
 * Reads and writes email account rows in the email_accountstable table through static methods that
 * each open a database from AccountDatabaseHelper, run one query, insert, update or delete, and
 * close it again. Every field is passed through VaultUtils.cryptString with true when stored and
 * with false when read. copyAccounts is the exception: it reads AccountManage.db under a new
 * folder and writes each row into netdbname.db there. Each row is either re-encoded with a given
 * key and has its file paths rewritten, or is copied as stored. Writes run in a transaction that
 * is ended and its handle closed on both the normal and the failure path. Most errors are
 * swallowed and reported only through return values such as 0, -1 or null.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountRecord2;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * Holds no state of its own. The only thing shared between methods is the database files reached
 * through AccountDatabaseHelper. Every method except copyAccounts opens AccountManage.db by name,
 * and each method closes its handle before it returns.
 */
public class EmailAccountDb {
    /**
     * Copies every account row in two passes. First all rows are read into memory and the source
     * is closed, then the target is opened for writing and each row is inserted. With reverseCrypt
     * false, each field is decoded with cryptString(false) and re-encoded with cryptWithKey and
     * key. With it true, the stored strings are copied unchanged. The _id read from the source is
     * never written, and nothing is returned, so a failure shows only in the log.
     */
    public static void copyAccounts(Context context, byte[] key, String oldPath, String newPath, boolean reverseCrypt) {
        // Both databases live in the .data folder under newPath. oldPath is used only as text to
        // replace inside file paths, never to open a database.
        String dbPath = newPath + "/.data/";
        try {
            AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", dbPath).rewriteFilePaths(context, newPath, "email_accountstable", key);
            SQLiteDatabase db = AccountDatabaseHelper.getInstanceForKey(context, "AccountManage.db", dbPath).getReadableDatabase();
            Cursor cursor = null;
            try {
                // Any Exception from here on, including a missing column or a failure to open the
                // writable target, is logged, closes what is open and returns. Only a failure to
                // open on the lines above reaches the outer SQLiteCantOpenDatabaseException catch.
                cursor = db.rawQuery("SELECT * FROM email_accountstable", null);
                if (cursor != null) {
                    // With no rows, count is 0, both loops do nothing, and the target is opened
                    // and closed without any insert.
                    int count = cursor.getCount();
                    // The array is sized from getCount so the row count is fixed before the cursor
                    // is closed. The insert loops below walk exactly this count and skip any slot
                    // left null.
                    AccountRecord2[] uninitAccounts = new AccountRecord2[count];
                    int i = 0;
                    if (!reverseCrypt) {
                        // secPath is the last path segment of newPath, e.g. newPath "/a/b/box"
                        // gives "box". When newPath has no separator, lastIndexOf returns -1 and
                        // the whole string is kept.
                        String secPath = newPath.substring(newPath.lastIndexOf(File.separator) + 1);
                        while (cursor.moveToNext()) {
                            int uidIndex = cursor.getColumnIndexOrThrow("_id");
                            int nameIndex = cursor.getColumnIndexOrThrow("email_name");
                            int addrIndex = cursor.getColumnIndexOrThrow("email_address");
                            int passwordIndex = cursor.getColumnIndexOrThrow("email_password");
                            int photoFilePathIndex = cursor.getColumnIndexOrThrow("positive_photo_filepath");
                            int backFilePathIndex = cursor.getColumnIndexOrThrow("back_photo_filepath");
                            int audioFilePathIndex = cursor.getColumnIndexOrThrow("audio_filepath");
                            // Fields are decoded here with cryptString(false) so that the write
                            // loop can encode them again with cryptWithKey and the supplied key.
                            uninitAccounts[i] = new AccountRecord2(cursor.getInt(uidIndex), VaultUtils.cryptString(false, cursor.getString(nameIndex)), VaultUtils.cryptString(false, cursor.getString(addrIndex)), VaultUtils.cryptString(false, cursor.getString(passwordIndex)), VaultUtils.cryptString(false, cursor.getString(photoFilePathIndex)), VaultUtils.cryptString(false, cursor.getString(backFilePathIndex)), VaultUtils.cryptString(false, cursor.getString(audioFilePathIndex)));
                            i++;
                        }
                        // The source cursor and handle are closed before db is reused for the
                        // target. From here on, every close of db, including those after the loop
                        // and in the catch, closes netdbname.db.
                        cursor.close();
                        db.close();
                        db = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", dbPath).getWritableDatabase();
                        i = 0;
                        while (i < count) {
                            AccountRecord2 record = uninitAccounts[i];
                            if (record != null) {
                                ContentValues values = new ContentValues();
                                // Each row is inserted and committed in its own transaction, so
                                // rows written before a later failure stay in the target.
                                db.beginTransaction();
                                // email_name is always written. The other five fields are added
                                // only when non-empty and are otherwise left out of the insert.
                                values.put("email_name", VaultUtils.cryptWithKey(true, record.getName(), key));
                                if (!TextUtils.isEmpty(record.getEmailAddress())) {
                                    values.put("email_address", VaultUtils.cryptWithKey(true, record.getEmailAddress(), key));
                                }
                                if (!TextUtils.isEmpty(record.getEmailPassword())) {
                                    values.put("email_password", VaultUtils.cryptWithKey(true, record.getEmailPassword(), key));
                                }
                                if (!TextUtils.isEmpty(record.getPositivePhotoFilePath())) {
                                    // Every occurrence of oldPath in a stored path is replaced by
                                    // the relative secPath before encoding. For example, oldPath
                                    // "/a/old" with secPath "box" turns "/a/old/p.jpg" into
                                    // "box/p.jpg".
                                    values.put("positive_photo_filepath", VaultUtils.cryptWithKey(true, record.getPositivePhotoFilePath().replace(oldPath, secPath), key));
                                }
                                if (!TextUtils.isEmpty(record.getBackPhotoFilePath())) {
                                    values.put("back_photo_filepath", VaultUtils.cryptWithKey(true, record.getBackPhotoFilePath().replace(oldPath, secPath), key));
                                }
                                if (!TextUtils.isEmpty(record.getAudioFilePath())) {
                                    values.put("audio_filepath", VaultUtils.cryptWithKey(true, record.getAudioFilePath().replace(oldPath, secPath), key));
                                }
                                db.insert("email_accountstable", null, values);
                                db.setTransactionSuccessful();
                                db.endTransaction();
                            }
                            i++;
                        }
                    } else {
                        // This branch applies no decoding, no key and no path rewrite. The stored
                        // strings go into netdbname.db as they are, under the same empty-field
                        // rule as the other branch.
                        while (cursor.moveToNext()) {
                            int uidIndex2 = cursor.getColumnIndexOrThrow("_id");
                            int nameIndex2 = cursor.getColumnIndexOrThrow("email_name");
                            int addrIndex2 = cursor.getColumnIndexOrThrow("email_address");
                            int passwordIndex2 = cursor.getColumnIndexOrThrow("email_password");
                            int photoFilePathIndex2 = cursor.getColumnIndexOrThrow("positive_photo_filepath");
                            int backFilePathIndex2 = cursor.getColumnIndexOrThrow("back_photo_filepath");
                            int audioFilePathIndex2 = cursor.getColumnIndexOrThrow("audio_filepath");
                            uninitAccounts[i] = new AccountRecord2(cursor.getInt(uidIndex2), cursor.getString(nameIndex2), cursor.getString(addrIndex2), cursor.getString(passwordIndex2), cursor.getString(photoFilePathIndex2), cursor.getString(backFilePathIndex2), cursor.getString(audioFilePathIndex2));
                            i++;
                        }
                        cursor.close();
                        db.close();
                        db = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", dbPath).getWritableDatabase();
                        i = 0;
                        while (i < count) {
                            AccountRecord2 record2 = uninitAccounts[i];
                            if (record2 != null) {
                                ContentValues values2 = new ContentValues();
                                db.beginTransaction();
                                values2.put("email_name", record2.getName());
                                if (!TextUtils.isEmpty(record2.getEmailAddress())) {
                                    values2.put("email_address", record2.getEmailAddress());
                                }
                                if (!TextUtils.isEmpty(record2.getEmailPassword())) {
                                    values2.put("email_password", record2.getEmailPassword());
                                }
                                if (!TextUtils.isEmpty(record2.getPositivePhotoFilePath())) {
                                    values2.put("positive_photo_filepath", record2.getPositivePhotoFilePath());
                                }
                                if (!TextUtils.isEmpty(record2.getBackPhotoFilePath())) {
                                    values2.put("back_photo_filepath", record2.getBackPhotoFilePath());
                                }
                                if (!TextUtils.isEmpty(record2.getAudioFilePath())) {
                                    values2.put("audio_filepath", record2.getAudioFilePath());
                                }
                                db.insert("email_accountstable", null, values2);
                                db.setTransactionSuccessful();
                                db.endTransaction();
                            }
                            i++;
                        }
                    }
                    if (db != null) {
                        db.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
                return;
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
                throw th;
            }
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes one account row by its numeric id, then deletes the audio, positive photo and back
     * photo files named in that row. Returns the number of rows deleted, or 0 if none matched or
     * the delete threw. Returns -1 for a negative id or a database that cannot be opened.
     */
    public static int deleteAccount(Context context, String accountId) {
        int recordsAffected = 0;
        // accountId must be a decimal integer string. A value such as "abc" throws
        // NumberFormatException here, outside any catch, so it reaches the caller. The string
        // itself, not the parsed int, is what gets bound to the query and the delete.
        int id = Integer.parseInt(accountId);
        if (id >= 0) {
            String[] accIdstr = {accountId};
            SQLiteDatabase db;
            try {
                db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
            } catch (SQLiteCantOpenDatabaseException ex) {
                ex.printStackTrace();
                return -1;
            }
            Cursor cursor = null;
            AccountRecord2 account = null;
            try {
                // The row is read before it is deleted because its file paths are needed after it
                // is gone. Those paths are decoded with cryptString(false) before use.
                cursor = db.rawQuery("SELECT * FROM email_accountstable WHERE _ID=?", accIdstr);
                if (cursor != null) {
                    // The result of moveToFirst is not checked. For an id with no row, the getInt
                    // below throws, the Exception handler closes the cursor, and account stays
                    // null.
                    cursor.moveToFirst();
                    int uidIndex = cursor.getColumnIndexOrThrow("_id");
                    int nameIndex = cursor.getColumnIndexOrThrow("email_name");
                    int emailAddrIndex = cursor.getColumnIndexOrThrow("email_address");
                    int passwordIndex = cursor.getColumnIndexOrThrow("email_password");
                    int positiveFilePathIndex = cursor.getColumnIndexOrThrow("positive_photo_filepath");
                    int backFilePathIndex = cursor.getColumnIndexOrThrow("back_photo_filepath");
                    int audioFilePathIndex = cursor.getColumnIndexOrThrow("audio_filepath");
                    account = new AccountRecord2(cursor.getInt(uidIndex), VaultUtils.cryptString(false, cursor.getString(nameIndex)), VaultUtils.cryptString(false, cursor.getString(emailAddrIndex)), VaultUtils.cryptString(false, cursor.getString(passwordIndex)), VaultUtils.cryptString(false, cursor.getString(positiveFilePathIndex)), VaultUtils.cryptString(false, cursor.getString(backFilePathIndex)), VaultUtils.cryptString(false, cursor.getString(audioFilePathIndex)));
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
            try {
                db.beginTransaction();
                recordsAffected = db.delete("email_accountstable", "_id=?", accIdstr);
                db.setTransactionSuccessful();
            } catch (Exception e2) {
                // the transaction is ended and the database closed below
            } catch (Throwable th2) {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
                throw th2;
            }
            // endTransaction commits only if setTransactionSuccessful was reached. If the delete
            // threw, the row is rolled back, 0 is returned and the files below are kept.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
            // no record could be read for this id, so there are no files to delete
            if (account != null && recordsAffected > 0) {
                // Files are deleted once the row is, with the paths read from it above.
                if (!TextUtils.isEmpty(account.getAudioFilePath())) {
                    // Each of the three paths is handed to MediaFileManager only when non-empty.
                    // An account saved without audio, for instance, skips that call rather than
                    // passing an empty path.
                    MediaFileManager.deleteFileByPath(account.getAudioFilePath());
                }
                if (!TextUtils.isEmpty(account.getPositivePhotoFilePath())) {
                    MediaFileManager.deleteFileByPath(account.getPositivePhotoFilePath());
                }
                if (!TextUtils.isEmpty(account.getBackPhotoFilePath())) {
                    MediaFileManager.deleteFileByPath(account.getBackPhotoFilePath());
                }
            }
            return recordsAffected;
        }
        return -1;
    }

    /**
     * Lists every account with only its id and decoded name set; the other fields keep whatever
     * the no-argument constructor gives. Returns null when the database cannot be opened, the
     * query fails or the table has no rows. Callers must therefore check for null rather than for
     * an empty array.
     */
    public static AccountRecord2[] getAllAccounts(Context context) {
        AccountRecord2[] accounts = null;
        SQLiteDatabase db = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
            Cursor cursor = null;
            try {
                StringBuilder sb = new StringBuilder();
                // Only _id and email_name are selected, which is enough for the two fields set
                // below.
                sb.append("SELECT _id,email_name FROM email_accountstable");
                cursor = db.rawQuery(sb.toString(), null);
            } catch (Exception e) {
                // a failed query is treated like an empty result
            }
            if (cursor != null) {
                int i = 0;
                while (true) {
                    try {
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        if (accounts == null) {
                            // The array is created on the first row and sized by getCount, e.g. 3
                            // rows give an array of length 3 filled at indexes 0, 1 and 2. With no
                            // rows the loop breaks at once and accounts stays null.
                            accounts = new AccountRecord2[cursor.getCount()];
                        }
                        int uidIndex = cursor.getColumnIndexOrThrow("_id");
                        int nameIndex = cursor.getColumnIndexOrThrow("email_name");
                        int uid = cursor.getInt(uidIndex);
                        String accName = VaultUtils.cryptString(false, cursor.getString(nameIndex));
                        AccountRecord2 account = new AccountRecord2();
                        account.setId(uid);
                        account.setEmailName(accName);
                        accounts[i] = account;
                        i++;
                    } catch (Exception e) {
                        // return the accounts read so far
                        cursor.close();
                        if (db != null) {
                            db.close();
                        }
                        // The array already has its full length at this point, so entries after a
                        // failing row are null. If the very first moveToNext throws, null is
                        // returned.
                        return accounts;
                    } catch (Throwable th) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (db != null) {
                            db.close();
                        }
                        throw th;
                    }
                }
                cursor.close();
                db.close();
                return accounts;
            }
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            // Reached only when the query threw and left cursor null.
            return null;
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads one account by id with every field decoded by cryptString(false). Returns null when
     * the database cannot be opened or no row has that id. moveToFirst is not checked, so getInt
     * on an empty cursor throws, the Exception handler closes the cursor, and account stays null.
     */
    public static AccountRecord2 getAccount(Context context, long uid) {
        AccountRecord2 account = null;
        SQLiteDatabase db = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
            Cursor cursor = null;
            try {
                String[] accIdstr = {String.valueOf(uid)};
                cursor = db.rawQuery("SELECT * FROM email_accountstable WHERE _ID=?", accIdstr);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int uidIndex = cursor.getColumnIndexOrThrow("_id");
                    int nameIndex = cursor.getColumnIndexOrThrow("email_name");
                    int emailAddrIndex = cursor.getColumnIndexOrThrow("email_address");
                    int passwordIndex = cursor.getColumnIndexOrThrow("email_password");
                    int positiveFilePathIndex = cursor.getColumnIndexOrThrow("positive_photo_filepath");
                    int backFilePathIndex = cursor.getColumnIndexOrThrow("back_photo_filepath");
                    int audioFilePathIndex = cursor.getColumnIndexOrThrow("audio_filepath");
                    String emailName = VaultUtils.cryptString(false, cursor.getString(nameIndex));
                    String emailAddress = VaultUtils.cryptString(false, cursor.getString(emailAddrIndex));
                    String emailPassword = VaultUtils.cryptString(false, cursor.getString(passwordIndex));
                    account = new AccountRecord2(cursor.getInt(uidIndex), emailName, emailAddress, emailPassword, VaultUtils.cryptString(false, cursor.getString(positiveFilePathIndex)), VaultUtils.cryptString(false, cursor.getString(backFilePathIndex)), VaultUtils.cryptString(false, cursor.getString(audioFilePathIndex)));
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
                throw th;
            }
            if (db != null) {
                db.close();
            }
            return account;
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Adds one account and returns the new row id. Returns -1 when the database cannot be opened,
     * and also -1 when SQLiteDatabase.insert fails, since it reports errors by return value.
     * Returns 0 when any step inside the try throws.
     */
    public static long insertAccount(Context context, String emailName, String email, String emailPass, String photoFileName, String backFileName, String audioFileName) {
        long row = 0;
        SQLiteDatabase db = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
            ContentValues values = new ContentValues();
            try {
                db.beginTransaction();
                // email_name is written even when empty. The five other columns are left out of
                // the insert when their value is empty.
                values.put("email_name", VaultUtils.cryptString(true, emailName));
                if (!TextUtils.isEmpty(email)) {
                    values.put("email_address", VaultUtils.cryptString(true, email));
                }
                if (!TextUtils.isEmpty(emailPass)) {
                    values.put("email_password", VaultUtils.cryptString(true, emailPass));
                }
                if (!TextUtils.isEmpty(photoFileName)) {
                    values.put("positive_photo_filepath", VaultUtils.cryptString(true, photoFileName));
                }
                if (!TextUtils.isEmpty(backFileName)) {
                    values.put("back_photo_filepath", VaultUtils.cryptString(true, backFileName));
                }
                if (!TextUtils.isEmpty(audioFileName)) {
                    values.put("audio_filepath", VaultUtils.cryptString(true, audioFileName));
                }
                row = db.insert("email_accountstable", null, values);
                db.setTransactionSuccessful();
            } catch (SQLiteConstraintException e) {
                // the transaction is ended and the database closed below
            } catch (Exception e2) {
                // the transaction is ended and the database closed below
            } catch (Throwable th) {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
                throw th;
            }
            // After a swallowed exception, row is still 0 and nothing is committed, because
            // setTransactionSuccessful was not reached.
            if (db != null) {
                db.endTransaction();
                db.close();
                return row;
            }
            return row;
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return -1L;
        }
    }

    /**
     * Replaces the stored audio path of one account. Returns the number of rows changed, or 0 when
     * no row matches or the update throws. Returns -1 for a negative id or a database that cannot
     * be opened. A non-numeric accountId throws NumberFormatException to the caller.
     */
    public static int updateAudioPath(Context context, String accountId, String audioPath) {
        int id = Integer.parseInt(accountId);
        int recordsAffected = 0;
        if (id < 0) {
            return -1;
        }
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            String[] accIdstr = {accountId};
            // The value is always written, even when empty, unlike in updateAccount. An empty
            // audioPath therefore replaces the stored path with cryptString(true, audioPath)
            // instead of keeping it.
            values.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
            db.beginTransaction();
            recordsAffected = db.update("email_accountstable", values, "_id=?", accIdstr);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // the transaction is ended and the database closed below
        } catch (Throwable th) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
            throw th;
        }
        if (db != null) {
            db.endTransaction();
            db.close();
        }
        return recordsAffected;
    }

    /**
     * Updates one account by id. Returns the number of rows changed, or 0 when none matched or the
     * update threw. Returns -1 for a negative id or a database that cannot be opened. A
     * non-numeric accountId throws NumberFormatException to the caller.
     */
    public static int updateAccount(Context context, String accountId, String emailName, String email, String emailPass, String photoFileName, String backPhotoFileName, String audioFilePath) {
        int id = Integer.parseInt(accountId);
        int recordsAffected = 0;
        if (id >= 0) {
            SQLiteDatabase db;
            try {
                db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
            } catch (SQLiteCantOpenDatabaseException ex) {
                ex.printStackTrace();
                return -1;
            }
            try {
                ContentValues values = new ContentValues();
                String[] accIdstr = {accountId};
                // email_name is always replaced, even when emailName is empty.
                values.put("email_name", VaultUtils.cryptString(true, emailName));
                // An empty optional value is left out of the update, so that column keeps its
                // stored value. Passing "" for emailPass, for example, keeps the old password
                // rather than clearing it.
                if (!TextUtils.isEmpty(email)) {
                    values.put("email_address", VaultUtils.cryptString(true, email));
                }
                if (!TextUtils.isEmpty(emailPass)) {
                    values.put("email_password", VaultUtils.cryptString(true, emailPass));
                }
                if (!TextUtils.isEmpty(photoFileName)) {
                    values.put("positive_photo_filepath", VaultUtils.cryptString(true, photoFileName));
                }
                if (!TextUtils.isEmpty(backPhotoFileName)) {
                    values.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoFileName));
                }
                if (!TextUtils.isEmpty(audioFilePath)) {
                    values.put("audio_filepath", VaultUtils.cryptString(true, audioFilePath));
                }
                // All values are encoded before the transaction begins, so the transaction covers
                // only the update call itself.
                db.beginTransaction();
                recordsAffected = db.update("email_accountstable", values, "_id=?", accIdstr);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // the transaction is ended and the database closed below
            } catch (Throwable th) {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
                throw th;
            }
            if (db != null) {
                db.endTransaction();
                db.close();
                return recordsAffected;
            }
            return recordsAffected;
        }
        return -1;
    }

    /**
     * Sets both photo paths of one account in a single update. Returns the number of rows changed,
     * with the same 0 and -1 results as updateAudioPath.
     */
    public static int updatePhotoPaths(Context context, String accountId, String photoPath, String backPhotoPath) {
        int id = Integer.parseInt(accountId);
        int recordsAffected = 0;
        if (id < 0) {
            return -1;
        }
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            String[] accIdstr = {accountId};
            // Both columns are written even when a value is empty. Passing "" for one path
            // replaces it rather than keeping the old one.
            values.put("positive_photo_filepath", VaultUtils.cryptString(true, photoPath));
            values.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoPath));
            db.beginTransaction();
            recordsAffected = db.update("email_accountstable", values, "_id=?", accIdstr);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // the transaction is ended and the database closed below
        } catch (Throwable th) {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
            throw th;
        }
        if (db != null) {
            db.endTransaction();
            db.close();
        }
        return recordsAffected;
    }
}
