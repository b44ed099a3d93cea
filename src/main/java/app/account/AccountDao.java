/*
 * Stores, reads, updates and deletes account rows in the database_accountstable table of
 * AccountManage.db through static methods that each get a handle from AccountDatabaseHelper and
 * close it in a finally block. Values pass through VaultUtils.cryptString with true before every
 * write and with false after every read, so callers supply and receive plain values. Inserts and
 * full updates leave empty optional fields out, and deletion also removes the audio and photo
 * files named in the row. migrateAccounts copies the rows into netdbname.db, either re-encoded
 * with a caller key and with rewritten file paths, or as the stored strings unchanged.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountData;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * Has no fields, so calls share nothing but the database files; each method gets and closes its
 * own handle, and nothing here coordinates concurrent callers.
 */
public class AccountDao {

  /**
   * Copies all accounts from AccountManage.db into netdbname.db. Unless useOldPath is set,
   * the values are decrypted and encrypted again with the given key, and file paths are rewritten.
   */
  public static void migrateAccounts(final Context context, byte[] key, String OldPictureLocationString, String fileConfigPath, boolean useOldPath) {
    // Holds whichever handle is currently open, the source for reading and later the target for
    // writing, so the finally block closes exactly that one.
    SQLiteDatabase db=null;
    Cursor cursor = null;
    int count = 0;
    try {
      // The target helper's rewriteFilePaths runs before the source is opened; if either helper
      // cannot open its file, the method returns at once with nothing copied and no error reported
      // to the caller.
      AccountDatabaseHelper.getInstanceForKey(context,"netdbname.db", fileConfigPath + "/.data/")
          .rewriteFilePaths(context,fileConfigPath, "database_accountstable", key);
      // Both databases live in the same directory, e.g. fileConfigPath "/sdcard/vault" gives
      // "/sdcard/vault/.data/" for source and target alike.
      db = AccountDatabaseHelper.getInstanceForKey(context,"AccountManage.db", fileConfigPath + "/.data/").getReadableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return;
    }
    try {
      StringBuilder query = new StringBuilder("SELECT * FROM ");
      query.append("database_accountstable");
      cursor = db.rawQuery(query.toString(),null);
      if (cursor == null) {
        return;
      }
      // The array is sized from the row count before reading, and count tracks how many slots were
      // actually filled, so the write loops below only visit rows that were read.
      AccountData[] accounts = new AccountData[cursor.getCount()];
      if(!useOldPath){
      // Keeps only the last path segment, e.g. "/sdcard/vault" gives "vault"; with no separator,
      // lastIndexOf returns -1, so the start index is 0 and the whole string is kept.
      String shortLocationString = fileConfigPath.substring(fileConfigPath.lastIndexOf(File.separator)+1);
      while(cursor.moveToNext()){
        // The column index is held as a long and cast back to int for getInt, which reads the id
        // as a 32-bit value.
        long index = cursor.getColumnIndexOrThrow("_id");
        long id = cursor.getInt((int) index);
        String value = cursor.getString(cursor.getColumnIndexOrThrow("db_name"));
        // Fields are decoded with cryptString(false, ...), the same call every reader in this
        // class uses, so the plain values can be encoded again below with the caller's key.
        String db_name = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_type"));
        String db_type =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_server"));
        String db_server =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_port"));
        String db_port =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_username"));
        String db_username = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_password"));
        String db_password =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_sid"));
        String db_sid = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_alias"));
        String db_alias =VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_connection_options"));
        String db_connection_settings = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"));
        String positive_photo_filepath =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"));
        String back_photo_filepath = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"));
        String audio_filepath = VaultUtils.cryptString(false,value);
        // The _id goes into AccountData but is never put into the insert values, so the copied
        // rows do not carry their source ids.
        accounts[count++] = new AccountData(id, db_name, db_type, db_server, db_port, db_username, db_password, db_sid, db_alias, db_connection_settings,
                positive_photo_filepath, back_photo_filepath,audio_filepath);
      }
      // Every row is already held in memory, so the source can be closed before the target is
      // opened for writing; db is then pointed at the target so the finally block closes it.
      cursor.close();
      db.close();
      db = null;
      SQLiteDatabase writeDB = AccountDatabaseHelper.getInstanceForKey(context,"netdbname.db", fileConfigPath + "/.data/").getWritableDatabase();
      db = writeDB;
      for(int i = 0;i<count;i++){
        AccountData acc = accounts[i];
        if(acc == null)
          continue;
        ContentValues contentValues = new ContentValues();
        // Each row gets its own transaction, so rows inserted before an exception stay committed
        // in the target even though the remaining rows are skipped.
        writeDB.beginTransaction();
        String value = acc.getName();
        // The name is encoded and written even when empty; the other fields below are written only
        // when non-empty, so an empty field is simply left out of the inserted row.
        String db_name = VaultUtils.cryptWithKey(true, value, key);
        contentValues.put("db_name", db_name);
        value = null;
        if(!TextUtils.isEmpty(acc.getDbType())) {
          value = acc.getDbType();
          String db_type = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("db_type", db_type);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getDbServer())) {
          value = acc.getDbServer();
          String db_server = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("db_server", db_server);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getDbPort())) {
          value = acc.getDbPort();
          String db_port = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("db_port", db_port);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getDbUsername())){
          value = acc.getDbUsername();
          String db_username = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("db_username", db_username);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getDbPassword())) {
          value = acc.getDbPassword();
          String db_password = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("db_password", db_password);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getDbSid())) {
          value = acc.getDbSid();
          String db_sid = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("db_sid", db_sid);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getDbAlias())) {
          value = acc.getDbAlias();
          String db_alias = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("db_alias", db_alias);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getDbConnectionOptions())) {
          value = acc.getDbConnectionOptions();
          String db_connection_settings = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("db_connection_options", db_connection_settings);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getPositivePhotoFilepath())) {
          // Swaps the old location for the short one before encoding, e.g. with
          // OldPictureLocationString "oldloc" and short "vault", "/a/oldloc/p.jpg" becomes
          // "/a/vault/p.jpg"; every occurrence in the path is replaced.
          value = acc.getPositivePhotoFilepath().replace(OldPictureLocationString,shortLocationString);
          String positive_photo_filepath = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("positive_photo_filepath", positive_photo_filepath);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getBackPhotoFilepath())) {
          value = acc.getBackPhotoFilepath().replace(OldPictureLocationString,shortLocationString);
          String back_photo_filepath = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("back_photo_filepath", back_photo_filepath);
        }
        value = null;
        if(!TextUtils.isEmpty(acc.getAudioFilepath())) {
          value = acc.getAudioFilepath().replace(OldPictureLocationString,shortLocationString);
          String audio_filepath = VaultUtils.cryptWithKey(true, value, key);
          contentValues.put("audio_filepath", audio_filepath);
        }

        // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, so such
        // a row is skipped and the loop moves on to the next account.
        writeDB.insert("database_accountstable", null, contentValues);
        writeDB.setTransactionSuccessful();
        writeDB.endTransaction();
      }
      }else {
          // With useOldPath the stored strings are copied as they are: no decoding, no re-encoding
          // with key and no path rewriting, so target values are encoded exactly as they were in
          // the source.
          while(cursor.moveToNext()){
              long index = cursor.getColumnIndexOrThrow("_id");
              long id = cursor.getInt((int) index);
              String value = cursor.getString(cursor.getColumnIndexOrThrow("db_name"));
              String db_name = value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("db_type"));
              String db_type =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("db_server"));
              String db_server =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("db_port"));
              String db_port =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("db_username"));
              String db_username =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("db_password"));
              String db_password =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("db_sid"));
              String db_sid =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("db_alias"));
              String db_alias =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("db_connection_options"));
              String db_connection_settings =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"));
              String positive_photo_filepath =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"));
              String back_photo_filepath =  value;
              value = cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"));
              String audio_filepath =  value;
              accounts[count++] = new AccountData(id, db_name, db_type, db_server, db_port, db_username, db_password, db_sid, db_alias, db_connection_settings,
                      positive_photo_filepath, back_photo_filepath,audio_filepath);
          }
          cursor.close();
          db.close();
          db = null;
          SQLiteDatabase writeDB = AccountDatabaseHelper.getInstanceForKey(context,"netdbname.db", fileConfigPath + "/.data/").getWritableDatabase();
          db = writeDB;
          for(int i = 0;i<count;++i){
              AccountData acc = accounts[i];
              if(acc == null)
                  continue;
              ContentValues contentValues = new ContentValues();
              writeDB.beginTransaction();
              String value = acc.getName();
              String db_name = value;
              contentValues.put("db_name", db_name);
              value = null;
              if(!TextUtils.isEmpty(acc.getDbType())) {
                  value = acc.getDbType();
                  String db_type = value;
                  contentValues.put("db_type", db_type);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getDbServer())) {
                  value = acc.getDbServer();
                  String db_server = value;
                  contentValues.put("db_server", db_server);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getDbPort())) {
                  value = acc.getDbPort();
                  String db_port = value;
                  contentValues.put("db_port", db_port);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getDbUsername())){
                  value = acc.getDbUsername();
                  String db_username = value;
                  contentValues.put("db_username", db_username);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getDbPassword())) {
                  value = acc.getDbPassword();
                  String db_password = value;
                  contentValues.put("db_password", db_password);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getDbSid())) {
                  value = acc.getDbSid();
                  String db_sid = value;
                  contentValues.put("db_sid", db_sid);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getDbAlias())) {
                  value = acc.getDbAlias();
                  String db_alias = value;
                  contentValues.put("db_alias", db_alias);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getDbConnectionOptions())) {
                  value = acc.getDbConnectionOptions();
                  String db_connection_settings = value;
                  contentValues.put("db_connection_options", db_connection_settings);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getPositivePhotoFilepath())) {
                  // Paths are copied without the location replacement applied in the other branch.
                  value = acc.getPositivePhotoFilepath();
                  String positive_photo_filepath = value;
                  contentValues.put("positive_photo_filepath", positive_photo_filepath);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getBackPhotoFilepath())) {
                  value = acc.getBackPhotoFilepath();
                  String back_photo_filepath = value;
                  contentValues.put("back_photo_filepath", back_photo_filepath);
              }
              value = null;
              if(!TextUtils.isEmpty(acc.getAudioFilepath())) {
                  value = acc.getAudioFilepath();
                  String audio_filepath = value;
                  contentValues.put("audio_filepath", audio_filepath);
              }

              writeDB.insert("database_accountstable", null, contentValues);
              writeDB.setTransactionSuccessful();
              writeDB.endTransaction();
          }
      }
    } catch (Exception e) {
      // Any exception from reading, encoding or inserting is only logged; the remaining rows are
      // skipped and the caller gets no sign that the copy is partial.
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Returns the number of rows deleted, or -1 when id is negative or the database cannot be
   * opened; a non-numeric id makes Integer.parseInt throw NumberFormatException to the caller.
   */
  public static int deleteAccount(Context context, String id) {
    if (Integer.parseInt(id) < 0) {
      return -1;
    }
    String[] whereArgs = new String[]{id};
    SQLiteDatabase db;
    int result = 0;
    AccountData acc = null;
    Cursor cursor = null;
    try {
      // One writable handle serves both the lookup of the row and its deletion, and it is closed
      // only after the delete.
      db = AccountDatabaseHelper.getInstance(context,"AccountManage.db").getWritableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return -1;
    }
    try {
      StringBuilder query = new StringBuilder("SELECT * FROM ");
      query.append("database_accountstable");
      query.append( " WHERE ");
      query.append("_ID");
      query.append("=?");
      // SQLite matches column names without regard to case, so "_ID" in this query selects the
      // same column as "_id" in the delete below.
      cursor = db.rawQuery(query.toString(),whereArgs);
      // Acts as a single check rather than a loop because of the break; when no row matches,
      // moveToFirst returns false, the next read throws, the empty catch swallows it and acc stays
      // null.
      while(cursor != null){
        cursor.moveToFirst();
        long index = cursor.getColumnIndexOrThrow("_id");
        long _id = cursor.getInt((int) index);
        String value = cursor.getString(cursor.getColumnIndexOrThrow("db_name"));
        // Values are decoded here so that the file paths used after the delete are plain paths
        // MediaFileManager can act on.
        String db_name = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_type"));
        String db_type =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_server"));
        String db_server =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_port"));
        String db_port =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_username"));
        String db_username = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_password"));
        String db_password =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_sid"));
        String db_sid = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_alias"));
        String db_alias =VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_connection_options"));
        String db_connection_settings = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"));
        String positive_photo_filepath =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"));
        String back_photo_filepath = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"));
        String audio_filepath = VaultUtils.cryptString(false,value);
        acc =new AccountData(_id, db_name, db_type, db_server, db_port, db_username, db_password, db_sid, db_alias, db_connection_settings,
                positive_photo_filepath, back_photo_filepath,audio_filepath);
        break;
      }
    } catch (Exception e) {
    } finally {
      if (cursor != null) {
        cursor.close();
      };
    }

    try {
      // The whole-row read above ran outside this transaction, so only the delete itself is
      // atomic.
      db.beginTransaction();
      // If delete throws, setTransactionSuccessful is skipped and endTransaction rolls back.
      // result then stays 0.
      result = db.delete("database_accountstable", "_id=?", whereArgs);
      db.setTransactionSuccessful();
    } catch (Exception e) {
    } finally {
      // endTransaction commits only when setTransactionSuccessful was reached; the handle is
      // closed here, before any file is touched.
      db.endTransaction();
      db.close();
    }

    // The row may be missing or unreadable; then there are no files to remove. The files go only
    // once the row is deleted.
    if (acc != null && result > 0) {
      // The row is read before it is deleted because the file paths exist only in it.
      if(!TextUtils.isEmpty(acc.getAudioFilepath())){
        // File removal happens outside the database transaction, so a failure here cannot undo the
        // row deletion that already committed.
        MediaFileManager.deleteFileByPath(acc.getAudioFilepath());
      }
      if(!TextUtils.isEmpty(acc.getPositivePhotoFilepath())){
        MediaFileManager.deleteFileByPath(acc.getPositivePhotoFilepath());
      }
      if(!TextUtils.isEmpty(acc.getBackPhotoFilepath())){
        MediaFileManager.deleteFileByPath(acc.getBackPhotoFilepath());
      }
    }

    return result;
  }

  /**
   * Returns null when the database cannot be opened, the table is empty or the query fails;
   * otherwise an array of partial AccountData objects that carry only the id and the decoded name.
   */
  public static AccountData[] listAccounts(Context context){
    SQLiteDatabase db=null;
    AccountData[] list = null;
    Cursor cursor=null;
    try {
      db = AccountDatabaseHelper.getInstance(context,"AccountManage.db").getReadableDatabase();
    } catch (SQLiteCantOpenDatabaseException e) {
      e.printStackTrace();
      return list;
    }
    try {
      StringBuilder query = new StringBuilder("SELECT ");
      query.append("_id");
      query.append(",");
      query.append("db_name");
      query.append(" FROM ");
      query.append("database_accountstable");
      // Selects only _id and db_name, so the other columns are neither read nor decoded for the
      // list.
      cursor = db.rawQuery(query.toString(),null);
      if (cursor == null) {
        return list;
      }
      int i=0;
      while (cursor.moveToNext()) {
        // The array is created on the first row, sized by the cursor's row count, which is why an
        // empty table yields null rather than an empty array.
        if(list==null)
          list = new AccountData[cursor.getCount()];
        long index = cursor.getColumnIndexOrThrow("_id");
        long id = cursor.getInt((int) index);
        String value = cursor.getString(cursor.getColumnIndexOrThrow("db_name"));
        String db_name = VaultUtils.cryptString(false,value);
        AccountData acc = new AccountData();
        // The id is narrowed to int for setId.
        acc.setId((int)id);
        acc.setDbName(db_name);
        // If decoding throws partway, the empty catch keeps what was filled, e.g. a failure on the
        // third of five rows leaves slots 0 and 1 set and slots 2 to 4 null.
        list[i++]=acc;
      }
    } catch (Exception e) {
    } finally {
      if (cursor != null) {
        cursor.close();
      };
      if (db != null) {
        db.close();
      };
    }
    return list;
  }

  /**
   * Returns the fully decoded account whose _id equals id, or null when the database cannot be
   * opened, no row matches or any read or decode throws.
   */
  public static AccountData findAccountById(Context context, long id){
    AccountData acc = null;
    SQLiteDatabase db=null;
    Cursor cursor=null;
    try{
      db =AccountDatabaseHelper.getInstance(context,"AccountManage.db").getReadableDatabase();
    }catch(SQLiteCantOpenDatabaseException e){
      e.printStackTrace();
      return acc;
    }
    try {
      StringBuilder query = new StringBuilder("SELECT * FROM ");
      query.append("database_accountstable");
      query.append( " WHERE ");
      query.append("_ID");
      query.append("=?");
      // The long id is bound as a string parameter instead of being spliced into the SQL text.
      String[] whereArgs = new String[]{String.valueOf(id)};
      cursor = db.rawQuery(query.toString(), whereArgs);
      // Runs at most once because of the break; with no matching row, moveToFirst returns false,
      // the following read throws, the empty catch swallows it and acc stays null.
      while (cursor != null) {
        cursor.moveToFirst();
        long index = cursor.getColumnIndexOrThrow("_id");
        long _id = cursor.getInt((int) index);
        String value = cursor.getString(cursor.getColumnIndexOrThrow("db_name"));
        String db_name = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_type"));
        String db_type =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_server"));
        String db_server =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_port"));
        String db_port =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_username"));
        String db_username = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_password"));
        String db_password =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_sid"));
        String db_sid = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_alias"));
        String db_alias =VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("db_connection_options"));
        String db_connection_settings = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"));
        String positive_photo_filepath =  VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"));
        String back_photo_filepath = VaultUtils.cryptString(false,value);
        value = cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"));
        String audio_filepath = VaultUtils.cryptString(false,value);
        acc =new AccountData(_id, db_name, db_type, db_server, db_port, db_username, db_password, db_sid, db_alias, db_connection_settings,
                positive_photo_filepath, back_photo_filepath,audio_filepath);
        break;
      }
    } catch (Exception e) {} finally {
      if(cursor!=null){cursor.close();cursor=null;}
      if(db!=null){db.close();db=null;}
    }
    return acc;
  }

  /**
   * Returns the new row id, -1 when the database cannot be opened or insert rejects the row, and 0
   * if an exception stops the work before insert returns. dbschema is stored as db_alias,
   * dboptions as db_connection_options, photoplus as positive_photo_filepath and photominus as
   * back_photo_filepath.
   */
  public static long insertAccount(Context context, String dbname,String dbtype,String dbserver,String dbport,String dbusername,
    String dbpassword,String dbsid,String dbschema,String dboptions,String photoplus,String photominus,String audio){
    long result = 0;
    SQLiteDatabase db=null;
    try {
      db =AccountDatabaseHelper.getInstance(context,"AccountManage.db").getWritableDatabase();
    }catch(SQLiteCantOpenDatabaseException e){
      e.printStackTrace();
      return -1;
    }
    try {
      ContentValues contentValues = new ContentValues();
      db.beginTransaction();
      String value = dbname;
      // The name is encoded and stored even when empty; each optional field below is stored only
      // when non-empty, otherwise it is left out and the table's default applies.
      String db_name = VaultUtils.cryptString(true,value);
      contentValues.put("db_name",db_name);
      value = null;
      if(!TextUtils.isEmpty(dbtype)) {
        value = dbtype;
        String db_type = VaultUtils.cryptString(true,value);
        contentValues.put("db_type", db_type);
      }
      value = null;
      if(!TextUtils.isEmpty(dbserver)) {
        value = dbserver;
        String db_server = VaultUtils.cryptString(true,value);
        contentValues.put("db_server",db_server);
      }
      value = null;
      if(!TextUtils.isEmpty(dbport)) {
        value = dbport;
        String db_port = VaultUtils.cryptString(true,value);
        contentValues.put("db_port", db_port);
      }
      value = null;
      if(!TextUtils.isEmpty(dbusername)) {
        value = dbusername;
        String db_username = VaultUtils.cryptString(true,value);
        contentValues.put("db_username",db_username);
      }
      value = null;
      if(!TextUtils.isEmpty(dbpassword)) {
        value = dbpassword;
        String db_password = VaultUtils.cryptString(true, value);
        contentValues.put("db_password", db_password);
      }
      value = null;
      if(!TextUtils.isEmpty(dbsid)) {
        value = dbsid;
        String db_sid = VaultUtils.cryptString(true, value);
        contentValues.put("db_sid", db_sid);
      }
      value = null;
      if(!TextUtils.isEmpty(dbschema)) {
        value = dbschema;
        String db_alias = VaultUtils.cryptString(true, value);
        contentValues.put("db_alias", db_alias);
      }
      value = null;
      if(!TextUtils.isEmpty(dboptions)) {
        value = dboptions;
        String db_connection_settings = VaultUtils.cryptString(true, value);
        contentValues.put("db_connection_options", db_connection_settings);
      }
      value = null;
      if(!TextUtils.isEmpty(photoplus)) {
        value = photoplus;
        String positive_photo_filepath = VaultUtils.cryptString(true, value);
        contentValues.put("positive_photo_filepath", positive_photo_filepath);
      }
      value = null;
      if(!TextUtils.isEmpty(photominus)) {
        value = photominus;
        String back_photo_filepath = VaultUtils.cryptString(true, value);
        contentValues.put("back_photo_filepath", back_photo_filepath);
      }
      value = null;
      if(!TextUtils.isEmpty(audio)) {
        value = audio;
        String audio_filepath = VaultUtils.cryptString(true, value);
        contentValues.put("audio_filepath", audio_filepath);
      }
      // This transaction covers a single insert, and it is committed only if
      // setTransactionSuccessful below is reached before the finally block ends it.
      result = db.insert("database_accountstable", null, contentValues);
      db.setTransactionSuccessful();
    } catch (SQLiteConstraintException e) {
    } catch (Exception e) {} finally {
      // A constraint violation or any other exception is swallowed here; the transaction then ends
      // without being marked successful, so nothing is written.
      if (db != null) { db.endTransaction(); db.close(); };
    }
    return result;
  }

  /**
   * Returns the number of rows whose audio path changed, or -1 for a negative id or a database
   * that cannot be opened; a non-numeric id throws NumberFormatException.
   */
  public static int updateAudioPath(final Context context, final String id, final String audio)  {
    if (Integer.parseInt(id) < 0) {
      return -1;
    }
    SQLiteDatabase db=null;
    int result=0;
    try {
      db = AccountDatabaseHelper.getInstance(context,"AccountManage.db").getWritableDatabase();
    }catch (SQLiteCantOpenDatabaseException e){
      e.printStackTrace();
      return -1;
    }
    try {
      ContentValues contentValues = new ContentValues();
      String[] whereArgs = new String[]{id};
      // Unlike updateAccount, the path is encoded and written without an emptiness check, so
      // whatever the caller passes replaces the stored value.
      String audio_filepath = VaultUtils.cryptString(true, audio);
      contentValues.put("audio_filepath", audio_filepath);
      db.beginTransaction();
      result = db.update("database_accountstable", contentValues, "_id=?", whereArgs);
      db.setTransactionSuccessful();
    } catch (Exception e) { } finally {
      if (db != null) { db.endTransaction(); db.close();};
    }
    return result;
  }

  /**
   * Returns the number of rows updated, or -1 for a negative id or a database that cannot be
   * opened. Parameters map to columns as in insertAccount. An empty optional argument is left out
   * of the update, so the stored value is kept and this method cannot clear such a field.
   */
  public static int updateAccount(Context context, String id,String dbname,String dbtype,
                                  String dbserver,String dbport,String dbusername,String dbpassword,String dbsid,String dbschema,
                                  String dboptions,String photoplus,String photominus,String audio){
    if (Integer.parseInt(id) < 0) {
      return -1;
    }
    int result = 0;
    SQLiteDatabase db=null;
    try{
      db = AccountDatabaseHelper.getInstance(context,"AccountManage.db").getWritableDatabase();
    }catch(SQLiteCantOpenDatabaseException e){
      e.printStackTrace();
      return -1;
    }
    try {
      ContentValues contentValues = new ContentValues();
      String[] whereArgs = new String[]{id};
      String value = dbname;
      String db_name = VaultUtils.cryptString(true,value);
      // The name is always written, even when empty, unlike every other field below.
      contentValues.put("db_name", db_name);
      value = null;
      value = dbtype;
      if(!TextUtils.isEmpty(value)) {
        String db_type = VaultUtils.cryptString(true,value);
        contentValues.put("db_type", db_type);
      }
      value = null;
      value = dbserver;
      if(!TextUtils.isEmpty(value)) {
        String db_server = VaultUtils.cryptString(true,value);
        contentValues.put("db_server", db_server);
      }
      value = null;
      value = dbport;
      if(!TextUtils.isEmpty(value)) {
        String db_port = VaultUtils.cryptString(true,value);
        contentValues.put("db_port", db_port);
      }
      value = null;
      value = dbusername;
      if(!TextUtils.isEmpty(value)) {
        String db_username = VaultUtils.cryptString(true,value);
        contentValues.put("db_username", db_username);
      }
      value = null;
      value = dbpassword;
      if(!TextUtils.isEmpty(value)) {
        String db_password = VaultUtils.cryptString(true,value);
        contentValues.put("db_password", db_password);
      }
      value = null;
      value = dbsid;
      if(!TextUtils.isEmpty(value)) {
        String db_sid =VaultUtils.cryptString(true,value);
        contentValues.put("db_sid", db_sid);
      }
      value = null;
      value = dbschema;
      if(!TextUtils.isEmpty(value)) {
        String db_alias =VaultUtils.cryptString(true,value);
        contentValues.put("db_alias", db_alias);
      }
      value = null;
      value = dboptions;
      if(!TextUtils.isEmpty(value)) {
        String db_connection_settings = VaultUtils.cryptString(true,value);
        contentValues.put("db_connection_options", db_connection_settings);
      }
      value = null;
      value = photoplus;
      if(!TextUtils.isEmpty(value)) {
        String positive_photo_filepath = VaultUtils.cryptString(true,value);
        contentValues.put("positive_photo_filepath", positive_photo_filepath);
      }
      value = null;
      value = photominus;
      if(!TextUtils.isEmpty(value)) {
        String back_photo_filepath = VaultUtils.cryptString(true,value);
        contentValues.put("back_photo_filepath", back_photo_filepath);
      }
      value = null;
      value = audio;
      if(!TextUtils.isEmpty(value)) {
        String audio_filepath = VaultUtils.cryptString(true,value);
        contentValues.put("audio_filepath", audio_filepath);
      }
      // All values are encoded before the transaction begins, so the transaction covers only the
      // update statement itself.
      db.beginTransaction();
      result = db.update("database_accountstable", contentValues, "_id=?", whereArgs);
      db.setTransactionSuccessful();
    } catch (Exception e) {} finally {
      if (db != null) { db.endTransaction(); db.close(); };
    }
    return result;
  }

  /**
   * Returns the number of rows updated, or -1 for a negative id or a database that cannot be
   * opened; both photo paths are encoded and written together with no emptiness check, so each
   * call sets both columns.
   */
  public static int updatePhotoPaths(Context context, String id, String positive, String minus){
    if (Integer.parseInt(id) < 0) {
      return -1;
    }
    int result = 0;
    SQLiteDatabase db=null;
    try{
      db = AccountDatabaseHelper.getInstance(context,"AccountManage.db").getWritableDatabase();
    }catch(SQLiteCantOpenDatabaseException e){
      e.printStackTrace();
      return -1;
    }
    try {
      ContentValues contentValues = new ContentValues();
      String[] whereArgs = new String[]{id};
      String positive_photo_filepath = VaultUtils.cryptString(true, positive);
      contentValues.put("positive_photo_filepath", positive_photo_filepath);
      String back_photo_filepath = VaultUtils.cryptString(true, minus);
      contentValues.put("back_photo_filepath", back_photo_filepath);
      db.beginTransaction();
      result = db.update("database_accountstable", contentValues, "_id=?", whereArgs);
      db.setTransactionSuccessful();
    } catch (Exception e) {} finally {
      if (db != null) { db.endTransaction(); db.close();};
    }
    return result;
  }
}
