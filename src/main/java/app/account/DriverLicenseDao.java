/*
 * Keeps driver licence records (a name, a backup string, two photo paths and an audio path) in one
 * SQLite table, and encrypts the text columns with VaultUtils on write and decrypts them on read.
 * Each public method gets a database from AccountDatabaseHelper, runs one query or one
 * transactional write, and closes the database before it returns, so no connection stays open
 * between calls. The single-record methods use the AccountManage.db helper from getInstance.
 * migrateAccounts instead opens AccountManage.db and netdbname.db in a given folder and copies
 * every row from the first into the second. Most failures are swallowed and reach callers only as
 * null, 0 or -1.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountRecord;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * Stateless helper: every member is static, and only the column and database name constants are
 * shared between methods.
 */
public class DriverLicenseDao {

    /**
     * The same table name is used in both databases, so migrateAccounts reads and writes a table
     * of this name.
     */
    private static final String TABLE_DRIVER_LICENSE_ACCOUNTS = "driver_license_accountstable";
    private static final String _ID = "_id";
    private static final String ACCOUNT_NAME = "driver_name";
    /**
     * The column is named driver_backup; AccountRecord carries its value through getDriverBackup.
     */
    private static final String ACCOUNT_PASSWORD = "driver_backup";
    private static final String POSITIVE_PHOTO_FILE_PATH = "positive_photo_filepath";
    private static final String BACK_PHOTO_FILE_PATH = "back_photo_filepath";
    private static final String AUDIO_FILE_PATH = "audio_filepath";

    /**
     * Source database for migrateAccounts and the database that every other method reads and
     * writes.
     */
    private static final String VAULT_DB = "AccountManage.db";
    /**
     * Destination database for migrateAccounts; no other method touches it.
     */
    private static final String VAULT_DB_NET = "netdbname.db";


