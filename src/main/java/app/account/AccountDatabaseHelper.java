/*
 * Keeps one shared SQLiteOpenHelper for an account vault, opens its database at a directory key
 * followed by a file name, creates the account tables, and rewrites the encrypted attachment paths
 * stored in them. The static fields s_pInst, s_strName and s_strKey are shared by both factory
 * methods, and either one drops the cached helper when the requested name or key differs from the
 * recorded one. getInstance reads the key from VaultUtils.getVaultDirectory(), while
 * getInstanceForKey takes it from the caller. rewriteFilePaths goes through getInstanceForKey, so
 * calling it replaces the shared helper with one for the given vault, and it closes that database
 * when it finishes.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import app.common.util.StringUtil;
import app.util.VaultUtils;

/**
* Database Helper
*/
public class AccountDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Cached helper, reset to null whenever the name or key changes. It is volatile because the
	 * factories read it outside their inner synchronized block.
	 */
	public static volatile AccountDatabaseHelper s_pInst = null;
	/**
	 * File name appended to the key in the constructor. It stays "AccountManage.db" until a caller
	 * passes another name.
	 */
	public static String s_strName = "AccountManage.db";
	/**
	 * Directory prefix the cached helper was built with. It is null until the first helper is
	 * created and is compared case-insensitively on later calls.
	 */
	public static String s_strKey = null;
	public Context context = null;

	/**
	* singleton creator
	*/
	synchronized static public AccountDatabaseHelper getInstance( Context context, String name ) {

		// The name test uses reference inequality (!=), not equals. Any other String object, even
		// with the same text, clears the cached helper and records the new name.
		if ( s_strName != name ) {
			s_pInst = null;
			s_strName = name;
		}

		// If the vault directory has changed since the helper was built, the helper is dropped so
		// the block below opens the database under the new directory.
		if (s_strKey != null && s_pInst != null) {
			String key = VaultUtils.getVaultDirectory();
			if ( !s_strKey.equalsIgnoreCase( key ) ) {
				s_pInst = null;
			}
		}
    	
		// This static synchronized method already holds the AccountDatabaseHelper.class monitor,
		// so the inner block re-enters that same lock.
		if ( s_pInst == null ) {
			synchronized ( AccountDatabaseHelper.class ) {
				if ( s_pInst == null ) {
					// The directory is read again at creation time and stored, so later calls
					// compare against the key this helper actually uses.
					s_strKey = VaultUtils.getVaultDirectory();
					s_pInst = new AccountDatabaseHelper( context, s_strKey );
				}
			}
		}

		return s_pInst;
	}

	/**
	 * Works like getInstance but with a caller-supplied key. For example, key "/x/vault/.data/"
	 * and name "netdbname.db" open the file "/x/vault/.data/netdbname.db".
	 */
	public static synchronized AccountDatabaseHelper getInstanceForKey(Context context, String name, String key) {

		if ( s_strName != name ) {
			s_pInst = null;
			s_strName = name;
		}

		if (s_strKey != null && s_pInst != null) {
			if ( !s_strKey.equalsIgnoreCase( key ) ) {
				s_pInst = null;
			}
		}
    	
		if ( s_pInst == null ) {
			synchronized ( AccountDatabaseHelper.class ) {
				if ( s_pInst == null ) {
					s_strKey = key;
					s_pInst = new AccountDatabaseHelper( context, s_strKey );
				}
			}
		}

		return s_pInst;
	}

	/**
	* Rewrites the stored (encrypted) attachment paths of the given table so that they point
	* below the parent of vaultDirectory. Stops at the first path that already contains it.
	*/
	public void rewriteFilePaths(Context context, String vaultDirectory, String tableName, byte[] fileKey) {

		// Opens the database in the vault's .data subdirectory. The trailing slash is needed
		// because the constructor joins key and name with no separator.
		String key = vaultDirectory + "/.data/";

        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        
        try {
            AccountDatabaseHelper databaseHelper = getInstanceForKey(context, "netdbname.db", key);
            sqLiteDatabase = databaseHelper.getWritableDatabase();

	        // tableName must name a table that has the three path columns. loginaccountstable and
	        // passwordaccountstable from onCreate lack them, so the query would throw and the
	        // generic catch would swallow it.
	        cursor = sqLiteDatabase.rawQuery( 
	        		new String("SELECT _id,positive_photo_filepath,back_photo_filepath,audio_filepath FROM " + tableName),
	        		null
	        	);
	        
	        if ( cursor != null ) {
	        	// Example: "/a/b/vault" gives lastDirectoryName "vault" and prefix "/a/b/". Each
	        	// rewritten path keeps its tail from the first occurrence of lastDirectoryName.
	        	int index = vaultDirectory.lastIndexOf(File.separator);

	        	String lastDirectoryName = vaultDirectory.substring(index + 1);
	        	String prefix = vaultDirectory.substring(0, index + 1);

	            while ( cursor.moveToNext() ) {
	    	        // Each stored path is decrypted with fileKey; the false flag is used when
	    	        // reading and true when writing back.
	    	        String positivePhotoFilepath = VaultUtils.cryptWithKey(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath")), fileKey);
	    	        String backPhotoFilepath = VaultUtils.cryptWithKey(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath")), fileKey);
	    	        String audioFilepath = VaultUtils.cryptWithKey(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath")), fileKey);

                    if (!StringUtil.isEmpty(positivePhotoFilepath))  {
	    	        	if (positivePhotoFilepath.contains(vaultDirectory)) {
	    	        		// A break ends the whole loop, not just this row. Later rows are left
	    	        		// as they are, and columns of this row already rewritten in memory are
	    	        		// not saved.
	    	        		break;
	    	        	} else {
		    	        	// Example: stored "/old/vault/img/1.jpg" with vaultDirectory
		    	        	// "/a/b/vault" finds "vault" at 5, giving "/a/b/vault/img/1.jpg". If
		    	        	// the name is absent, indexOf gives -1 and substring throws, which
		    	        	// ends the pass through the generic catch.
		    	        	int positiveIndex = positivePhotoFilepath.indexOf(lastDirectoryName);

		    	        	positivePhotoFilepath = prefix + positivePhotoFilepath.substring(positiveIndex);
	    	        	}
	    	        }

                    if (!StringUtil.isEmpty(backPhotoFilepath)) {
	    	        	if (backPhotoFilepath.contains(vaultDirectory)) {
	    	        		break;
	    	        	} else {
		    	        	int backIndex = backPhotoFilepath.indexOf(lastDirectoryName);

		    	        	backPhotoFilepath = prefix + backPhotoFilepath.substring(backIndex);
	    	        	}
	    	        }

    	        	if (!StringUtil.isEmpty(audioFilepath))  {
	    	        	if (audioFilepath.contains(vaultDirectory)) {
	    	        		break;
	    	        	} else {
		    	        	int AudioIndex = audioFilepath.indexOf(lastDirectoryName);

		    	        	audioFilepath = prefix + audioFilepath.substring(AudioIndex);
	    	        	}
	    	        }

	                // All three columns are re-encrypted and written for each row, including empty
	                // ones, which are passed through unchanged.
	                ContentValues cv = new ContentValues();

	                String[] args = { String.valueOf( cursor.getInt( cursor.getColumnIndexOrThrow("_id") ) ) };

	                cv.put("positive_photo_filepath", VaultUtils.cryptWithKey(true, positivePhotoFilepath, fileKey));
	                cv.put("back_photo_filepath", VaultUtils.cryptWithKey(true, backPhotoFilepath, fileKey));
	                cv.put("audio_filepath", VaultUtils.cryptWithKey(true, audioFilepath, fileKey));

                    // Each row is updated in its own transaction, so rows written before a later
                    // failure stay committed.
                    sqLiteDatabase.beginTransaction();
                    try {
                        sqLiteDatabase.update(tableName, cv, "_id=?", args);

                        sqLiteDatabase.setTransactionSuccessful();
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }
	            }
	        }
        } catch(SQLiteCantOpenDatabaseException e) {
	        e.printStackTrace();
        } catch(Exception e) {
	        // ignored
        } finally {
			// The finally block closes the cursor and then the database, whether the loop
			// finished, broke early or threw.
			if (cursor != null) {
		        cursor.close();
			}

			if (sqLiteDatabase != null) {
	        	sqLiteDatabase.close();
			}
        }
	}

	/**
	* Constructor
	*/
	public AccountDatabaseHelper( Context context, String key ) {

		// The file path is the plain concatenation of key and s_strName, so the key must end with
		// a separator; the schema version is fixed at 1.
		super( context, key + s_strName, null, 1 );
		this.context = context;
	}

	/**
	* Called when the database is created for the first time.This is where the creation of tables and the initial population of the tables should happen.
	*
	* @param db The database.
	*/
	@Override
	public void onCreate( SQLiteDatabase db ) {

		 // onCreate runs only when the file is first created. IF NOT EXISTS makes each statement a
		 // no-op for tables that already exist, and nine of the sixteen tables carry the three
		 // path columns that rewriteFilePaths edits.
		 db.execSQL( "CREATE TABLE  IF NOT EXISTS loginaccountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, website TEXT, loginname TEXT, password TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS creditcardaccountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, creditcardname TEXT, creditcardnumber TEXT, password TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS bankcardaccountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, bankcardname TEXT, bankcardnumber TEXT, password TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS identityaccountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, identityname TEXT, identitynumber TEXT, term_of_validity TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS passwordaccountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, pw_name TEXT, backup TEXT, password TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS membershipaccountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, organization_name TEXT, organization_tel TEXT, membership_name TEXT, term_of_validity TEXT, membership_number TEXT, membership_password TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS passportaccountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, passportname TEXT, passportnumber TEXT, term_of_validity TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS wirelessnetworkaccountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, base_station_name TEXT, base_station_password TEXT, server_ip_address TEXT, airport_id TEXT, network_name TEXT, wireless_security TEXT, wireless_network_password TEXT, attached_storage_password TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS email_accountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, email_name TEXT, email_address TEXT, email_password TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS social_security_accountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, social_security_name TEXT, socila_security_personal_name TEXT, socila_security_number TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS driver_license_accountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, driver_name TEXT, driver_backup TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS outdoor_license_accountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, full_name TEXT, expires_date TEXT, approved_wildlife TEXT, maximum_quota TEXT,outdoor_state TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS server_accountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_name TEXT, server_url TEXT, server_username TEXT, server_password TEXT,server_backup TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS database_accountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, db_name TEXT, db_type TEXT, db_server TEXT, db_port TEXT, db_username TEXT, db_password TEXT, db_sid TEXT, db_alias TEXT,db_connection_options TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS stock_accountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, securities_company_name TEXT, stock_fund_type TEXT, stock_fund_account TEXT, trade_password TEXT, login_password TEXT,stock_backup TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
         db.execSQL( "CREATE TABLE  IF NOT EXISTS digital_currency_accountstable (_id INTEGER PRIMARY KEY AUTOINCREMENT, digital_currency_name TEXT, storage_location TEXT, currency_login_name TEXT, currency_login_password TEXT, currency_account_address TEXT, private_keys TEXT, currency_trade_password TEXT, key_derivation TEXT,currency_backup TEXT,positive_photo_filepath TEXT,back_photo_filepath TEXT,audio_filepath TEXT);" );
	}

	/**
	* Called when the database needs to be upgraded. Nothing is done here.
	
	* @param db The database.
	* @param oldVersion The old database version.
	* @param newVersion The new database version.
	*/
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

	}
}
