/*
 * Stores, reads, updates and deletes encrypted account records in the
 * social_security_accountstable table of the "AccountManage.db" database, and copies every record
 * into another database under a destination folder. Each public method gets its database from
 * AccountDatabaseHelper, does one job and closes the database before returning, so no connection
 * is held between calls. Text columns are encrypted with VaultUtils.cryptString(true, ...) on
 * write and decrypted with cryptString(false, ...) on read, and cryptedGetAccount turns one cursor
 * row back into a SecurityAccount. Failures mostly return a sentinel (-1, 0 or null) rather than
 * throw, except that a non-numeric id string throws NumberFormatException from Integer.parseInt.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.SecurityAccount;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * All members are static and hold no state, so calls can be made in any order; each one opens and
 * closes its own database handle.
 */
public class AccountDao3
{
  /**
   * Builds a SecurityAccount from the cursor's current row, passing _id as is and decrypting the
   * six text columns. The caller must first move the cursor onto a row. On an empty result the
   * cursor is not on a row, the column reads throw, and the callers' catch blocks leave their
   * account as null.
   */
  private static SecurityAccount cryptedGetAccount(Cursor cursor)
  {
    return new SecurityAccount(cursor
      .getInt(cursor.getColumnIndexOrThrow("_id")), 
      VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("social_security_name"))), 
      VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("socila_security_personal_name"))), 
      VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("socila_security_number"))), 
      VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))), 
      VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))), 
      VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
  }
  
  /**
   * Swaps the first folder segment equal to ssUsername for userName, matching it with separators
   * on both sides so partial names do not match. With ssUsername "bob", the path "/x/bobby/a.jpg"
   * has no "/bob/" segment, so it is returned unchanged.
   */
  private static String replaceUserFolder(String path, String ssUsername, String userName)
  {
    String segment = File.separator + ssUsername + File.separator;
    int index = path.indexOf(segment);
    if (index < 0) {
      return path;
    }
    return path.substring(0, index) + File.separator + userName + File.separator + path.substring(index + segment.length());
  }
  
  /**
   * Returns -1 for a negative id or a database that cannot be opened; otherwise returns the number
   * of rows deleted, which is 0 when the delete throws.
   */
  public static int deleteAccount(Context context, String _id)
  {
    if (Integer.parseInt(_id) < 0) {
      return -1;
    }
    
    String[] selectionArgs = { _id };
    SQLiteDatabase sqLiteDatabase = null;
    try {
      sqLiteDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return -1;
    }
    
    // The record is read before the delete so that its file paths are still known after the row is
    // gone.
    SecurityAccount account = null;

    Cursor cursor = null;
    
    try { cursor = sqLiteDatabase.rawQuery("SELECT * FROM social_security_accountstable WHERE _ID=?", selectionArgs);
      if (cursor != null) {
        // If no row matches, moveToFirst returns false, cryptedGetAccount throws and the empty
        // catch leaves account null. The delete still runs, but no files are removed.
        cursor.moveToFirst();
        account = cryptedGetAccount(cursor);
      }
    } catch (Exception e) { 
    
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    
    int deleteRows = 0;
    try {
      // The delete runs in its own transaction. setTransactionSuccessful is reached only when
      // delete returns normally, so endTransaction commits only in that case.
      sqLiteDatabase.beginTransaction();
      // The method returns this row count.
      deleteRows = sqLiteDatabase.delete("social_security_accountstable", "_id=?", selectionArgs);
      sqLiteDatabase.setTransactionSuccessful();
    }
    catch (Exception localException) { deleteRows = 0; } finally {
      // The database is closed here, before any file is touched; the cleanup below works only from
      // the paths already decrypted into account.
      if (sqLiteDatabase != null) {
        sqLiteDatabase.endTransaction();
        sqLiteDatabase.close();
      }
    }
    
    // Remove the files belonging to the account once its row is deleted
    if (null != account && deleteRows > 0) {
      // Each path is checked separately because optional paths are not stored when empty (see
      // insertAccount), so any of them may come back empty or null.
      if (!TextUtils.isEmpty(account.getAudioPath())) {
        MediaFileManager.deleteFileByPath(account.getAudioPath());
      }
      
      if (!TextUtils.isEmpty(account.getPositivePhotoPath())) {
        MediaFileManager.deleteFileByPath(account.getPositivePhotoPath());
      }
      
      if (!TextUtils.isEmpty(account.getBackPhotoPath())){
        MediaFileManager.deleteFileByPath(account.getBackPhotoPath());
      }
    }
    
    return deleteRows;
  }
  
  /**
   * Returns the decrypted record for _id. Returns null when the database cannot be opened, when no
   * row matches, or when decoding throws.
   */
  public static SecurityAccount getAccount(Context context, long _id)
  {
    SecurityAccount account = null;
    SQLiteDatabase sqLiteDatabase;
    try {
      sqLiteDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return null;
    }
    Cursor cursor = null;
    try
    {
      String[] selectionArgs = { String.valueOf(_id) };
      String sql = "SELECT * FROM social_security_accountstable WHERE _ID=?";
      cursor = sqLiteDatabase.rawQuery(sql, selectionArgs);
      
      if (cursor != null) {
        cursor.moveToFirst();
        
        account = cryptedGetAccount(cursor);
      }
    } catch (Exception localException) {} finally {
      if (cursor != null)
        cursor.close();
      if (sqLiteDatabase != null)
        sqLiteDatabase.close();
    }
    return account;
  }
  
  /**
   * Reads only _id and the decrypted name for each row, for listing. The other fields keep
   * whatever the no-argument SecurityAccount constructor gives them.
   */
  public static SecurityAccount[] getAllAccounts(Context context) {
    SecurityAccount[] SAccount = null;
    SQLiteDatabase sqLiteDatabase = null;
    try {
      sqLiteDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return null;
    }
    Cursor cursor = null;
    try { StringBuilder sql = new StringBuilder("SELECT _id,");
      
      sql.append("social_security_name");
      
      sql.append(" FROM ");
      sql.append("social_security_accountstable");
      cursor = sqLiteDatabase.rawQuery(sql.toString(), null);
      
      if (cursor == null)
        return null;
      int i = 0;
      while (cursor.moveToNext())
      {
        // The array is sized from getCount on the first row. With zero rows the loop never runs,
        // so the method returns null rather than an empty array.
        if (SAccount == null) {
          SAccount = new SecurityAccount[cursor.getCount()];
        }
        
        int _ID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String social_security_name = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("social_security_name")));
        
        SecurityAccount accountObj = new SecurityAccount();
        accountObj.setId(_ID);
        accountObj.setAccountName(social_security_name);
        
        // If a row throws partway through, the slots after index i stay null in the returned
        // array.
        SAccount[i] = accountObj;
        i++;
      }
    } catch (Exception localException) {
      // Rows read so far are still returned
    } finally
    {
      if (cursor != null) {
        cursor.close();
      }
      if (sqLiteDatabase != null) {
        sqLiteDatabase.close();
      }
    }
    
    return SAccount;
  }
  
  /**
   * Returns -1 if the database cannot be opened and 0 if an exception stops the insert. Otherwise
   * it returns what SQLiteDatabase.insert gives: the new row id, or -1 when the insert fails.
   */
  public static long insertAccount(Context context, String accountName, String personalName, String securityNum, String positivePhotoPath, String backPhotoPath, String recordPath)
  {
    SQLiteDatabase sqLiteDatabase;
    
    try
    {
      sqLiteDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return -1L;
    }
    
    long newID = 0L;
    
    ContentValues cv = new ContentValues();
    try {
      sqLiteDatabase.beginTransaction();
      // The account name is always written, even when empty. Each optional value is added only
      // when non-empty, so an empty argument leaves that column unset by this insert.
      cv.put("social_security_name", VaultUtils.cryptString(true, accountName));
      
      if (!TextUtils.isEmpty(personalName)) {
        cv.put("socila_security_personal_name", VaultUtils.cryptString(true, personalName));
      }
      
      if (!TextUtils.isEmpty(securityNum)) {
        cv.put("socila_security_number", VaultUtils.cryptString(true, securityNum));
      }
      
      if (!TextUtils.isEmpty(positivePhotoPath)) {
        cv.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoPath));
      }
      
      if (!TextUtils.isEmpty(backPhotoPath)) {
        cv.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoPath));
      }
      
      if (!TextUtils.isEmpty(recordPath)) {
        cv.put("audio_filepath", VaultUtils.cryptString(true, recordPath));
      }
      
      newID = sqLiteDatabase.insert("social_security_accountstable", null, cv);
      sqLiteDatabase.setTransactionSuccessful();
    }
    catch (SQLiteConstraintException localSQLiteConstraintException) {}
    catch (Exception localException) {}finally
    {
      if (sqLiteDatabase != null) {
        sqLiteDatabase.endTransaction();
        sqLiteDatabase.close();
      }
    }
    
    return newID;
  }
  
  /**
   * Returns -1 for a negative id or a database that cannot be opened, otherwise the number of rows
   * changed (0 on any exception). An empty optional argument adds no key, so update leaves that
   * column as it was; this method cannot clear a stored path or number.
   */
  public static int updateAccount(Context context, String _id, String accountName, String personalName, String securityNum, String positivePhotoPath, String backPhotoPath, String recordPath)
  {
    if (Integer.parseInt(_id) < 0) {
      return -1;
    }
    int updateRows = 0;
    SQLiteDatabase sqLiteDatabase = null;
    try {
      sqLiteDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return -1;
    }
    try {
      ContentValues values = new ContentValues();
      String[] whereArgs = { _id };
      values.put("social_security_name", VaultUtils.cryptString(true, accountName));
      
      if (!TextUtils.isEmpty(personalName)) {
        values.put("socila_security_personal_name", VaultUtils.cryptString(true, personalName));
      }
      
      if (!TextUtils.isEmpty(securityNum)) {
        values.put("socila_security_number", VaultUtils.cryptString(true, securityNum));
      }
      
      if (!TextUtils.isEmpty(positivePhotoPath)) {
        values.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoPath));
      }
      
      if (!TextUtils.isEmpty(backPhotoPath)) {
        values.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoPath));
      }
      
      if (!TextUtils.isEmpty(recordPath)) {
        values.put("audio_filepath", VaultUtils.cryptString(true, recordPath));
      }
      
      // All values are encrypted before the transaction starts, so only the update itself runs
      // inside it.
      sqLiteDatabase.beginTransaction();
      updateRows = sqLiteDatabase.update("social_security_accountstable", values, "_id=?", whereArgs);
      sqLiteDatabase.setTransactionSuccessful();
    }
    catch (Exception localException) {} finally
    {
      if (sqLiteDatabase != null) {
        sqLiteDatabase.endTransaction();
        sqLiteDatabase.close();
      }
    }
    return updateRows;
  }
  
  /**
   * Same return rules as updateAccount, but the audio path is written without an emptiness check,
   * so whatever cryptString returns for the given value replaces the stored one.
   */
  public static int updateAudioPath(Context context, String _id, String audioPath) {
    if (Integer.parseInt(_id) < 0) {
      return -1;
    }
    int updateRows = 0;
    SQLiteDatabase sqLiteDatabase = null;
    try {
      sqLiteDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return -1;
    }
    try {
      ContentValues values = new ContentValues();
      String[] whereArgs = { _id };
      values.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
      
      sqLiteDatabase.beginTransaction();
      updateRows = sqLiteDatabase.update("social_security_accountstable", values, "_id=?", whereArgs);
      sqLiteDatabase.setTransactionSuccessful();
    }
    catch (Exception localException) {} finally
    {
      if (sqLiteDatabase != null) {
        sqLiteDatabase.endTransaction();
        sqLiteDatabase.close();
      }
    }
    return updateRows;
  }
  
  /**
   * Both photo columns are always written together, even when one of the arguments is empty,
   * unlike updateAccount which skips empty values.
   */
  public static int updatePhotoPaths(Context context, String _id, String positivePhotoPath, String backPhotoPath) {
    if (Integer.parseInt(_id) < 0) {
      return -1;
    }
    int updateRows = 0;
    SQLiteDatabase sqLiteDatabase = null;
    try {
      sqLiteDatabase = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return -1;
    }
    try {
      ContentValues values = new ContentValues();
      String[] whereArgs = { _id };
      values.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoPath));
      values.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoPath));
      
      sqLiteDatabase.beginTransaction();
      updateRows = sqLiteDatabase.update("social_security_accountstable", values, "_id=?", whereArgs);
      sqLiteDatabase.setTransactionSuccessful();
    }
    catch (Exception localException) {} finally
    {
      if (sqLiteDatabase != null) {
        sqLiteDatabase.endTransaction();
        sqLiteDatabase.close();
      }
    }
    return updateRows;
  }
  
  /**
   * Reads every row of social_security_accountstable into memory, then inserts each one into the
   * "netdbname.db" database opened for destDbPath. When decryptAndEncrypt is true the stored
   * ciphertext is copied as it is. When it is false each field is decrypted, file paths are moved
   * from ssUsername's folder to the destination user's folder, and each field is re-encrypted with
   * destKey.
   */
  public static void copyAccounts(Context destContext, byte[] destKey, String ssUsername, String destPath, boolean decryptAndEncrypt)
  {
    // With destPath "/v/alice" the databases are looked up in "/v/alice/.data/".
    String destDbPath = destPath + "/" + ".data/";

    SecurityAccount[] securityAccount = null;
    
    SQLiteDatabase accountsDb = null;
    SQLiteDatabase destDb = null;
    try
    {
      // rewriteFilePaths runs on the destination helper before the source is read. If either
      // database cannot be opened, the method returns without copying anything.
      AccountDatabaseHelper
        .getInstanceForKey(destContext, "netdbname.db", destDbPath)
        .rewriteFilePaths(destContext, destPath, "social_security_accountstable", destKey);
      accountsDb = AccountDatabaseHelper.getInstanceForKey(destContext, "AccountManage.db", destDbPath).getReadableDatabase();
    }
    catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return;
    }
    
    Cursor cursor = null;
    try
    {
      String sql = "SELECT * FROM social_security_accountstable";
      cursor = accountsDb.rawQuery(sql, null);
      
      if (cursor == null) {
        return;
      }
      
      // The array length equals the row count, so both copy loops can index it by the row position
      // without overrunning it.
      int length = cursor.getCount();
      
      securityAccount = new SecurityAccount[length];
      int i; if (decryptAndEncrypt)
      {
        // Rows are copied as they are stored
        i = 0;
        while (cursor.moveToNext()) {
          securityAccount[i] = new SecurityAccount(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("social_security_name")), cursor.getString(cursor.getColumnIndexOrThrow("socila_security_personal_name")), cursor.getString(cursor.getColumnIndexOrThrow("socila_security_number")), cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath")), cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath")), cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath")));
          
          i++;
        }
        
        // The source cursor and database are closed before the destination is opened for writing.
        cursor.close();
        accountsDb.close();
        
        ContentValues cv = null;
        
        destDb = AccountDatabaseHelper.getInstanceForKey(destContext, "netdbname.db", destDbPath)
          .getWritableDatabase(); int j = 0;
        for (j = 0; j < length; j++) {
          cv = new ContentValues();
          SecurityAccount account = securityAccount[j];
          
          if (account != null) {
            // Each row is inserted in its own transaction. An exception partway through leaves the
            // rows already inserted in place and jumps to the catch below.
            destDb.beginTransaction();
            cv.put("social_security_name", account.getName());
            if (!TextUtils.isEmpty(account.getPersonalName())) {
              cv.put("socila_security_personal_name", account.getPersonalName());
            }
            
            if (!TextUtils.isEmpty(account.getSecurityNumber())) {
              cv.put("socila_security_number", account.getSecurityNumber());
            }
            
            if (!TextUtils.isEmpty(account.getPositivePhotoPath())) {
              cv.put("positive_photo_filepath", account.getPositivePhotoPath());
            }
            
            if (!TextUtils.isEmpty(account.getBackPhotoPath())) {
              cv.put("back_photo_filepath", account.getBackPhotoPath());
            }
            
            if (!TextUtils.isEmpty(account.getAudioPath())) {
              cv.put("audio_filepath", account.getAudioPath());
            }
            
            destDb.insert("social_security_accountstable", null, cv);
            destDb.setTransactionSuccessful();
            destDb.endTransaction();
          } }
      } else {
        int j;
        
        // Rows are decrypted, re-encrypted with the destination key, and file paths moved to the destination user folder
        String userName = destPath.substring(destPath
          .lastIndexOf(File.separator) + 1);
        
        i = 0;
        while (cursor.moveToNext()) {
          securityAccount[i] = new SecurityAccount(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("social_security_name"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("socila_security_personal_name"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("socila_security_number"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
          
          i++;
        }
        cursor.close();
        accountsDb.close();
        
        ContentValues cv = null;
        
        destDb = AccountDatabaseHelper.getInstanceForKey(destContext, "netdbname.db", destDbPath)
          .getWritableDatabase();
        j = 0;
        for (j = 0; j < length; j++) {
          cv = new ContentValues();
          SecurityAccount account = securityAccount[j];
          
          if (account != null) {
            destDb.beginTransaction();
            cv.put("social_security_name", VaultUtils.cryptWithKey(true, account.getName(), destKey));
            if (!TextUtils.isEmpty(account.getPersonalName())) {
              cv.put("socila_security_personal_name", VaultUtils.cryptWithKey(true, account.getPersonalName(), destKey));
            }
            
            if (!TextUtils.isEmpty(account.getSecurityNumber())) {
              cv.put("socila_security_number", VaultUtils.cryptWithKey(true, account.getSecurityNumber(), destKey));
            }
            
            if (!TextUtils.isEmpty(account.getPositivePhotoPath())) {
              // Only the first folder segment equal to ssUsername is swapped. With ssUsername "bob"
              // and userName "alice", "/x/bob/bob.jpg" becomes "/x/alice/bob.jpg"; the same holds
              // for the back photo and audio paths.
              cv.put("positive_photo_filepath", VaultUtils.cryptWithKey(true, replaceUserFolder(account.getPositivePhotoPath(), ssUsername, userName), destKey));
            }
            
            if (!TextUtils.isEmpty(account.getBackPhotoPath())) {
              cv.put("back_photo_filepath", VaultUtils.cryptWithKey(true, replaceUserFolder(account.getBackPhotoPath(), ssUsername, userName), destKey));
            }
            
            if (!TextUtils.isEmpty(account.getAudioPath())) {
              cv.put("audio_filepath", VaultUtils.cryptWithKey(true, replaceUserFolder(account.getAudioPath(), ssUsername, userName), destKey));
            }
            
            destDb.insert("social_security_accountstable", null, cv);
            destDb.setTransactionSuccessful();
            destDb.endTransaction();
          }
        }
      }
    } catch (Exception localException) {
      localException.printStackTrace();
      if (cursor != null) {
        cursor.close();
      }
      
      if (accountsDb != null) {
        accountsDb.close();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (accountsDb != null) {
        accountsDb.close();
      }
    }
    
    // The destination database is closed outside the try, so it is also closed when the copy stops
    // on an exception after it was opened.
    if (destDb != null) {
      destDb.close();
    }
  }
}
