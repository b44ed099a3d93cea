/*
 * Stores passport records in a SQLite table of the AccountManage database, opened through
 * AccountDatabaseHelper. The create, read, update and delete methods run each text value through
 * VaultUtils.cryptString, with true before writing and with false after reading. Each method opens
 * its own database handle and closes it in a finally block, so calls need no set order. Deleting a
 * row also deletes the media files whose paths the row held. migrateAccounts copies every row of
 * AccountManage.db in a given folder into netdbname.db in that folder, either as stored or
 * decoded, with paths rebased and re-encoded under a caller-supplied key.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.PassportInfo;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * Static methods only; the class holds no instance state, and every method reaches the database
 * through AccountDatabaseHelper.
 */
public class PassportDao {
    /**
     * Table shared by both databases: the migration reads it from the source and inserts into the
     * same table name in the target.
     */
    private static final String TABLE_NAME = "passportaccountstable";
    /**
     * Database used by every method except migrateAccounts, which also reads it as the migration
     * source.
     */
    private static final String DATABASE_NAME = "AccountManage.db";
    /**
     * Target database that migrateAccounts writes into.
     */
    private static final String NET_DATABASE_NAME = "netdbname.db";
    /**
     * Row key used in every WHERE clause here; no insert sets it, so ids are always assigned by
     * the database.
     */
    private static final String NOTES_ID = "_id";
    /**
     * Column names as stored: BANK_NAME holds the passport name, BANK_ACCOUNT the number,
     * BANK_PASSWORD the term of validity, BANK_NOTE the front photo path, BANK_CARD_TYPE the back
     * photo path.
     */
    private static final String BANK_NAME = "passportname";
    private static final String BANK_ACCOUNT = "passportnumber";
    private static final String BANK_PASSWORD = "term_of_validity";
    private static final String BANK_NOTE = "positive_photo_filepath";
    private static final String BANK_CARD_TYPE = "back_photo_filepath";
    private static final String AUDIO_PATH = "audio_filepath";

