/*
 * Keeps cryptocurrency account records in the digital_currency_accountstable table of
 * AccountManage.db, encrypting each account field with VaultUtils.cryptString on write and
 * decrypting it on read. Insert and the three update methods build a ContentValues of encrypted
 * columns and write it inside a transaction. deleteAccount reads the row first so it can remove
 * the media files named by its paths once the row is gone. getAllAccounts gives a light list of
 * ids and names, and getAccount gives a full decrypted record. restoreAccounts copies every row
 * into netdbname.db under a data directory, either as stored or re-encrypted with a key the caller
 * supplies.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountEntity;
import app.util.VaultUtils;
import app.common.util.MediaFileManager;

import java.io.File;

/**
 * The class holds no fields. Each method gets its own database from AccountDatabaseHelper and, on
 * its normal path, closes it before returning, so callers never handle a connection.
 */
public class AccountDao2 {
    /**
     * Returns the new row id. It returns -1 when the database cannot be opened or when insert
     * reports a failure, and 0 when an exception interrupts the write. digital_currency_name is
     * always written. Each other field is written only when non-empty, so a call that passes only
     * a name and a login name puts exactly two columns into the ContentValues, and the rest are
     * left out of the insert.
     */
    public static long insertAccount(Context context, String digitalCurrencyName, String storageLocation, String currencyLoginName, String currencyLoginPassword, String currencyAccountAddress, String privateKeys, String currencyTradePassword, String keyDerivation, String currencyBackup, String positivePhotoFilepath, String backPhotoFilepath, String audioFilepath) {
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        // Starting at 0 means an exception thrown before insert, for example from encryption,
        // makes the method return 0 rather than a row id.
        long rowId = 0;
        ContentValues contentValues = new ContentValues();
        try {
            // Encryption runs inside the transaction, so an exception from cryptString lands in
            // the catch clauses below with the transaction still open and unmarked.
            writableDatabase.beginTransaction();
            // The name has no emptiness check, unlike every other field, so cryptString receives
            // it even when it is empty.
            contentValues.put("digital_currency_name", VaultUtils.cryptString(true, digitalCurrencyName));
            if (!TextUtils.isEmpty(storageLocation)) {
                contentValues.put("storage_location", VaultUtils.cryptString(true, storageLocation));
            }
            if (!TextUtils.isEmpty(currencyLoginName)) {
                contentValues.put("currency_login_name", VaultUtils.cryptString(true, currencyLoginName));
            }
            if (!TextUtils.isEmpty(currencyLoginPassword)) {
                contentValues.put("currency_login_password", VaultUtils.cryptString(true, currencyLoginPassword));
            }
            if (!TextUtils.isEmpty(currencyAccountAddress)) {
                contentValues.put("currency_account_address", VaultUtils.cryptString(true, currencyAccountAddress));
            }
            if (!TextUtils.isEmpty(privateKeys)) {
                contentValues.put("private_keys", VaultUtils.cryptString(true, privateKeys));
            }
            if (!TextUtils.isEmpty(currencyTradePassword)) {
                contentValues.put("currency_trade_password", VaultUtils.cryptString(true, currencyTradePassword));
            }
            if (!TextUtils.isEmpty(keyDerivation)) {
                contentValues.put("key_derivation", VaultUtils.cryptString(true, keyDerivation));
            }
            if (!TextUtils.isEmpty(currencyBackup)) {
                contentValues.put("currency_backup", VaultUtils.cryptString(true, currencyBackup));
            }
            if (!TextUtils.isEmpty(positivePhotoFilepath)) {
                contentValues.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoFilepath));
            }
            if (!TextUtils.isEmpty(backPhotoFilepath)) {
                contentValues.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoFilepath));
            }
            if (!TextUtils.isEmpty(audioFilepath)) {
                contentValues.put("audio_filepath", VaultUtils.cryptString(true, audioFilepath));
            }
            // SQLiteDatabase.insert reports a constraint conflict by returning -1 rather than
            // throwing, so rowId can be -1 here too.
            rowId = writableDatabase.insert("digital_currency_accountstable", null, contentValues);
            // Only a transaction marked successful is committed by endTransaction. Any exception
            // above skips this line, so the insert is rolled back.
            writableDatabase.setTransactionSuccessful();
        } catch (SQLiteConstraintException unused) {
        } catch (Exception unused2) {
        } catch (Throwable th) {
            // Only Errors reach this clause, because the two clauses above already take every
            // Exception. The transaction is ended uncommitted and the database closed before the
            // Error is rethrown.
            if (writableDatabase != null) {
                writableDatabase.endTransaction();
                writableDatabase.close();
            }
            throw th;
        }
        // Reached both after success and after a caught exception. In the second case the unmarked
        // transaction is discarded, and rowId keeps whatever it held, usually 0.
        writableDatabase.endTransaction();
        writableDatabase.close();
        return rowId;
    }

    /**
     * Overwrites only the audio_filepath column of one row. The value is encrypted and written
     * even when it is empty, unlike in updateAccount. It returns the number of rows changed: 0
     * when no row has that id or an exception occurs, and -1 for a negative id or an unopenable
     * database.
     */
    public static int updateAudioFilepath(Context context, String id, String audioFilepath) {
        // Integer.parseInt throws NumberFormatException for a non-numeric id, and that exception
        // reaches the caller. Example: "-3" returns -1 at once, while "12" goes on to update the
        // row with _id 12.
        if (Integer.parseInt(id) < 0) {
            return -1;
        }
        // Stays 0 if the update throws, so a caught failure looks the same as an id that matches
        // no row.
        int rowsChanged = 0;
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        try {
            ContentValues contentValues = new ContentValues();
            // The id is bound to the ? placeholder as an argument instead of being concatenated
            // into the WHERE clause.
            String[] whereArgs = {id};
            contentValues.put("audio_filepath", VaultUtils.cryptString(true, audioFilepath));
            writableDatabase.beginTransaction();
            rowsChanged = writableDatabase.update("digital_currency_accountstable", contentValues, "_id=?", whereArgs);
            // Without this mark the endTransaction call below would roll the update back even
            // though rowsChanged already holds a count.
            writableDatabase.setTransactionSuccessful();
        } catch (Exception unused) {
        } catch (Throwable th) {
            // As in insertAccount, only Errors get here. The transaction is ended and the database
            // closed before rethrowing.
            if (writableDatabase != null) {
                writableDatabase.endTransaction();
                writableDatabase.close();
            }
            throw th;
        }
        // Commits when the update succeeded. Otherwise it ends the transaction and rowsChanged
        // stays 0.
        writableDatabase.endTransaction();
        writableDatabase.close();
        return rowsChanged;
    }

    /**
     * Rewrites an existing row with the same field rules as insertAccount and returns the number
     * of rows changed, or -1 for a negative id or an unopenable database. The name is always
     * overwritten. An empty or null optional argument leaves its column out of the update, so that
     * column keeps its stored value. A field therefore cannot be cleared by passing an empty
     * string here.
     */
    public static int updateAccount(Context context, String id, String digitalCurrencyName, String storageLocation, String currencyLoginName, String currencyLoginPassword, String currencyAccountAddress, String privateKeys, String currencyTradePassword, String keyDerivation, String currencyBackup, String positivePhotoFilepath, String backPhotoFilepath, String audioFilepath) {
        // A non-numeric id throws NumberFormatException out of the method. A negative one returns
        // -1 before the database is opened.
        if (Integer.parseInt(id) < 0) {
            return -1;
        }
        int rowsChanged = 0;
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        try {
            ContentValues contentValues = new ContentValues();
            String[] whereArgs = {id};
            // Encrypted and written unconditionally, so an empty name replaces the stored one.
            contentValues.put("digital_currency_name", VaultUtils.cryptString(true, digitalCurrencyName));
            // Example: with only storageLocation non-empty among the optional fields, the UPDATE
            // sets just digital_currency_name and storage_location.
            if (!TextUtils.isEmpty(storageLocation)) {
                contentValues.put("storage_location", VaultUtils.cryptString(true, storageLocation));
            }
            if (!TextUtils.isEmpty(currencyLoginName)) {
                contentValues.put("currency_login_name", VaultUtils.cryptString(true, currencyLoginName));
            }
            if (!TextUtils.isEmpty(currencyLoginPassword)) {
                contentValues.put("currency_login_password", VaultUtils.cryptString(true, currencyLoginPassword));
            }
            if (!TextUtils.isEmpty(currencyAccountAddress)) {
                contentValues.put("currency_account_address", VaultUtils.cryptString(true, currencyAccountAddress));
            }
            if (!TextUtils.isEmpty(privateKeys)) {
                contentValues.put("private_keys", VaultUtils.cryptString(true, privateKeys));
            }
            if (!TextUtils.isEmpty(currencyTradePassword)) {
                contentValues.put("currency_trade_password", VaultUtils.cryptString(true, currencyTradePassword));
            }
            if (!TextUtils.isEmpty(keyDerivation)) {
                contentValues.put("key_derivation", VaultUtils.cryptString(true, keyDerivation));
            }
            if (!TextUtils.isEmpty(currencyBackup)) {
                contentValues.put("currency_backup", VaultUtils.cryptString(true, currencyBackup));
            }
            if (!TextUtils.isEmpty(positivePhotoFilepath)) {
                contentValues.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoFilepath));
            }
            if (!TextUtils.isEmpty(backPhotoFilepath)) {
                contentValues.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoFilepath));
            }
            if (!TextUtils.isEmpty(audioFilepath)) {
                contentValues.put("audio_filepath", VaultUtils.cryptString(true, audioFilepath));
            }
            // The transaction begins only after every value has been encrypted, so an encryption
            // exception is raised before any write is attempted.
            writableDatabase.beginTransaction();
            // Returns how many rows matched _id=?, which is 0 when the id is absent.
            rowsChanged = writableDatabase.update("digital_currency_accountstable", contentValues, "_id=?", whereArgs);
            writableDatabase.setTransactionSuccessful();
        } catch (Exception unused) {
        } catch (Throwable th) {
            if (writableDatabase != null) {
                writableDatabase.endTransaction();
                writableDatabase.close();
            }
            throw th;
        }
        writableDatabase.endTransaction();
        writableDatabase.close();
        return rowsChanged;
    }

    /**
     * Replaces both photo path columns of one row together. Neither value is checked for
     * emptiness, so both columns are always written. It returns the rows changed, 0 on a caught
     * exception, and -1 for a negative id or an unopenable database.
     */
    public static int updatePhotoFilepaths(Context context, String id, String positivePhotoFilepath, String backPhotoFilepath) {
        if (Integer.parseInt(id) < 0) {
            return -1;
        }
        int rowsChanged = 0;
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        try {
            ContentValues contentValues = new ContentValues();
            String[] whereArgs = {id};
            // Both paths are encrypted the same way insertAccount stores them, so getAccount can
            // decrypt them later.
            contentValues.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoFilepath));
            contentValues.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoFilepath));
            writableDatabase.beginTransaction();
            rowsChanged = writableDatabase.update("digital_currency_accountstable", contentValues, "_id=?", whereArgs);
            writableDatabase.setTransactionSuccessful();
        } catch (Exception unused) {
        } catch (Throwable th) {
            if (writableDatabase != null) {
                writableDatabase.endTransaction();
                writableDatabase.close();
            }
            throw th;
        }
        writableDatabase.endTransaction();
        writableDatabase.close();
        return rowsChanged;
    }

    /**
     * Deletes the account row with this id together with its media files. The row is read first,
     * because the file paths exist only inside it. The files are removed after the row is
     * deleted. A non-numeric id throws NumberFormatException to the caller, and a negative id
     * returns -1 without touching the database.
     */
    public static int deleteAccount(Context context, String id) {
        // A non-numeric id throws NumberFormatException out of the method before anything is
        // opened.
        if (Integer.parseInt(id) < 0) {
            return -1;
        }
        // Stays 0 when nothing is deleted, and that also blocks the file removal at the end.
        int rowsDeleted = 0;
        SQLiteDatabase writableDatabase;
        try {
            writableDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        // Both are declared outside the try so the catch clauses and the later file removal can
        // reach them.
        Cursor cursor = null;
        AccountEntity accountEntity = null;
        try {
            // SQLite column names are case-insensitive, so _ID here matches the _id column used by
            // the delete.
            cursor = writableDatabase.rawQuery("SELECT * FROM digital_currency_accountstable WHERE _ID=?", new String[]{id});
            if (cursor != null) {
                // The result of moveToFirst is not checked. For an id with no row, the getInt
                // below throws, the catch leaves accountEntity null, and the delete still runs and
                // removes 0 rows.
                cursor.moveToFirst();
                // Every column is decrypted, but only the three file paths are used afterwards, to
                // find the files to remove.
                accountEntity = new AccountEntity(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("digital_currency_name"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("storage_location"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_login_name"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_login_password"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_account_address"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("private_keys"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_trade_password"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("key_derivation"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_backup"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
            }
            // The cursor is closed before the delete starts, so the read holds no cursor while the
            // row is removed.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception unused) {
            // A failed read is not fatal. The method goes on to the delete with accountEntity
            // still null, so the row can go while its files stay.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        // The method returns the number of rows deleted, which stays 0 if the delete throws.
        try {
            // The delete has its own transaction, separate from the earlier read. It commits only
            // when setTransactionSuccessful is reached.
            writableDatabase.beginTransaction();
            rowsDeleted = writableDatabase.delete("digital_currency_accountstable", "_id=?", new String[]{id});
            writableDatabase.setTransactionSuccessful();
        } catch (Exception unused2) {
        } catch (Throwable th2) {
            if (writableDatabase != null) {
                writableDatabase.endTransaction();
                writableDatabase.close();
            }
            throw th2;
        }
        // After an Exception in the delete, this ends the unmarked transaction and discards the
        // delete.
        writableDatabase.endTransaction();
        writableDatabase.close();
        // Only decrypted paths are passed to MediaFileManager. Empty paths are skipped, so a row
        // without media deletes no files. The files go only once their row is deleted.
        if (rowsDeleted > 0 && accountEntity != null && !TextUtils.isEmpty(accountEntity.getAudioFilepath())) {
            MediaFileManager.deleteFileByPath(accountEntity.getAudioFilepath());
        }
        if (rowsDeleted > 0 && accountEntity != null && !TextUtils.isEmpty(accountEntity.getPositivePhotoFilepath())) {
            MediaFileManager.deleteFileByPath(accountEntity.getPositivePhotoFilepath());
        }
        if (rowsDeleted > 0 && accountEntity != null && !TextUtils.isEmpty(accountEntity.getBackPhotoFilepath())) {
            MediaFileManager.deleteFileByPath(accountEntity.getBackPhotoFilepath());
        }
        // Returns the rows deleted: 1 for an existing id, 0 for a missing id or a failed delete.
        return rowsDeleted;
    }

    /**
     * Lists every account with only its _id and decrypted name set. Other fields keep whatever the
     * no-argument AccountEntity constructor gives them. It returns null when the table is empty,
     * the database cannot be opened, or the query yields no cursor.
     */
    public static AccountEntity[] getAllAccounts(Context context) {
        SQLiteDatabase sQLiteDatabase;
        AccountEntity[] accountEntityArr = null;
        Cursor cursor = null;
        try {
            sQLiteDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // Only the two listed columns are read, so this query never touches the other
            // encrypted fields.
            cursor = sQLiteDatabase.rawQuery(new StringBuilder("SELECT _id,digital_currency_name FROM digital_currency_accountstable").toString(), null);
            if (cursor == null) {
                if (cursor != null) {
                    cursor.close();
                }
                sQLiteDatabase.close();
                return null;
            }
            int i = 0;
            while (cursor.moveToNext()) {
                // The array is created on the first row with the cursor's row count. An empty
                // table therefore returns null, not an empty array. Example: with 3 rows the
                // length is 3, and i fills slots 0, 1 and 2.
                if (accountEntityArr == null) {
                    accountEntityArr = new AccountEntity[cursor.getCount()];
                }
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                // Only the name is decrypted. The id is stored as plain text, so it is read
                // directly.
                String digitalCurrencyName = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("digital_currency_name")));
                AccountEntity accountEntity = new AccountEntity();
                accountEntity.setId(id);
                accountEntity.setDigitalCurrencyName(digitalCurrencyName);
                // i counts rows already stored, which keeps each entity in the same order as the
                // cursor.
                accountEntityArr[i] = accountEntity;
                i++;
            }
            cursor.close();
            sQLiteDatabase.close();
            return accountEntityArr;
        } catch (Exception unused) {
            // On an exception partway through the loop, the array is still returned. Slots after
            // the failing row stay null, so callers must allow null elements.
            if (cursor != null) {
                cursor.close();
            }
            if (sQLiteDatabase != null) {
                sQLiteDatabase.close();
                return accountEntityArr;
            }
            return accountEntityArr;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            if (sQLiteDatabase != null) {
                sQLiteDatabase.close();
            }
            throw th;
        }
    }

    /**
     * Returns one fully decrypted account, or null when the database cannot be opened or no row
     * has that id. The long id is turned into a string for the bound query argument.
     */
    public static AccountEntity getAccount(Context context, long id) {
        SQLiteDatabase sQLiteDatabase;
        AccountEntity accountEntity = null;
        Cursor cursor = null;
        try {
            sQLiteDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return null;
        }
        try {
            cursor = sQLiteDatabase.rawQuery("SELECT * FROM digital_currency_accountstable WHERE _ID=?", new String[]{String.valueOf(id)});
            if (cursor != null) {
                // For a missing id, moveToFirst finds no row, so reading the columns throws. The
                // catch below then leaves accountEntity null, which is what the method returns.
                cursor.moveToFirst();
                // Column order in the constructor matters. It follows the same sequence as the
                // table fields, with _id first and audio_filepath last.
                accountEntity = new AccountEntity(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("digital_currency_name"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("storage_location"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_login_name"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_login_password"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_account_address"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("private_keys"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_trade_password"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("key_derivation"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_backup"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
            }
            if (cursor != null) {
                cursor.close();
            }
            // The database is closed after each lookup, so every call opens it again.
            if (sQLiteDatabase != null) {
                sQLiteDatabase.close();
            }
        } catch (Exception unused) {
            if (cursor != null) {
                cursor.close();
            }
            if (sQLiteDatabase != null) {
                sQLiteDatabase.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            if (sQLiteDatabase != null) {
                sQLiteDatabase.close();
            }
            throw th;
        }
        // Null from this method can mean a missing row, an unreadable row, or an unopenable
        // database.
        return accountEntity;
    }

    /**
     * Copies every row of AccountManage.db into netdbname.db, both reached through
     * getInstanceForKey with the same data directory. When flag is true, values are copied exactly
     * as stored. When it is false, each value is decrypted with cryptString, has the path prefix
     * in its media paths replaced, and is re-encrypted with the given key. Errors other than an
     * unopenable database are printed and end the copy early.
     */
    public static void restoreAccounts(Context context, byte[] key, String path, String slash, boolean flag) {
        // Example: slash "/sdcard/backup" gives dataDir "/sdcard/backup/.data/", the directory
        // both helpers below use.
        String dataDir = slash + "/.data/";
        SQLiteDatabase sQLiteDatabase;
        Cursor cursor = null;
        try {
            // rewriteFilePaths on the netdbname.db helper runs before the source is opened. An
            // unopenable database in either call aborts the whole restore after printing the stack
            // trace.
            AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", dataDir).rewriteFilePaths(context, slash, "digital_currency_accountstable", key);
            sQLiteDatabase = AccountDatabaseHelper.getInstanceForKey(context, "AccountManage.db", dataDir).getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return;
        }
        try {
            // Every column of every row is read, with no filter.
            cursor = sQLiteDatabase.rawQuery("SELECT * FROM digital_currency_accountstable", null);
            if (cursor != null) {
                // The array is sized from the row count, and the loop below fills one slot per
                // row.
                int count = cursor.getCount();
                AccountEntity[] accountEntityArr = new AccountEntity[count];
                if (flag) {
                    // Copy the stored values unchanged
                    int i = 0;
                    while (cursor.moveToNext()) {
                        // No cryptString call is made here, so each column keeps the encrypted
                        // text written by insertAccount or updateAccount.
                        accountEntityArr[i] = new AccountEntity(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("digital_currency_name")), cursor.getString(cursor.getColumnIndexOrThrow("storage_location")), cursor.getString(cursor.getColumnIndexOrThrow("currency_login_name")), cursor.getString(cursor.getColumnIndexOrThrow("currency_login_password")), cursor.getString(cursor.getColumnIndexOrThrow("currency_account_address")), cursor.getString(cursor.getColumnIndexOrThrow("private_keys")), cursor.getString(cursor.getColumnIndexOrThrow("currency_trade_password")), cursor.getString(cursor.getColumnIndexOrThrow("key_derivation")), cursor.getString(cursor.getColumnIndexOrThrow("currency_backup")), cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath")), cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath")), cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath")));
                        i++;
                    }
                    // All rows are buffered in the array first because the source cursor and
                    // database are closed before the target is opened.
                    cursor.close();
                    if (sQLiteDatabase.isOpen()) {
                        sQLiteDatabase.close();
                        sQLiteDatabase = null;
                    }
                    // The target is the netdbname.db instance for the same dataDir, opened for
                    // writing.
                    sQLiteDatabase = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", dataDir).getWritableDatabase();
                    for (int j = 0; j < count; j++) {
                        AccountEntity accountEntity = accountEntityArr[j];
                        // Slots are skipped when null, so a row that was never filled adds nothing
                        // to the target.
                        if (accountEntity != null) {
                            ContentValues contentValues = new ContentValues();
                            // Each row gets its own transaction. An exception ends the loop
                            // through the catch below, and rows already committed stay in the
                            // target.
                            sQLiteDatabase.beginTransaction();
                            // The source _id is read into the entity but never put into these
                            // values, so target rows do not carry it over.
                            contentValues.put("digital_currency_name", accountEntity.getDigitalCurrencyName());
                            // Empty fields are left out, the same rule insertAccount uses.
                            if (!TextUtils.isEmpty(accountEntity.getStorageLocation())) {
                                contentValues.put("storage_location", accountEntity.getStorageLocation());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getCurrencyLoginName())) {
                                contentValues.put("currency_login_name", accountEntity.getCurrencyLoginName());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getCurrencyLoginPassword())) {
                                contentValues.put("currency_login_password", accountEntity.getCurrencyLoginPassword());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getCurrencyAccountAddress())) {
                                contentValues.put("currency_account_address", accountEntity.getCurrencyAccountAddress());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getPrivateKeys())) {
                                contentValues.put("private_keys", accountEntity.getPrivateKeys());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getCurrencyTradePassword())) {
                                contentValues.put("currency_trade_password", accountEntity.getCurrencyTradePassword());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getKeyDerivation())) {
                                contentValues.put("key_derivation", accountEntity.getKeyDerivation());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getCurrencyBackup())) {
                                contentValues.put("currency_backup", accountEntity.getCurrencyBackup());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getPositivePhotoFilepath())) {
                                contentValues.put("positive_photo_filepath", accountEntity.getPositivePhotoFilepath());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getBackPhotoFilepath())) {
                                contentValues.put("back_photo_filepath", accountEntity.getBackPhotoFilepath());
                            }
                            if (!TextUtils.isEmpty(accountEntity.getAudioFilepath())) {
                                contentValues.put("audio_filepath", accountEntity.getAudioFilepath());
                            }
                            // The result of insert is ignored, so a row that fails to insert does
                            // not stop the loop.
                            sQLiteDatabase.insert("digital_currency_accountstable", null, contentValues);
                            sQLiteDatabase.setTransactionSuccessful();
                            sQLiteDatabase.endTransaction();
                        }
                    }
                } else {
                    // Decrypt the stored values, then re-encrypt them with the given key and rewrite file paths
                    String slashEnd = slash.substring(slash.lastIndexOf(File.separator) + 1);
                    int i = 0;
                    while (cursor.moveToNext()) {
                        // Every field is decrypted first, so the values can be encrypted again
                        // with the caller's key below.
                        accountEntityArr[i] = new AccountEntity(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("digital_currency_name"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("storage_location"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_login_name"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_login_password"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_account_address"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("private_keys"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_trade_password"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("key_derivation"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("currency_backup"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
                        i++;
                    }
                    cursor.close();
                    if (sQLiteDatabase.isOpen()) {
                        sQLiteDatabase.close();
                        sQLiteDatabase = null;
                    }
                    sQLiteDatabase = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", dataDir).getWritableDatabase();
                    for (int j = 0; j < count; j++) {
                        AccountEntity accountEntity2 = accountEntityArr[j];
                        if (accountEntity2 != null) {
                            ContentValues contentValues2 = new ContentValues();
                            sQLiteDatabase.beginTransaction();
                            // cryptWithKey uses the key passed in instead of the one cryptString
                            // uses.
                            contentValues2.put("digital_currency_name", VaultUtils.cryptWithKey(true, accountEntity2.getDigitalCurrencyName(), key));
                            if (!TextUtils.isEmpty(accountEntity2.getStorageLocation())) {
                                contentValues2.put("storage_location", VaultUtils.cryptWithKey(true, accountEntity2.getStorageLocation(), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getCurrencyLoginName())) {
                                contentValues2.put("currency_login_name", VaultUtils.cryptWithKey(true, accountEntity2.getCurrencyLoginName(), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getCurrencyLoginPassword())) {
                                contentValues2.put("currency_login_password", VaultUtils.cryptWithKey(true, accountEntity2.getCurrencyLoginPassword(), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getCurrencyAccountAddress())) {
                                contentValues2.put("currency_account_address", VaultUtils.cryptWithKey(true, accountEntity2.getCurrencyAccountAddress(), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getPrivateKeys())) {
                                contentValues2.put("private_keys", VaultUtils.cryptWithKey(true, accountEntity2.getPrivateKeys(), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getCurrencyTradePassword())) {
                                contentValues2.put("currency_trade_password", VaultUtils.cryptWithKey(true, accountEntity2.getCurrencyTradePassword(), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getKeyDerivation())) {
                                contentValues2.put("key_derivation", VaultUtils.cryptWithKey(true, accountEntity2.getKeyDerivation(), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getCurrencyBackup())) {
                                contentValues2.put("currency_backup", VaultUtils.cryptWithKey(true, accountEntity2.getCurrencyBackup(), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getPositivePhotoFilepath())) {
                                // Every occurrence of path in the decrypted path becomes slashEnd
                                // before encryption. Example: with path "/data/app/files" and
                                // slashEnd "backup", "/data/app/files/a.jpg" becomes
                                // "backup/a.jpg".
                                contentValues2.put("positive_photo_filepath", VaultUtils.cryptWithKey(true, accountEntity2.getPositivePhotoFilepath().replace(path, slashEnd), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getBackPhotoFilepath())) {
                                contentValues2.put("back_photo_filepath", VaultUtils.cryptWithKey(true, accountEntity2.getBackPhotoFilepath().replace(path, slashEnd), key));
                            }
                            if (!TextUtils.isEmpty(accountEntity2.getAudioFilepath())) {
                                contentValues2.put("audio_filepath", VaultUtils.cryptWithKey(true, accountEntity2.getAudioFilepath().replace(path, slashEnd), key));
                            }
                            // Each row is inserted separately and committed on its own, as in the
                            // flag branch.
                            sQLiteDatabase.insert("digital_currency_accountstable", null, contentValues2);
                            sQLiteDatabase.setTransactionSuccessful();
                            sQLiteDatabase.endTransaction();
                        }
                    }
                }
                // Closes the target when both loops finish normally. Setting it to null stops the
                // cleanup at the end from closing it again.
                if (sQLiteDatabase != null && sQLiteDatabase.isOpen()) {
                    sQLiteDatabase.close();
                    sQLiteDatabase = null;
                }
            }
        } catch (Exception e) {
            // An Exception is only printed. Control then falls through to the cleanup below, with
            // rows already written left in place.
            e.printStackTrace();
        } catch (Throwable th) {
            // Only Errors reach this clause. The cursor and any open database are closed before
            // the Error is rethrown.
            if (cursor != null) {
                cursor.close();
            }
            if (sQLiteDatabase != null && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.close();
            }
            throw th;
        }
        // On the normal path the cursor was already closed inside the branch. This cleanup covers
        // an exception thrown before that point.
        if (cursor != null) {
            cursor.close();
        }
        // Closes whichever database is still open when an exception left the source or the target
        // in use.
        if (sQLiteDatabase != null && sQLiteDatabase.isOpen()) {
            sQLiteDatabase.close();
        }
    }
}
