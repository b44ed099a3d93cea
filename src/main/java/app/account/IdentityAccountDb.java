/*
 * Stores identity-card account rows (name, number, validity, two photo paths and an audio path) in
 * identityaccountstable of AccountManage.db. Text written by the insert and update methods is
 * encrypted with VaultUtils.cryptString, and the read methods decrypt it. Every method is static,
 * obtains its own database through AccountDatabaseHelper and closes it before returning, so no
 * connection is shared between calls. Writes run inside a transaction that is ended and closed in
 * a finally block, and most failures are caught so callers get a count, row id, -1, 0 or null.
 * migrateAccounts copies every row into netdbname.db, either verbatim or re-encrypted with a
 * caller-supplied key.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountRecord3;
import app.util.VaultUtils;
import app.common.util.MediaFileManager;

import java.io.File;

/**
 * 账户安全db,用户存储账户安全（身份证）相关字段
 */
public class IdentityAccountDb {

    /**
     * Both databases live in filesPath + "/.data/". rewriteFilePaths runs on the target first,
     * then the source is opened for reading; only SQLiteCantOpenDatabaseException from these two
     * steps is caught here, and it ends the migration with nothing copied. All rows are read into
     * memory, and the source is closed before the target is opened for writing.
     */
    public static void migrateAccounts(Context context, byte[] key, String oldStoreDir, String filesPath, boolean isUnEncryptAndroidQArrcount) {
        String filesDb = filesPath + "/.data/";
        SQLiteDatabase accountDb = null;
        SQLiteDatabase oldDb = null;
        try {
            AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", filesDb).rewriteFilePaths(context, filesPath, "identityaccountstable", key);
            oldDb = AccountDatabaseHelper.getInstanceForKey(context, "AccountManage.db", filesDb).getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return;
        }
        Cursor cursor = null;
        AccountRecord3[] accounts;
        try {
            // Every column is selected because _id and all six fields are carried over; the array
            // below is sized from getCount, so each row read gets exactly one slot.
            cursor = oldDb.rawQuery("SELECT * FROM identityaccountstable", null);
            if (cursor != null) {
                int count = cursor.getCount();
                accounts = new AccountRecord3[count];

                // When the flag is true, stored values are copied unchanged, with no decryption
                // and no path rewriting; otherwise each value is decrypted with the keyless
                // cryptString and re-encrypted with key.
                if (isUnEncryptAndroidQArrcount) {
                    int index = 0;
                    while (cursor.moveToNext()) {
                        accounts[index] = new AccountRecord3(
                                cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("identityname")),
                                cursor.getString(cursor.getColumnIndexOrThrow("identitynumber")),
                                cursor.getString(cursor.getColumnIndexOrThrow("term_of_validity")),
                                cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath")),
                                cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath")),
                                cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath")));
                        index = index + 1;
                    }

                    // Setting oldDb to null after closing it keeps the finally block from closing
                    // the source a second time.
                    cursor.close();
                    if (oldDb.isOpen()) {
                        oldDb.close();
                        oldDb = null;
                    }
                    // The target comes from the same keyed helper and file name that
                    // rewriteFilePaths used above.
                    accountDb = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", filesDb).getWritableDatabase();

                    // Each row is inserted in its own transaction, so rows already committed stay
                    // in the target if a later one throws. A null slot, left if fewer rows were
                    // read than getCount reported, is skipped.
                    for (int i = 0; i < count; i++) {
                        AccountRecord3 tmp = accounts[i];
                        if (tmp != null) {
                            ContentValues values = new ContentValues();
                            accountDb.beginTransaction();
                            values.put("identityname", tmp.getName());
                            values.put("identitynumber", tmp.getIdentityNumber());
                            values.put("term_of_validity", tmp.getTermOfValidity());
                            // Empty or null paths are left out of values, so this insert does not
                            // set those columns.
                            if (!TextUtils.isEmpty(tmp.getPositivePhotoPath())) {
                                values.put("positive_photo_filepath", tmp.getPositivePhotoPath());
                            }

                            if (!TextUtils.isEmpty(tmp.getBackPhotoPath())) {
                                values.put("back_photo_filepath", tmp.getBackPhotoPath());
                            }

                            if (!TextUtils.isEmpty(tmp.getAudioPath())) {
                                values.put("audio_filepath", tmp.getAudioPath());
                            }

                            // SQLiteDatabase.insert returns -1 instead of throwing when a row
                            // cannot be inserted, so the loop simply continues with the next row.
                            accountDb.insert("identityaccountstable", null, values);
                            accountDb.setTransactionSuccessful();
                            accountDb.endTransaction();
                        }
                    }
                } else { // 先解密出所有数据，再用传入的密钥加密后存储到新库
                    // oldDirName is the last path segment of filesPath: for "/a/b/files" it is
                    // "files". With no separator, lastIndexOf returns -1 and the whole string is
                    // used.
                    String oldDirName = filesPath.substring(filesPath.lastIndexOf(File.separator) + 1);
                    int i = 0;
                    while (cursor.moveToNext()) {
                        // Decryption uses the keyless cryptString, the same call the insert and
                        // update methods use when writing AccountManage.db.
                        accounts[i] = new AccountRecord3(
                                cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                                VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("identityname"))),
                                VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("identitynumber"))),
                                VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("term_of_validity"))),
                                VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))),
                                VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))),
                                VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
                        i = i + 1;
                    }

                    cursor.close();
                    if (oldDb.isOpen()) {
                        oldDb.close();
                        oldDb = null;
                    }
                    accountDb = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", filesDb).getWritableDatabase();
                    for (int index = 0; index < count; index++) {
                        AccountRecord3 account = accounts[index];
                        if (account != null) {
                            ContentValues values = new ContentValues();
                            accountDb.beginTransaction();
                            // Name, number and validity are always written, encrypted with the
                            // caller's key through cryptWithKey rather than the default
                            // cryptString.
                            values.put("identityname", VaultUtils.cryptWithKey(true, account.getName(), key));
                            values.put("identitynumber", VaultUtils.cryptWithKey(true, account.getIdentityNumber(), key));
                            values.put("term_of_validity", VaultUtils.cryptWithKey(true, account.getTermOfValidity(), key));
                            if (!TextUtils.isEmpty(account.getPositivePhotoPath())) {
                                // Every occurrence of oldStoreDir in the path is replaced by
                                // oldDirName before encryption. For example, with oldStoreDir
                                // "/old/store" and filesPath "/a/b/files", "/old/store/p.jpg"
                                // becomes "files/p.jpg".
                                values.put("positive_photo_filepath", VaultUtils.cryptWithKey(true,
                                        account.getPositivePhotoPath().replace(oldStoreDir, oldDirName), key));
                            }
                            if (!TextUtils.isEmpty(account.getBackPhotoPath())) {
                                values.put("back_photo_filepath", VaultUtils.cryptWithKey(
                                        true, account.getBackPhotoPath().replace(oldStoreDir, oldDirName), key));
                            }
                            if (!TextUtils.isEmpty(account.getAudioPath())) {
                                values.put("audio_filepath", VaultUtils.cryptWithKey(true,
                                        account.getAudioPath().replace(oldStoreDir, oldDirName), key));
                            }
                            accountDb.insert("identityaccountstable", null, values);
                            accountDb.setTransactionSuccessful();
                            accountDb.endTransaction();
                        }
                    }
                }
                // The target is closed on the success path, and nulling it stops the finally block
                // from closing it again.
                if (accountDb != null && accountDb.isOpen()) {
                    accountDb.close();
                    accountDb = null;
                }
            }
        } catch (Exception exception) {
            // Any failure while reading or copying ends the migration; rows committed by earlier
            // per-row transactions remain in the target.
            exception.printStackTrace();
            // 迁移失败时只释放资源
        } finally {
            // These closes matter on the early-exit and exception paths; on success both databases
            // were already closed and nulled.
            if (cursor != null) {
                cursor.close();
            }
            if (oldDb != null && oldDb.isOpen()) {
                oldDb.close();
            }
            if (accountDb != null && accountDb.isOpen()) {
                accountDb.close();
            }
        }
    }

    /**
     * 删除指定身份证账户，通过AccountId
     *
     * @return 返回被删除的行数
     */
    public static int deleteAccount(final Context context, String strId) {
        // 参数校验
        int id = Integer.parseInt(strId);
        // Integer.parseInt runs before this check and throws NumberFormatException to the caller
        // when strId is not numeric; a negative id returns -1 without opening the database.
        if (id < 0) {
            return -1;
        }
        Cursor cursor = null;
        final SQLiteDatabase db;
        try {
            // A database that cannot be opened also returns -1, so callers cannot tell it apart
            // from a negative id.
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e1) {
            e1.printStackTrace();
            return -1;
        }
        int nRet = 0;
        AccountRecord3 accountRecord = null;
        try {
            // The row is read before deletion because its stored file paths are needed afterwards.
            // SQLite matches column names case-insensitively, so "_ID" is the _id column.
            cursor = db.rawQuery(new String(("SELECT * FROM identityaccountstable" + " WHERE " + "_ID" + "=?")), new String[]{
                    strId
            });

            if (cursor != null) {
                // If no row matches, moveToFirst returns false and getInt throws; the catch below
                // then leaves accountRecord null, which later prevents any file deletion.
                cursor.moveToFirst();
                accountRecord = new AccountRecord3(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("identityname"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("identitynumber"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("term_of_validity"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
            }
        } catch (Exception exception) {
            // 查询失败时记录保持为空
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The delete runs even when the read above failed or found nothing, but in that case the
        // files are kept.
        try {
            db.beginTransaction();
            // nRet becomes the number of rows removed, 0 when no row matches.
            nRet = db.delete("identityaccountstable", "_id=?", new String[]{
                    strId
            });
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            // 删除失败时返回当前结果
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached, otherwise it
            // rolls the delete back. The database is closed here and is not used again in this
            // method.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        // 记录不存在时不删除文件
        if (accountRecord != null && nRet > 0) {
            // Files are removed only once the row is deleted.
            if (!TextUtils.isEmpty(accountRecord.getAudioPath())) {
                // Each file is deleted independently; an empty path skips only that one file.
                MediaFileManager.deleteFileByPath(accountRecord.getAudioPath());
            }

            if (!TextUtils.isEmpty(accountRecord.getPositivePhotoPath())) {
                MediaFileManager.deleteFileByPath(accountRecord.getPositivePhotoPath());
            }
            if (!TextUtils.isEmpty(accountRecord.getBackPhotoPath())) {
                MediaFileManager.deleteFileByPath(accountRecord.getBackPhotoPath());
            }
        }
        // Result is the number of rows deleted, 0 when none matched or the delete failed, or -1
        // for a negative id or an unopenable database.
        return nRet;
    }

    /**
     * 获得所有账号的id和身份证姓名
     *
     * @return {@link AccountRecord3}
     */
    public static AccountRecord3[] getAllAccounts(Context context) {

        // Each record gets only _id and the decrypted name; its other fields keep whatever the
        // no-argument constructor sets.
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper
                    .getInstance(context, "AccountManage.db")
                    .getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e1) {
            e1.printStackTrace();
            // Callers must handle null, which is returned here, for a null cursor, and for an
            // empty table.
            return null;
        }
        Cursor cursor = null;
        AccountRecord3[] accounts = null;
        try {
            StringBuilder sqlSB = new StringBuilder();
            sqlSB.append("SELECT ");
            sqlSB.append("_id" + ",");
            sqlSB.append("identityname");
            sqlSB.append(" FROM ");
            sqlSB.append("identityaccountstable");
            cursor = db.rawQuery(sqlSB.toString(), null);

            if (cursor == null) {
                return null;
            }
            int loopCount = 0;
            while (cursor.moveToNext()) {
                // The array is allocated lazily on the first row, so an empty table leaves
                // accounts null and the method returns null rather than a zero-length array.
                if (accounts == null) {
                    int count = cursor.getCount();
                    accounts = new AccountRecord3[count];
                }

                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String username = cursor.getString(cursor
                        .getColumnIndexOrThrow("identityname"));
                username = VaultUtils.cryptString(false, username);
                AccountRecord3 record = new AccountRecord3();
                record.setId(id);
                record.setIdentityName(username);

                // loopCount stays below the array length because each moveToNext step is one of
                // the getCount rows.
                accounts[loopCount] = record;
                loopCount++;
            }
        } catch (Exception exception) {
            // 出错时返回已读取的部分
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // After a mid-loop error the returned array keeps its full getCount length, with null
        // slots after the last row read.
        return accounts;
    }

    /**
     * Reads one row by _id and returns it with all six fields decrypted. A missing row makes
     * moveToFirst fail and getInt throw, which the catch turns into null, the same result as an
     * unopenable database.
     */
    public static AccountRecord3 getAccount(Context context, long identityID) {
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
        } catch (SQLiteCantOpenDatabaseException e1) {
            e1.printStackTrace();
            return null;
        }
        Cursor cursor = null;
        AccountRecord3 record = null;
        try {
            cursor = db.rawQuery(new String(("SELECT * FROM identityaccountstable" + " WHERE " + "_ID" + "=?")), new String[]{
                    String.valueOf(identityID)
            });

            if (cursor != null) {
                cursor.moveToFirst();
                record = new AccountRecord3(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("identityname"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("identitynumber"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("term_of_validity"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))),
                        VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
            }
        } catch (Exception exception) {
            // 查询失败时返回null
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return record;
    }

    /**
     * 向数据库中插入身份证账号信息
     * 身份证姓名、身份证号码、身份证有效期加密后写入，照片路径和录音文件路径为空时不写入；
     *
     * @return 新插入记录的行ID
     */
    public static long insertAccount(Context context, String identityName, String identityNumber, String identityValidTime,
                                     String identityPositivePhotoPath, String identityBackPhotoPath, String audioPath) {
        // nRet starts at 0, so an exception thrown before insert returns 0. insert itself returns
        // the new row id or -1 on failure, and -1 is also returned when the database cannot be
        // opened.
        long nRet = 0;
        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e1) {
            e1.printStackTrace();
            return -1;
        }
        ContentValues values = new ContentValues();
        try {
            // Fields are encrypted with the keyless cryptString, not the key used by
            // migrateAccounts, so rows written here are read back by the keyless decrypt in
            // getAccount.
            db.beginTransaction();
            // 设置插入值
            values.put("identityname", VaultUtils.cryptString(true, identityName));
            values.put("identitynumber", VaultUtils.cryptString(true, identityNumber));
            values.put("term_of_validity", VaultUtils.cryptString(true, identityValidTime));
            // Empty or null paths are not put into values, so those columns are not set on the new
            // row.
            if (!TextUtils.isEmpty(identityPositivePhotoPath)) {
                values.put("positive_photo_filepath", VaultUtils.cryptString(true, identityPositivePhotoPath));
            }
            if (!TextUtils.isEmpty(identityBackPhotoPath)) {
                values.put("back_photo_filepath", VaultUtils.cryptString(true, identityBackPhotoPath));
            }
            if (!TextUtils.isEmpty(audioPath)) {
                values.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
            }
            nRet = db.insert("identityaccountstable", null, values);
            db.setTransactionSuccessful();

        } catch (SQLiteConstraintException exception) {
            // 约束冲突时返回当前结果
        } catch (Exception exception) {
            // 插入失败时返回当前结果
        } finally {
            // If setTransactionSuccessful was not reached, endTransaction rolls the insert back
            // even when insert already returned a row id.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return nRet;
    }

    /**
     * Rewrites only audio_filepath of the given row. Unlike updateAccount, the column is written
     * with cryptString of audioPath whatever its value, empty included. A non-numeric id throws
     * NumberFormatException from the check below; a negative id or an unopenable database returns
     * -1, otherwise the result is the number of rows updated, 0 when none matched or the update
     * failed.
     */
    public static int updateAudioPath(Context context, String id, String audioPath) {

        int nRet = 0;
        // 参数校验
        if (Integer.parseInt(id) < 0)
            return -1;

        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e1) {
            e1.printStackTrace();
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            String whereCondition = "_id=?";
            String id2 = id;
            String[] selectionArgs = { id2 };
            values.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
            db.beginTransaction();
            nRet = db.update("identityaccountstable", values, whereCondition, selectionArgs);
            db.setTransactionSuccessful();

        } catch (Exception exception) {
            // 更新失败时返回当前结果
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return nRet;
    }


    /**
     * 根据输入参数指定需要更新的AccountID中指定的身份证账号信息
     * 身份证正面照片路径、反面照片路径、录音文件路径为空时不更新该字段；
     *
     * @return 成功更新一条记录的行数
     */
    public static int updateAccount(Context context, String identityAccountId, String identityName, String identityNumber, String identityValidTime,
                                    String identityPositivePhotoPath, String identityBackPhotoPath, String audioPath) {
        // parseInt on the id throws NumberFormatException to the caller for non-numeric input; a
        // negative id returns -1 before the database is opened.
        int nRet = 0;
        // 参数校验
        if (Integer.parseInt(identityAccountId) < 0)
            return -1;

        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e1) {
            e1.printStackTrace();
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            String whereCondition = "_id=?";
            String id = identityAccountId;
            String[] selectionArgs = { id };
            // 设置更新值
            values.put("identityname", VaultUtils.cryptString(true, identityName));
            values.put("identitynumber", VaultUtils.cryptString(true, identityNumber));
            values.put("term_of_validity", VaultUtils.cryptString(true, identityValidTime));
            if (!TextUtils.isEmpty(identityPositivePhotoPath)) {
                values.put("positive_photo_filepath", VaultUtils.cryptString(true, identityPositivePhotoPath));
            }
            if (!TextUtils.isEmpty(identityBackPhotoPath)) {
                values.put("back_photo_filepath", VaultUtils.cryptString(true, identityBackPhotoPath));
            }
            if (!TextUtils.isEmpty(audioPath)) {
                values.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
            }
            db.beginTransaction();
            // nRet is the number of rows updated, 0 when the id does not exist or the update
            // failed.
            nRet = db.update("identityaccountstable", values, whereCondition, selectionArgs);
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            // 更新失败时返回当前结果
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return nRet;
    }


    /**
     * 根据输入参数指定需要更新的AccountID中指定的照片信息
     *
     * @return 成功更新一条记录的行数
     */
    public static int updatePhotoPaths(Context context, String identityAccountId, String identityPositivePhotoPath,
                                       String identityBackPhotoPath) {
        // Both photo columns are replaced unconditionally, unlike updateAccount which skips empty
        // paths; the text fields and audio path are not touched.
        int nRet = 0;
        // 参数校验
        if (Integer.parseInt(identityAccountId) < 0)
            return -1;

        SQLiteDatabase db;
        try {
            db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e1) {
            e1.printStackTrace();
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            String whereCondition = "_id=?";
            String[] selectionArgs = {identityAccountId};
            // 设置更新值
            values.put("positive_photo_filepath", VaultUtils.cryptString(true, identityPositivePhotoPath));
            values.put("back_photo_filepath", VaultUtils.cryptString(true, identityBackPhotoPath));

            db.beginTransaction();
            nRet = db.update("identityaccountstable", values, whereCondition, selectionArgs);
            db.setTransactionSuccessful();

        } catch (Exception exception) {
            // 更新失败时返回当前结果
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        // Returns rows updated, 0 when no row matched or the update failed, or -1 for a negative
        // id or an unopenable database.
        return nRet;
    }
}