    public static PassportInfo[] getAllPassports(Context context)
    {
        Cursor mCursor = null;
        SQLiteDatabase db = null;
        PassportInfo passportInfo = null;
        PassportInfo[] result = null;

        try {
            db = AccountDatabaseHelper.getInstance(context, DATABASE_NAME)
                    .getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            String sql = new StringBuilder("SELECT ").append(NOTES_ID)
                    .append(",").append(BANK_NAME).append(" FROM ")
                    .append(TABLE_NAME).toString();
            mCursor = db.rawQuery(sql, null);
            if (mCursor == null) {
                return null;
            }

            int rows = 0;
            while (mCursor.moveToNext()) {
                // The array is created on the first row, sized by getCount, so an empty table
                // yields null and not a zero-length array; with 3 rows it has length 3 and rows
                // runs 0, 1, 2.
                if (result == null) {
                    result = new PassportInfo[mCursor.getCount()];
                }
                int id = mCursor.getInt(mCursor.getColumnIndexOrThrow(NOTES_ID));
                String passportname = VaultUtils.cryptString(false,
                        mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_NAME)));
                passportInfo = new PassportInfo();
                passportInfo.setId(id);
                passportInfo.setPassportName(passportname);
                result[rows] = passportInfo;
                rows++;
            }
            // The return inside try still runs the finally block, so the cursor and database are
            // closed before the caller gets the array.
            return result;
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Loads one full record by id, decoding all six text columns into a PassportInfo. Returns null
     * if the database can't be opened or if any exception is thrown while reading, since the catch
     * discards it and passportInfo keeps its null value.
     */
    public static PassportInfo getPassport(Context context,long id)
    {
        Cursor mCursor = null;
        SQLiteDatabase db = null;
        PassportInfo passportInfo = null;

        try {
            db = AccountDatabaseHelper.getInstance(context, DATABASE_NAME)
                    .getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            String idStr = String.valueOf(id);
            // The id is bound as a parameter, not concatenated into the SQL.
            String[] selectionArgs = { idStr };
            // SQLite column names are case-insensitive, so _ID here matches the _id column named
            // by NOTES_ID.
            String sql = new StringBuilder("SELECT * FROM ")
                    .append(TABLE_NAME).append(" WHERE _ID=?").toString();
            mCursor = db.rawQuery(sql, selectionArgs);
            if (mCursor != null) {
                mCursor.moveToFirst();
                int passportid = mCursor.getInt(mCursor
                        .getColumnIndexOrThrow(NOTES_ID));
                String passportname = VaultUtils.cryptString(false,
                        mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_NAME)));
                String passportnumber = VaultUtils.cryptString(false,
                        mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_ACCOUNT)));
                String term_of_validity = VaultUtils.cryptString(false,
                        mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_PASSWORD)));
                String photopath = VaultUtils.cryptString(
                        false,
                        mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_NOTE)));
                String backphotopath = VaultUtils.cryptString(
                        false,
                        mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_CARD_TYPE)));
                String audiopath = VaultUtils.cryptString(false,
                        mCursor.getString(mCursor
                                .getColumnIndexOrThrow(AUDIO_PATH)));
                passportInfo = new PassportInfo(passportid, passportname,
                        passportnumber, term_of_validity, photopath,
                        backphotopath, audiopath);
            }
        } catch (Exception exception) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return passportInfo;
    }

    /**
     * Removes one row and then its attached files. A negative id returns -1 before any database
     * access; parseInt sits outside every try, so a non-numeric id throws NumberFormatException to
     * the caller. Returns the number of rows deleted, 0 when the row was not found or could not be
     * read, or -1 when the database can't be opened.
     */
    public static int deletePassport(Context context,String id)
    {

        int count = 0;
        if (Integer.parseInt(id) < 0) {
            return -1;
        }

        SQLiteDatabase db = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, DATABASE_NAME)
                    .getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return -1;
        }

        Cursor c = null;
        PassportInfo info = null;
        // The row is read before the delete because its three media paths are needed afterwards
        // and are gone once the row is removed.
        try {
            String sql = new StringBuilder("SELECT * FROM ")
                    .append(TABLE_NAME).append(" WHERE _ID=?").toString();
            c = db.rawQuery(sql, new String[] { id });
            if (c != null) {
                c.moveToFirst();
                int infoId = c.getInt(c.getColumnIndexOrThrow(NOTES_ID));
                String infoName = VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow(BANK_NAME)));
                String infoAccount = VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow(BANK_ACCOUNT)));
                String infoPassword = VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow(BANK_PASSWORD)));
                String infoNote = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow(BANK_NOTE)));
                String infoCardType = VaultUtils.cryptString(false, c.getString(c.getColumnIndexOrThrow(BANK_CARD_TYPE)));
                String audiopath = VaultUtils.cryptString(false,
                        c.getString(c.getColumnIndexOrThrow(AUDIO_PATH)));
                info = new PassportInfo(infoId, infoName, infoAccount,infoPassword,infoNote,infoCardType,audiopath);
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        // A null info means no record was built, because the cursor was null or reading threw; the
        // handle is closed and 0 returned without deleting anything.
        if (info == null) {
            db.close();
            return count;
        }

        // If delete throws, setTransactionSuccessful is skipped, so endTransaction in finally
        // rolls back and count stays 0.
        try {
            db.beginTransaction();
            String whereClause = new StringBuilder(NOTES_ID).append("=?")
                    .toString();
            // delete returns the number of rows matched by _id, and that number gates the file
            // deletions below.
            count = db.delete(TABLE_NAME, whereClause, new String[] { id });
            db.setTransactionSuccessful();
        } catch (Exception ex) {

        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        // Remove the attached media files once the row is deleted
        if (count > 0 && !TextUtils.isEmpty(info.getAudioPath())) {
            MediaFileManager.deleteFileByPath(info.getAudioPath());
        }

        // Each path is checked on its own, so an empty photo path is skipped while the others are
        // still deleted.
        if (count > 0 && !TextUtils.isEmpty(info.getPhotoPath())) {
            MediaFileManager.deleteFileByPath(info.getPhotoPath());
        }

        if (count > 0 && !TextUtils.isEmpty(info.getBackPhotoPath())) {
            MediaFileManager.deleteFileByPath(info.getBackPhotoPath());
        }

        // When count is 0 no file is touched, so a failed delete leaves the record and its media
        // in place.
        return count;
    }

    /**
     * Adds a record and returns the new row id from insert, -1 if the database can't be opened, or
     * 0 if an exception escapes the insert. The name is always stored; each other field is stored
     * only when non-empty, so an empty field is left to the column default.
     */
    public static long insertPassport(Context context,String passportname,String passportnumber,String term_of_validity,String photopath,String backphotopath,String audiopath)
    {
        long count = 0;
        SQLiteDatabase db = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, DATABASE_NAME)
                    .getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return -1;
        }
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();
            // The name is encoded and put even when it is null or empty; only the fields below are
            // skipped when empty.
            values.put(BANK_NAME, VaultUtils.cryptString(true, passportname));
            if (!TextUtils.isEmpty(passportnumber)) {
                values.put(BANK_ACCOUNT, VaultUtils.cryptString(true, passportnumber));
            }
            if (!TextUtils.isEmpty(term_of_validity)) {
                values.put(BANK_PASSWORD,
                        VaultUtils.cryptString(true, term_of_validity));
            }
            if (!TextUtils.isEmpty(photopath)) {
                values.put(BANK_NOTE,
                        VaultUtils.cryptString(true, photopath));
            }
            if (!TextUtils.isEmpty(backphotopath)) {
                values.put(BANK_CARD_TYPE,
                        VaultUtils.cryptString(true, backphotopath));
            }
            if (!TextUtils.isEmpty(audiopath)) {
                values.put(AUDIO_PATH,
                        VaultUtils.cryptString(true, audiopath));
            }
            // setTransactionSuccessful is reached only if insert returns normally; endTransaction
            // in finally then commits, and otherwise rolls back.
            count = db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException constraintException) {

        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return count;
    }

    /**
     * Rewrites a row's fields and returns the count of rows changed, 0 when none matched or an
     * exception was thrown, or -1 for a negative id or a database that can't be opened. Empty
     * optional fields are left out of the values, so this method keeps their stored values and
     * can't clear them; for example, passing an empty audiopath leaves the old audio path in
     * place.
     */
    public static int updatePassport(Context context,String id,String passportname,String passportnumber,String term_of_validity,String photopath,String backphotopath,String audiopath)
    {

        int count = 0;
        if (Integer.parseInt(id) < 0) {
            return -1;
        }

        SQLiteDatabase db = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, DATABASE_NAME)
                    .getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return -1;
        }

        ContentValues values = new ContentValues();
        try {
            String whereClause = new StringBuilder(NOTES_ID).append("=?")
                    .toString();
            String[] whereArgs = { id };
            // As in insertPassport, the name is always written and the other fields only when
            // non-empty.
            values.put(BANK_NAME, VaultUtils.cryptString(true, passportname));
            if (!TextUtils.isEmpty(passportnumber)) {
                values.put(BANK_ACCOUNT, VaultUtils.cryptString(true, passportnumber));
            }
            if (!TextUtils.isEmpty(term_of_validity)) {
                values.put(BANK_PASSWORD,
                        VaultUtils.cryptString(true, term_of_validity));
            }
            if (!TextUtils.isEmpty(photopath)) {
                values.put(BANK_NOTE,
                        VaultUtils.cryptString(true, photopath));
            }
            if (!TextUtils.isEmpty(backphotopath)) {
                values.put(BANK_CARD_TYPE,
                        VaultUtils.cryptString(true, backphotopath));
            }
            if (!TextUtils.isEmpty(audiopath)) {
                values.put(AUDIO_PATH,
                        VaultUtils.cryptString(true, audiopath));
            }
            // The transaction starts only after all values are encoded, so it wraps just the
            // update call.
            db.beginTransaction();
            count = db.update(TABLE_NAME, values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return count;
    }

    /**
     * Replaces only the audio path column of one row; the path is encoded and written even when
     * empty, unlike in updatePassport. Returns the rows changed, or -1 for a negative id or a
     * database that can't be opened.
     */
    public static int updateAudioPath(Context context,String rowId, String path) {
        int count = 0;
        if (Integer.parseInt(rowId) < 0) {
            return -1;
        }

        SQLiteDatabase db = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, DATABASE_NAME)
                    .getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return -1;
        }

        try {

            ContentValues values = new ContentValues();
            String whereClause = new StringBuilder(NOTES_ID).append("=?")
                    .toString();
            String[] whereArgs = { rowId };
            values.put(AUDIO_PATH, VaultUtils.cryptString(true, path));
            db.beginTransaction();
            count = db.update(TABLE_NAME, values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception ex) {

        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return count;
    }

    /**
     * Writes both photo path columns of one row together, encoding each even when empty, so a
     * caller that means to change one must pass the current value of the other. Returns the rows
     * changed, or -1 as in updateAudioPath.
     */
    public static int updatePhotoPaths(Context context,String rowId,
                                      String photopath, String backpath) {
        int count = 0;
        if (Integer.parseInt(rowId) < 0) {
            return -1;
        }

        SQLiteDatabase db = null;
        try {
            db = AccountDatabaseHelper.getInstance(context, DATABASE_NAME)
                    .getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return -1;
        }
        try {

            ContentValues values = new ContentValues();
            String whereClause = new StringBuilder(NOTES_ID).append("=?")
                    .toString();
            String[] whereArgs = { rowId };
            values.put(BANK_NOTE, VaultUtils.cryptString(true, photopath));
            values.put(BANK_CARD_TYPE, VaultUtils.cryptString(true, backpath));
            db.beginTransaction();
            count = db.update(TABLE_NAME, values, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } catch (Exception ex) {

        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return count;
    }

    /**
     * Copies every row of AccountManage.db into netdbname.db, both in the .data folder under
     * dbFileDir. First rewriteFilePaths is called on the target helper, and the migration stops if
     * that database can't be opened. All source rows are then read into memory, the source is
     * closed, and each row is inserted into the target in its own transaction. isOldAccount picks
     * a raw copy or a decode, rebase and re-encode pass.
     */
    public static void migrateAccounts(Context context, byte[] key,
                                       String oldphotoPath, String dbFileDir, boolean isOldAccount) {
        // For example, dbFileDir "/sdcard/vault/acc1" gives the folder
        // "/sdcard/vault/acc1/.data/", used for both databases.
        String path = dbFileDir + "/.data/";
        AccountDatabaseHelper accountDatabaseHelper;
        try {
            accountDatabaseHelper = AccountDatabaseHelper.getInstanceForKey(
                    context, NET_DATABASE_NAME, path);
            accountDatabaseHelper.rewriteFilePaths(context, dbFileDir,
                    TABLE_NAME, key);
        } catch (SQLiteCantOpenDatabaseException cen) {
            cen.printStackTrace();
            return;
        }

        Cursor mCursor = null;
        SQLiteDatabase db = null;

        try {
            // The source is opened through getInstanceForKey at the same folder, not through
            // getInstance as the other methods do.
            db = AccountDatabaseHelper.getInstanceForKey(context, DATABASE_NAME, path)
                    .getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException ex) {
            ex.printStackTrace();
            return;
        }

        try {
            PassportInfo[] bankInfos;
            bankInfos = null;
            int rowCount = 0;
            String sql = new String("SELECT * FROM " + TABLE_NAME);
            mCursor = db.rawQuery(sql, null);
            if (mCursor != null) {
                // The array is sized to the source row count up front, and rowCount fills it in
                // cursor order.
                bankInfos = new PassportInfo[mCursor.getCount()];
                if (isOldAccount) {
                    // Rows are copied into the target database unchanged
                    while (mCursor.moveToNext()) {
                        int notesId = mCursor.getInt(mCursor
                                .getColumnIndexOrThrow(NOTES_ID));
                        String notesName = mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_NAME));
                        String notesAccount = mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_ACCOUNT));
                        String notesPassword = mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_PASSWORD));
                        String note = mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_NOTE));
                        String cartype = mCursor.getString(mCursor
                                .getColumnIndexOrThrow(BANK_CARD_TYPE));
                        String audiopath = mCursor.getString(mCursor
                                .getColumnIndexOrThrow(AUDIO_PATH));
                        bankInfos[rowCount] = new PassportInfo(notesId, notesName,
                                notesAccount, notesPassword, note, cartype,
                                audiopath);
                        rowCount++;
                    }
                    // The source cursor and handle are closed before the target is opened; db is
                    // reused, so the finally block closes the target.
                    mCursor.close();
                    db.close();
                    db = AccountDatabaseHelper.getInstanceForKey(context, NET_DATABASE_NAME, path)
                            .getWritableDatabase();
                    // Each row commits in its own transaction, so a failure part way through
                    // leaves the earlier rows already inserted in the target.
                    for (int i = 0; i < bankInfos.length; i++) {
                        PassportInfo info = bankInfos[i];
                        if (info == null) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        db.beginTransaction();
                        // NOTES_ID is never put, so the target gives each copied row a new id; the
                        // name is always put and the other columns only when non-empty.
                        values.put(BANK_NAME, info.getName());
                        if (!TextUtils.isEmpty(info.getPassportNumber())) {
                            values.put(BANK_ACCOUNT, info.getPassportNumber());
                        }
                        if (!TextUtils.isEmpty(info.getTermOfValidity())) {
                            values.put(BANK_PASSWORD, info.getTermOfValidity());
                        }
                        if (!TextUtils.isEmpty(info.getPhotoPath())) {
                            values.put(BANK_NOTE, info.getPhotoPath());
                        }
                        if (!TextUtils.isEmpty(info.getBackPhotoPath())) {
                            values.put(BANK_CARD_TYPE, info.getBackPhotoPath());
                        }
                        if (!TextUtils.isEmpty(info.getAudioPath())) {
                            values.put(AUDIO_PATH, info.getAudioPath());
                        }
                        db.insert(TABLE_NAME, null, values);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                } else {
                    // Rows are decrypted, their file paths rebased and re-encrypted with the given key
                    dbFileDir = dbFileDir.substring(dbFileDir
                            .lastIndexOf(File.separator) + 1);
                    while (mCursor.moveToNext()) {
                        int notesId = mCursor.getInt(mCursor
                                .getColumnIndexOrThrow(NOTES_ID));
                        // Values are decoded with cryptString here so they can be re-encoded below
                        // under the caller's key.
                        String notesName = VaultUtils.cryptString(false,
                                mCursor.getString(mCursor
                                        .getColumnIndexOrThrow(BANK_NAME)));
                        String notesAccount = VaultUtils.cryptString(false,
                                mCursor.getString(mCursor
                                        .getColumnIndexOrThrow(BANK_ACCOUNT)));
                        String notesPassword = VaultUtils.cryptString(false,
                                mCursor.getString(mCursor
                                        .getColumnIndexOrThrow(BANK_PASSWORD)));
                        String note = VaultUtils.cryptString(false,
                                mCursor.getString(mCursor
                                        .getColumnIndexOrThrow(BANK_NOTE)));
                        String cartype = VaultUtils.cryptString(false,
                                mCursor.getString(mCursor
                                        .getColumnIndexOrThrow(BANK_CARD_TYPE)));
                        String audiopath = VaultUtils.cryptString(false,
                                mCursor.getString(mCursor
                                        .getColumnIndexOrThrow(AUDIO_PATH)));
                        bankInfos[rowCount] = new PassportInfo(notesId, notesName,
                                notesAccount, notesPassword, note, cartype,
                                audiopath);
                        rowCount++;
                    }
                    mCursor.close();
                    db.close();
                    db = AccountDatabaseHelper.getInstanceForKey(context, NET_DATABASE_NAME, path)
                            .getWritableDatabase();
                    for (int i = 0; i < bankInfos.length; i++) {
                        PassportInfo info = bankInfos[i];
                        if (info == null) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        db.beginTransaction();
                        values.put(BANK_NAME,
                                VaultUtils.cryptWithKey(true, info.getName(), key));
                        if (!TextUtils.isEmpty(info.getPassportNumber())) {
                            values.put(
                                    BANK_ACCOUNT,
                                    VaultUtils.cryptWithKey(true, info.getPassportNumber(), key));
                        }
                        if (!TextUtils.isEmpty(info.getTermOfValidity())) {
                            values.put(
                                    BANK_PASSWORD,
                                    VaultUtils.cryptWithKey(true, info.getTermOfValidity(), key));
                        }
                        if (!TextUtils.isEmpty(info.getPhotoPath())) {
                            // String.replace substitutes every literal occurrence of oldphotoPath
                            // with the folder name: oldphotoPath "old" turns "/x/old/p.jpg" into
                            // "/x/acc1/p.jpg"; a path without it is kept as is.
                            values.put(BANK_NOTE, VaultUtils.cryptWithKey(
                                    true,
                                    info.getPhotoPath().replace(oldphotoPath, dbFileDir),
                                    key));
                        }
                        if (!TextUtils.isEmpty(info.getBackPhotoPath())) {
                            values.put(BANK_CARD_TYPE, VaultUtils.cryptWithKey(
                                    true,
                                    info.getBackPhotoPath().replace(oldphotoPath, dbFileDir),
                                    key));
                        }
                        if (!TextUtils.isEmpty(info.getAudioPath())) {
                            values.put(AUDIO_PATH, VaultUtils.cryptWithKey(
                                    true,
                                    info.getAudioPath().replace(oldphotoPath, dbFileDir),
                                    key));
                        }
                        db.insert(TABLE_NAME, null, values);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
            }
        } catch (Exception ex) {
            // An open transaction is ended without success, which rolls back only the row being
            // inserted; rows already committed stay in the target.
            ex.printStackTrace();
            if (db != null && db.isOpen() && db.inTransaction()) {
                db.endTransaction();
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            // db is the source handle if the failure came before the switch, or the target handle
            // after it, so whichever is open gets closed.
            if (db != null) {
                db.close();
            }
        }
    }
}