    /**
     * Copies all rows of the table from AccountManage.db into netdbname.db, both under
     * plainDir/.data/. When decrypt is true, the stored strings are copied byte for byte with no
     * crypto. When it is false, each value is decrypted with cryptString, paths have fileNameSub
     * replaced by plainDir's last segment, and values are re-encrypted with key. Source ids are
     * read but not inserted, so the destination assigns new ids. Nothing is returned; failures are
     * only printed.
     */
    public static void migrateAccounts(Context context, byte[] key, String fileNameSub, String plainDir, boolean decrypt) {
        SQLiteDatabase adb;
        Cursor tempcursor = null;
        // For example, plainDir "/s/vault" gives "/s/vault/.data/", the folder where both helpers
        // look for their databases.
        final String MediaFSFolderPath = plainDir + "/.data/";
        AccountRecord[] ret;
        try {
            // <plainDir>/.data/netdbname.db
            AccountDatabaseHelper entryDatabaseHelper = AccountDatabaseHelper
                    .getInstanceForKey(context, VAULT_DB_NET, MediaFSFolderPath);
            // Runs on the destination helper before any source row is read. Only
            // SQLiteCantOpenDatabaseException is caught around these calls; any other exception
            // thrown here propagates to the caller.
            entryDatabaseHelper.rewriteFilePaths(context, plainDir, TABLE_DRIVER_LICENSE_ACCOUNTS, key);
            //put the selected record info...
            //FROM Database AccountManage.db
            //STEP#0- open temp db
            AccountDatabaseHelper accountDatabaseHelper = AccountDatabaseHelper
                    .getInstanceForKey(context, VAULT_DB, MediaFSFolderPath);
            // The source is only read, so a readable handle is enough; adb is later reassigned to
            // the destination.
            adb = accountDatabaseHelper.getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return;
        }
        // Any exception from here on is logged. The migration just stops, and the finally block
        // closes whichever database adb points to at that moment.
        try {
            final String mSelectQueryDestination = "SELECT * FROM " + TABLE_DRIVER_LICENSE_ACCOUNTS;
            //#STEP1
            tempcursor = adb.rawQuery(new String(mSelectQueryDestination), null);
            if (tempcursor != null) {
                // The array is sized to the row count. Each loop pass fills the next slot, so the
                // null check in the copy loop only matters if reading stops early.
                ret = new AccountRecord[tempcursor.getCount()];
                // Copy-as-is branch: values go from cursor to ContentValues without being
                // decrypted or encrypted.
                if (decrypt) {
                    int temp_idx_i = 0;
                    while (tempcursor.moveToNext()) {
                        // The id is read through getInt and narrowed back to int for the record.
                        // It is never written to the destination.
                        final long _id = tempcursor.getInt(tempcursor
                                .getColumnIndexOrThrow(_ID));
                        final String accountName = tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(ACCOUNT_NAME));
                        final String accountPass = tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(ACCOUNT_PASSWORD));
                        final String accountPossitivePic = tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(POSITIVE_PHOTO_FILE_PATH));
                        final String accountBackPic = tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(BACK_PHOTO_FILE_PATH));
                        final String accountAudioFile = tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(AUDIO_FILE_PATH));
                        ret[temp_idx_i++] = new AccountRecord(
                                (int) _id,
                                accountName,
                                accountPass, accountPossitivePic, accountBackPic, accountAudioFile);
                    }
                    // The source is closed before the destination opens. Because adb is then
                    // reassigned, the finally block closes the destination, not the source.
                    tempcursor.close();
                    adb.close();

                    // STEP#0B open destination db NET
                    adb = AccountDatabaseHelper
                            .getInstanceForKey(context, VAULT_DB_NET, MediaFSFolderPath).getWritableDatabase();

                    // #STEP2 recreate new records
                    for (int i = 0; i < ret.length; i++) {
                        AccountRecord accountRecord = ret[i];
                        if (accountRecord != null) {
                            //#STEP2A insert into database
                            ContentValues cv = new ContentValues();
                            // Each row is committed in its own transaction, so rows inserted
                            // before a later failure stay in the destination.
                            adb.beginTransaction();
                            // ##STEP2A_1 ACCOUNT
                            cv.put(ACCOUNT_NAME, accountRecord.getName());
                            //##STEP2A_2 PASSWORD
                            if (!TextUtils.isEmpty(accountRecord.getDriverBackup())) {
                                cv.put(ACCOUNT_PASSWORD, accountRecord.getDriverBackup());
                            }
                            if (!TextUtils.isEmpty(accountRecord.getPositivePhotoFilePath())) {
                                cv.put(POSITIVE_PHOTO_FILE_PATH, accountRecord.getPositivePhotoFilePath());
                            }
                            if (!TextUtils.isEmpty(accountRecord.getBackPhotoFilePath())) {
                                cv.put(BACK_PHOTO_FILE_PATH, accountRecord.getBackPhotoFilePath());
                            }
                            if (!TextUtils.isEmpty(accountRecord.getAudioFilePath())) {
                                cv.put(AUDIO_FILE_PATH, accountRecord.getAudioFilePath());
                            }
                            // No _id is put, so SQLite assigns the destination row id. Empty or
                            // null optional fields are left out of cv, while the name is always
                            // put.
                            adb.insert(TABLE_DRIVER_LICENSE_ACCOUNTS, null, cv);
                            adb.setTransactionSuccessful();
                            adb.endTransaction();
                        }
                    }
                } else {
                    // last path segment of plainDir, used in place of fileNameSub in the stored paths
                    String folderName = plainDir.substring(plainDir.lastIndexOf(File.separator) + 1);
                    // folderName takes the place of fileNameSub in every photo and audio path
                    // written below.
                    int temp_idx_i = 0;
                    while (tempcursor.moveToNext()) {
                        final long _id = tempcursor.getInt(tempcursor
                                .getColumnIndexOrThrow(_ID));
                        // Each value is decrypted with the default cryptString scheme, which takes
                        // no key, before being re-encrypted with the caller's key further down.
                        final String accountName = VaultUtils.cryptString(false, tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(ACCOUNT_NAME))); // decrypt
                        final String accountPass = VaultUtils.cryptString(false, tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(ACCOUNT_PASSWORD)));
                        final String accountPossitivePic = VaultUtils.cryptString(false, tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(POSITIVE_PHOTO_FILE_PATH)));
                        final String accountBackPic = VaultUtils.cryptString(false, tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(BACK_PHOTO_FILE_PATH)));
                        final String accountAudioFile = VaultUtils.cryptString(false, tempcursor.getString(tempcursor
                                .getColumnIndexOrThrow(AUDIO_FILE_PATH)));

                        ret[temp_idx_i++] = new AccountRecord(
                                (int) _id,
                                accountName, accountPass, accountPossitivePic, accountBackPic, accountAudioFile);
                    }
                    // Same hand-off as the other branch: close the source, then point adb at the
                    // writable destination.
                    tempcursor.close();
                    adb.close();

                    // STEP#0B open destination db NET
                    adb = AccountDatabaseHelper
                            .getInstanceForKey(context, VAULT_DB_NET, MediaFSFolderPath).getWritableDatabase();

                    // #STEP2 recreate new records
                    for (int i = 0; i < ret.length; i++) {
                        AccountRecord accountRecord = ret[i];
                        if (accountRecord != null) {
                            //#STEP2A insert into database
                            ContentValues cv = new ContentValues();
                            // Unlike the copy-as-is branch, every stored value here goes through
                            // cryptWithKey with the caller's key, not through cryptString.
                            adb.beginTransaction();
                            // ##STEP2A_1 ACCOUNT
                            cv.put(ACCOUNT_NAME, VaultUtils.cryptWithKey(true/*encrypt*/, accountRecord.getName(), key));
                            //##STEP2A_2 PASSWORD
                            if (!TextUtils.isEmpty(accountRecord.getDriverBackup())) {
                                cv.put(ACCOUNT_PASSWORD, VaultUtils.cryptWithKey(true/*encrypt*/, accountRecord.getDriverBackup(), key));
                            }
                            if (!TextUtils.isEmpty(accountRecord.getPositivePhotoFilePath())) {
                                // replace swaps every occurrence, for example fileNameSub "old"
                                // and plainDir "/x/new" turn "/x/old/a.jpg" into "/x/new/a.jpg". A
                                // path without fileNameSub is stored unchanged. If plainDir has no
                                // separator, lastIndexOf gives -1 and folderName is all of
                                // plainDir.
                                String postivePicPath = accountRecord.getPositivePhotoFilePath().replace(fileNameSub, folderName);
                                cv.put(POSITIVE_PHOTO_FILE_PATH, VaultUtils.cryptWithKey(true/*encrypt*/, postivePicPath, key));
                            }
                            if (!TextUtils.isEmpty(accountRecord.getBackPhotoFilePath())) {
                                String backPicPath = accountRecord.getBackPhotoFilePath().replace(fileNameSub, folderName);
                                cv.put(BACK_PHOTO_FILE_PATH, VaultUtils.cryptWithKey(true/*encrypt*/, backPicPath, key));
                            }

                            if (!TextUtils.isEmpty(accountRecord.getAudioFilePath())) {
                                String audioFilePath = accountRecord.getAudioFilePath().replace(fileNameSub, folderName);
                                cv.put(AUDIO_FILE_PATH, VaultUtils.cryptWithKey(true/*encrypt*/, audioFilePath, key));
                            }
                            adb.insert(TABLE_DRIVER_LICENSE_ACCOUNTS, null, cv);
                            adb.setTransactionSuccessful();
                            adb.endTransaction();
                        }
                    }
                }
                // Closes the destination here; the finally block calls close on it again.
                if (adb != null) {
                    adb.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In both branches the cursor was already closed after reading; this covers exceptions
            // thrown while rows were still being read.
            if (tempcursor != null) {
                tempcursor.close();
            }
            if (adb != null) {
                adb.close();
            }
        }
    }


    /**
     * Delete driver license account information by given id.
     *
     * @param id The id of driver license account
     * @return The number of account information deleted.
     */
    public static int deleteAccount(Context context, String id) {
        // Integer.parseInt runs before anything else, so a non-numeric id such as "abc" throws
        // NumberFormatException out of the method. "-3" returns -1, and so does a database that
        // cannot be opened. Otherwise the result is the number of rows deleted, and 0 if the
        // delete failed.
        int ret = 0;
        int id_value = Integer.parseInt(id);
        if (id_value < 0) {
            return -1;
        } else {
            SQLiteDatabase adb;
            try {
                //find the path information..
                AccountDatabaseHelper accountDatabaseHelper = AccountDatabaseHelper
                        .getInstance(context, VAULT_DB);
                adb = accountDatabaseHelper.getWritableDatabase();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
                return -1;
            }
            String driver_license_PossitivePhotoFilePath;
            String driver_license_BackPhotoFilePath;
            String driver_license_AudioFilePath;
            AccountRecord accountRecord = null;
            Cursor tempcursor = null;
            // The same one-element argument array binds the id in both the SELECT and the DELETE.
            final String[] mSelectionArgs = { id };
            final String mSelectQuery = "SELECT * FROM " + TABLE_DRIVER_LICENSE_ACCOUNTS + " WHERE _ID=?";
            try {
                tempcursor = adb.rawQuery(new String(mSelectQuery), mSelectionArgs);
                if (tempcursor != null) {
                    // With no matching row, moveToFirst fails and the first getInt throws. The
                    // empty catch then leaves accountRecord null, the delete below still runs, and
                    // no files are removed.
                    tempcursor.moveToFirst();
                    final long _id = tempcursor.getInt(tempcursor
                            .getColumnIndexOrThrow(_ID));
                    final String accountName = VaultUtils.cryptString(false, tempcursor.getString(tempcursor
                            .getColumnIndexOrThrow(ACCOUNT_NAME))); // decrypt
                    final String accountPass = VaultUtils.cryptString(false, tempcursor.getString(tempcursor
                            .getColumnIndexOrThrow(ACCOUNT_PASSWORD))); // decrypt
                    driver_license_PossitivePhotoFilePath = VaultUtils
                            .cryptString(false, tempcursor.getString(tempcursor
                                    .getColumnIndexOrThrow(POSITIVE_PHOTO_FILE_PATH)));// decrypt
                    driver_license_BackPhotoFilePath =  VaultUtils
                            .cryptString(false, tempcursor.getString(tempcursor
                                    .getColumnIndexOrThrow(BACK_PHOTO_FILE_PATH)));// decrypt
                    driver_license_AudioFilePath =VaultUtils
                            .cryptString(false,  tempcursor.getString(tempcursor
                                    .getColumnIndexOrThrow(AUDIO_FILE_PATH)));// decrypt
                    // The record is kept only for its decrypted file paths, which are needed after
                    // the row itself is gone.
                    accountRecord = new AccountRecord((int) _id, accountName,accountPass ,
                            driver_license_PossitivePhotoFilePath, driver_license_BackPhotoFilePath, driver_license_AudioFilePath);
                }
            } catch (Exception e) {
            } finally {
                if (tempcursor != null) {
                    tempcursor.close();
                }
            }

            //START DELETION;;;
            try {
                adb.beginTransaction();
                // An id matching no row makes delete return 0, which also skips all three file
                // deletions below.
                ret = adb.delete(TABLE_DRIVER_LICENSE_ACCOUNTS, _ID + "=?", mSelectionArgs);
                adb.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                if (adb != null) {
                    // endTransaction commits only when setTransactionSuccessful was reached. If
                    // delete threw, the change is rolled back and ret stays 0.
                    adb.endTransaction();
                    adb.close();
                }
            }

            // Files are deleted once the row is, with the paths read from it above. Each path is
            // used decrypted, as it was read.
            if (ret > 0 && accountRecord != null && !TextUtils.isEmpty(accountRecord
                    .getAudioFilePath())) {
                // The audio, front and back files are each deleted independently, and only when
                // their path is non-empty.
                MediaFileManager.deleteFileByPath(accountRecord
                        .getAudioFilePath());
            }
            if (ret > 0 && accountRecord != null && !TextUtils.isEmpty(accountRecord
                    .getPositivePhotoFilePath())) {
                MediaFileManager.deleteFileByPath(accountRecord
                        .getPositivePhotoFilePath());
            }

            if (ret > 0 && accountRecord != null && !TextUtils.isEmpty(accountRecord
                    .getBackPhotoFilePath())) {
                MediaFileManager.deleteFileByPath(accountRecord
                        .getBackPhotoFilePath());
            }
        }
        return ret;
    }

    /**
     * Returns records filled with only the id and the decrypted name; every other field keeps the
     * default of AccountRecord's no-argument constructor. It returns null when the database cannot
     * be opened, the cursor is null or the table is empty.
     */
    public static AccountRecord[] getAllAccounts(Context context) {
            /*
            For here we do not need to do anything with media resources...
             */
        AccountRecord[] ret = null;
        {
            SQLiteDatabase adb;
            try{
                AccountDatabaseHelper accountDatabaseHelper = AccountDatabaseHelper
                        .getInstance(context, VAULT_DB);
                adb = accountDatabaseHelper.getReadableDatabase();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
                return null;
            }
            // Only _id and the name column are selected, so the other encrypted columns are never
            // decrypted here.
            StringBuilder mSelectQuery = new StringBuilder();
            mSelectQuery.append("SELECT ");
            mSelectQuery.append(_ID);
            mSelectQuery.append(",");
            mSelectQuery.append(ACCOUNT_NAME);
            mSelectQuery.append(" FROM " + TABLE_DRIVER_LICENSE_ACCOUNTS);
            Cursor tempcursor = null;
            try {
                tempcursor = adb.rawQuery(mSelectQuery.toString(), null);
                if (tempcursor == null) {
                    return null;
                }
                // i counts filled slots; if an exception stops the loop, the swallowed error
                // leaves the remaining slots null.
                int i = 0;
                while (tempcursor.moveToNext()) {
                    if (ret == null) {
                        // The array is allocated on the first row rather than before the loop, so
                        // an empty table gives null instead of a zero-length array.
                        ret = new AccountRecord[tempcursor.getCount()];
                    }
                    final int _id = tempcursor.getInt(tempcursor
                            .getColumnIndexOrThrow(_ID));
                    final String accountName = VaultUtils.cryptString(false, tempcursor.getString(tempcursor
                            .getColumnIndexOrThrow(ACCOUNT_NAME)));
                    AccountRecord accountRecordToSave = new AccountRecord();
                    accountRecordToSave.setId(_id);
                    accountRecordToSave.setDriverName(accountName);
                    ret[i++] = accountRecordToSave;
                }
            } catch (Exception e) {
            } finally {
                if (tempcursor != null) {
                    tempcursor.close();
                }
                if (adb != null) {
                    adb.close();
                }
            }
        }
        return ret;
    }

    /**
     * Returns the fully decrypted record whose _id equals id. It returns null when the database
     * cannot be opened, no row matches or any read fails, because the catch is empty.
     */
    public static AccountRecord getAccount(final Context context, final long id) {
            /*
            For here we do not need to do anything (nothing to be deleted)
             */
        SQLiteDatabase adb;
        AccountDatabaseHelper accountDatabaseHelper;
        try {
            accountDatabaseHelper = AccountDatabaseHelper
                    .getInstance(context, VAULT_DB);
            adb = accountDatabaseHelper.getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return null;
        }
        AccountRecord ret = null;
        Cursor tempcursor = null;
        try {
            //get the accout information..
            {
                final String[] mSelectionArgs = {String.valueOf(id)};
                final String mSelectQuery = "SELECT * FROM " + TABLE_DRIVER_LICENSE_ACCOUNTS + " WHERE _ID=?";
                tempcursor = adb.rawQuery(new String(mSelectQuery), mSelectionArgs);
                if (tempcursor != null) {
                    // moveToFirst is not checked. With no match, the getInt that follows throws,
                    // and ret stays null.
                    tempcursor.moveToFirst();
                    final int _id = tempcursor.getInt(tempcursor
                            .getColumnIndexOrThrow(_ID));
                    final String accountName = VaultUtils
                            .cryptString(false, tempcursor.getString(tempcursor
                                    .getColumnIndexOrThrow(ACCOUNT_NAME))); // decrypt
                    final String accountPass = VaultUtils
                            .cryptString(false, tempcursor.getString(tempcursor
                                    .getColumnIndexOrThrow(ACCOUNT_PASSWORD))); // decrypt
                    final String accountPossitive = VaultUtils
                            .cryptString(false, tempcursor.getString(tempcursor
                                    .getColumnIndexOrThrow(POSITIVE_PHOTO_FILE_PATH)));// decrypt
                    final String accountBack = VaultUtils
                            .cryptString(false, tempcursor.getString(tempcursor
                                    .getColumnIndexOrThrow(BACK_PHOTO_FILE_PATH)));// decrypt
                    final String accountAudio = VaultUtils
                            .cryptString(false, tempcursor.getString(tempcursor
                                    .getColumnIndexOrThrow(AUDIO_FILE_PATH)));// decrypt
                    // All five text fields come back in plain form, in the same order
                    // insertAccount takes them.
                    ret = new AccountRecord(_id, accountName, accountPass, accountPossitive, accountBack, accountAudio);
                }
            }

        } catch (Exception e) {
        } finally {
            if (tempcursor != null) {
                tempcursor.close();
            }
            if (adb != null) {
                adb.close();
            }
        }
        return ret;
    }


    /**
     * Encrypts each value with cryptString and inserts one row into AccountManage.db. It returns
     * the new row id, or -1 if the database cannot be opened or insert reports failure. It returns
     * 0 if an exception is thrown before insert returns, since seqNumber starts at 0.
     */
    public static long insertAccount(final Context context, String name, String accountPassword, String postivefile, String backfile, String audiofile) {
            /*
            For here we do not need to do anything with media files.
             */
        long seqNumber = 0;
        SQLiteDatabase adb;
        try{
            AccountDatabaseHelper accountDatabaseHelper = AccountDatabaseHelper
                    .getInstance(context, VAULT_DB);
            adb = accountDatabaseHelper.getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        ContentValues cv = new ContentValues();
        try {
            // The insert is wrapped in a transaction, and the finally block always ends it.
            // Without setTransactionSuccessful the insert is rolled back.
            adb.beginTransaction();
                // ##STEP2A_1 ACCOUNT
            cv.put(ACCOUNT_NAME, VaultUtils.cryptString(true , name));
                //##STEP2A_2 PASSWORD
            if (!TextUtils.isEmpty(accountPassword)) {
                // Empty or null optional values are not put, so those columns get the table
                // default. The name is put even when empty.
                cv.put(ACCOUNT_PASSWORD, VaultUtils.cryptString(true , accountPassword));
            }

            if (!TextUtils.isEmpty(postivefile)) {
                cv.put(POSITIVE_PHOTO_FILE_PATH, VaultUtils.cryptString(true , postivefile));
            }

            if (!TextUtils.isEmpty(backfile)) {
                cv.put(BACK_PHOTO_FILE_PATH, VaultUtils.cryptString(true , backfile));
            }

            if (!TextUtils.isEmpty(audiofile)) {
                cv.put(AUDIO_FILE_PATH, VaultUtils.cryptString(true , audiofile));
            }

            // SQLiteDatabase.insert returns -1 on a failed insert rather than throwing, so -1 can
            // come from here as well as from the open failure.
            seqNumber = adb.insert(TABLE_DRIVER_LICENSE_ACCOUNTS, null, cv);
            adb.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {

        } catch (Exception e) {

        } finally {
            if (adb != null) {
                adb.endTransaction();
                adb.close();
            }
        }
        return seqNumber;
    }

    /**
     * Overwrites only the audio path of the row with the given id. It returns the number of rows
     * updated, -1 for a negative id or a database that cannot be opened, and 0 after a swallowed
     * exception. Non-numeric ids throw from parseInt.
     */
    public static int updateAudioPath(final Context context, String id, String audioFilePath) {
        int ret = 0;
        int id_value = Integer.parseInt(id);
        if (id_value < 0) {
            return -1;
        } else {
            SQLiteDatabase adb;
            try{
                AccountDatabaseHelper accountDatabaseHelper = AccountDatabaseHelper
                        .getInstance(context, VAULT_DB);
                adb = accountDatabaseHelper.getWritableDatabase();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
                return -1;
            }
            try {
                ContentValues cv = new ContentValues();
                final String mSelectionArgs[] = {id};
                // Unlike insertAccount, there is no emptiness check, so the value passed in is
                // always encrypted and written.
                cv.put(AUDIO_FILE_PATH, VaultUtils.cryptString(true, audioFilePath));//update record...
                adb.beginTransaction();
                // An id with no matching row updates nothing and returns 0.
                ret = adb.update(TABLE_DRIVER_LICENSE_ACCOUNTS, cv, _ID + "=?", mSelectionArgs);
                adb.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                if (adb != null) {
                    adb.endTransaction();
                    adb.close();
                }
            }
        }
        return ret;
    }


    /**
     * Values are encrypted as insertAccount stores them. Return codes match updateAudioPath.
     */
    public static int updateAccount(final Context context, String id, String accountName, String accountPassword, String driver_license_PossitivePhotoFilePath,
            String driver_license_BackPhotoFilePath , String driver_license_AudioFilePath) {
            /*
            For here we do not need to do anything with media resources...
            We will overwrite this information.
             */
        int ret = 0;
        // A negative id returns -1 at once, and the database is never opened.
        int id_value = Integer.parseInt(id);
        if (id_value < 0) {
            return -1;
        } else {
            SQLiteDatabase adb;
            try{
            AccountDatabaseHelper accountDatabaseHelper = AccountDatabaseHelper
                    .getInstance(context, VAULT_DB);
            adb = accountDatabaseHelper.getWritableDatabase();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
                return -1;
            }
            try {
                ContentValues cv = new ContentValues();
                final String mSelectionArgs[] = {id};
                // The name is always overwritten with its encrypted form, even when accountName is
                // empty.
                cv.put(ACCOUNT_NAME, VaultUtils.cryptString(true, accountName));//update record...
                //##STEP2A_2 PASSWORD
                if (!TextUtils.isEmpty(accountPassword)) {
                    cv.put(ACCOUNT_PASSWORD, VaultUtils.cryptString(true, accountPassword));
                }

                // Empty optional arguments are left out of cv, so their columns keep their current
                // values instead of being cleared.
                if (!TextUtils.isEmpty(driver_license_PossitivePhotoFilePath)) {
                    cv.put(POSITIVE_PHOTO_FILE_PATH, VaultUtils.cryptString(true, driver_license_PossitivePhotoFilePath));
                }

                if (!TextUtils.isEmpty(driver_license_BackPhotoFilePath)) {
                    cv.put(BACK_PHOTO_FILE_PATH, VaultUtils.cryptString(true, driver_license_BackPhotoFilePath));
                }

                if (!TextUtils.isEmpty(driver_license_AudioFilePath)) {
                    cv.put(AUDIO_FILE_PATH, VaultUtils.cryptString(true, driver_license_AudioFilePath));
                }
                //START UPDATING OF RECORDS...
                adb.beginTransaction();
                // The row is chosen by _id. The transaction only spans the update itself, since cv
                // is built before it begins.
                ret = adb.update(TABLE_DRIVER_LICENSE_ACCOUNTS, cv, _ID + "=?", mSelectionArgs);
                adb.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                if (adb != null) {
                    adb.endTransaction();
                    adb.close();
                }
            }
        }
        return ret;
    }





    /**
     * Paths are encrypted as insertAccount stores them. Return codes match updateAudioPath.
     */
    public static int updatePhotoPaths(final Context context, String id, String driver_license_PossitivePhotoFilePath, String driver_license_BackPhotoFilePath) {
        // Both photo columns are written on every call, with no emptiness check, unlike
        // updateAccount. Return values follow updateAudioPath: the rows updated, -1 or 0.
        int ret = 0;
        int id_value = Integer.parseInt(id);
        if (id_value < 0) {
            return -1;
        } else {
            SQLiteDatabase adb;
            try{
                AccountDatabaseHelper accountDatabaseHelper = AccountDatabaseHelper
                        .getInstance(context, VAULT_DB);
                adb = accountDatabaseHelper.getWritableDatabase();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
                return -1;
            }
            try {
                ContentValues cv = new ContentValues();
                final String mSelectionArgs[] = {id};
                // Both paths are encrypted before the transaction starts, and either may be empty.
                cv.put(POSITIVE_PHOTO_FILE_PATH, VaultUtils.cryptString(true, driver_license_PossitivePhotoFilePath));
                cv.put(BACK_PHOTO_FILE_PATH, VaultUtils.cryptString(true, driver_license_BackPhotoFilePath));
                //START UPDATING OF RECORDS...
                adb.beginTransaction();
                // The update runs against the row whose _id matches id. An id with no matching row
                // returns 0.
                ret = adb.update(TABLE_DRIVER_LICENSE_ACCOUNTS, cv, _ID + "=?", mSelectionArgs);
                adb.setTransactionSuccessful();
            } catch (Exception e) {

            } finally {
                if (adb != null) {
                    adb.endTransaction();
                    adb.close();
                }
            }
        }
        return ret;
    }
}
