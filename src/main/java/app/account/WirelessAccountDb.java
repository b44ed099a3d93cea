/*
 * Stores, reads and deletes wireless network account records in the SQLite table
 * wirelessnetworkaccountstable inside AccountManage.db, reached through
 * AccountDatabaseHelper.getInstance. The insert and update methods pass each value they write
 * through VaultUtils.cryptString(true, ...), and the read methods pass each column they return
 * through cryptString(false, ...). Each public method opens its own database, wraps its writes in
 * a transaction, and closes the database in finally, so no connection is held between calls.
 * deleteAccount reads a row before deleting it so it can remove the media files that row points
 * to. restoreAccounts copies every row from a backup's AccountManage.db into netdbname.db in the
 * same data directory.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountInfo2;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * All members are static and the class keeps no fields, so the methods share nothing but the
 * database file they open.
 */
public class WirelessAccountDb {

    public WirelessAccountDb() {
    }

    /**
     * Returns the new row id, or -1 when the database cannot be opened.
     */
    public static long insertAccount(Context context, String baseStationName, String baseStationPassword, String serverIpAddress, String airportId, String networkName, String wirelessSecurity, 
    		String wirelessNetworkPassword, String attachedStoragePassword, String positivePhotoFilepath, String backPhotoFilepath, String audioFilepath) {
    	SQLiteDatabase accountDatabase = null;
        try
        {
        	// The helper is looked up by file name on each call, and the database it returns is
        	// closed before the method returns, so each call works on its own open handle.
        	AccountDatabaseHelper databaseolwirelessnetworkaccount = AccountDatabaseHelper.getInstance(context,"AccountManage.db");
            accountDatabase = databaseolwirelessnetworkaccount.getWritableDatabase();
        }
        catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        
        ContentValues conval = new ContentValues();
        // rowId is set to -1 if the encryption or the insert throws. SQLiteDatabase.insert itself
        // returns -1 on failure and the new row id otherwise.
        long rowId = 0;
        try
        {
        	// The transaction begins before any value is encrypted, so the finally block always
        	// has an open transaction to end; endTransaction without setTransactionSuccessful
        	// rolls the row back.
        	accountDatabase.beginTransaction();
        	// base_station_name is always put, even when the argument is empty or null, while
        	// every other column is put only when its argument is non-empty; a blank optional
        	// field is left out of the insert rather than stored as an encrypted empty string.
        	conval.put("base_station_name",VaultUtils.cryptString(true,baseStationName));
   			 if(!TextUtils.isEmpty(baseStationPassword))
   	             conval.put("base_station_password", VaultUtils.cryptString(true, baseStationPassword));
   	        if(!TextUtils.isEmpty(serverIpAddress))
   	             conval.put("server_ip_address", VaultUtils.cryptString(true, serverIpAddress));
   	        if(!TextUtils.isEmpty(airportId))
   	             conval.put("airport_id", VaultUtils.cryptString(true, airportId));
   	        if(!TextUtils.isEmpty(networkName))
   	             conval.put("network_name", VaultUtils.cryptString(true, networkName));
   	        if(!TextUtils.isEmpty(wirelessSecurity))
   	             conval.put("wireless_security", VaultUtils.cryptString(true, wirelessSecurity));
   	        if(!TextUtils.isEmpty(wirelessNetworkPassword))
   	             conval.put("wireless_network_password", VaultUtils.cryptString(true, wirelessNetworkPassword));
   	        if(!TextUtils.isEmpty(attachedStoragePassword))
   	             conval.put("attached_storage_password", VaultUtils.cryptString(true, attachedStoragePassword));
   	        if(!TextUtils.isEmpty(positivePhotoFilepath))
   	             conval.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoFilepath));
   	        if(!TextUtils.isEmpty(backPhotoFilepath))
   	             conval.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoFilepath));
   	        if(!TextUtils.isEmpty(audioFilepath))
   	             conval.put("audio_filepath", VaultUtils.cryptString(true, audioFilepath));
   	        rowId = accountDatabase.insert("wirelessnetworkaccountstable", null, conval);
   	        // Reached only when nothing above threw; without it, the endTransaction in finally
   	        // would discard the inserted row.
   	        accountDatabase.setTransactionSuccessful();
        }
        catch (SQLiteConstraintException e) {

        }
        catch (Exception e) {
        	// Any exception other than a constraint exception gives -1, the same value insert
        	// itself returns on failure.
        	rowId = -1;
        }
        finally {
        	// This check always passes here, because the earlier catch returns when the database
        	// cannot be opened; endTransaction commits or rolls back before close releases the
        	// handle.
        	if (accountDatabase != null) {
        		accountDatabase.endTransaction();
        		accountDatabase.close();
            }
        }
        // The result is the new row id, -1, or the starting 0 when a SQLiteConstraintException
        // escaped before rowId was assigned.
        return rowId;
    }

    /**
     * Returns the number of rows changed, 0 after a swallowed exception, and -1 for a negative id
     * or a database that cannot be opened.
     */
    public static int updateAccount(Context context, String accountId, String baseStationName, String baseStationPassword, String serverIpAddress, String airportId, String networkName, 
    		String wirelessSecurity, String wirelessNetworkPassword, String attachedStoragePassword, String positivePhotoFilepath, String backPhotoFilepath,String audioFilepath) {
    	// accountId is the row _id as a decimal string. Integer.parseInt runs outside any try, so null
    	// or non-numeric input throws NumberFormatException to the caller. A negative id returns
    	// -1 before the database is opened.
    	if(Integer.parseInt(accountId)<0)
    		return -1;
    	// Opening follows the same steps as insertAccount, so a database that cannot be opened
    	// returns -1 before any values are built.
    	SQLiteDatabase accountDatabase = null;
        try
        {
        	AccountDatabaseHelper databaseolwirelessnetworkaccount = AccountDatabaseHelper.getInstance(context,"AccountManage.db");
            accountDatabase = databaseolwirelessnetworkaccount.getWritableDatabase();
        }
        catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        
        ContentValues conval = new ContentValues();
        // Starts at 0, which is also what the caller gets when the try block throws, the same as
        // for an id that matches no row.
        int rowsChanged = 0;
        // The id is bound as a selection argument for "_id=?", so SQLite receives it as a value
        // and does not parse it as SQL.
        String idArgs[] = { accountId };
        try {
        	accountDatabase.beginTransaction();
        	// As in insertAccount, base_station_name is always written, so an update with an empty
        	// or null name still replaces the stored name with cryptString's output for that
        	// input; empty optional arguments leave their columns unchanged.
        	conval.put("base_station_name",VaultUtils.cryptString(true,baseStationName));
			 if(!TextUtils.isEmpty(baseStationPassword))
	             conval.put("base_station_password", VaultUtils.cryptString(true, baseStationPassword));
	        if(!TextUtils.isEmpty(serverIpAddress))
	             conval.put("server_ip_address", VaultUtils.cryptString(true, serverIpAddress));
	        if(!TextUtils.isEmpty(airportId))
	             conval.put("airport_id", VaultUtils.cryptString(true, airportId));
	        if(!TextUtils.isEmpty(networkName))
	             conval.put("network_name", VaultUtils.cryptString(true, networkName));
	        if(!TextUtils.isEmpty(wirelessSecurity))
	             conval.put("wireless_security", VaultUtils.cryptString(true, wirelessSecurity));
	        if(!TextUtils.isEmpty(wirelessNetworkPassword))
	             conval.put("wireless_network_password", VaultUtils.cryptString(true, wirelessNetworkPassword));
	        if(!TextUtils.isEmpty(attachedStoragePassword))
	             conval.put("attached_storage_password", VaultUtils.cryptString(true, attachedStoragePassword));
	        if(!TextUtils.isEmpty(positivePhotoFilepath))
	             conval.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoFilepath));
	        if(!TextUtils.isEmpty(backPhotoFilepath))
	             conval.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoFilepath));
	        if(!TextUtils.isEmpty(audioFilepath))
	             conval.put("audio_filepath", VaultUtils.cryptString(true, audioFilepath));
            // update returns the number of rows whose _id equals accountId, so the result is 0
            // when no row has this id.
            rowsChanged = accountDatabase.update("wirelessnetworkaccountstable", conval, "_id=?", idArgs);
            // Without this call, the endTransaction in finally rolls the update back and the
            // method still returns the count from the line above.
            accountDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {

        }
        finally {
        	if (accountDatabase != null) {
        		accountDatabase.endTransaction();
        		accountDatabase.close();
            }
        }
        return rowsChanged;
    }

    /**
     * Writes both photo path columns of one row, each encrypted, with no empty check, so the two
     * columns always change together. It returns -1 for a negative id or a database that cannot be
     * opened, 0 after an exception, and otherwise the number of rows changed; a non-numeric or
     * null accountId throws NumberFormatException from parseInt.
     */
    public static int updatePhotoPaths(Context context, String accountId,String positivePhotoFilepath,String backPhotoFilepath) {
    	if(Integer.parseInt(accountId)<0)
    		return -1;
    	SQLiteDatabase accountDatabase = null;
        try
        {
        	AccountDatabaseHelper databaseolwirelessnetworkaccount = AccountDatabaseHelper.getInstance(context,"AccountManage.db");
            accountDatabase = databaseolwirelessnetworkaccount.getWritableDatabase();
        }
        catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        
        ContentValues conval = new ContentValues();
        int rowsChanged = 0;
        String idArgs[] = { accountId };
        try {
        	// The values are encrypted before beginTransaction, so the transaction covers only the
        	// update statement.
        	conval.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhotoFilepath));
	        conval.put("back_photo_filepath", VaultUtils.cryptString(true, backPhotoFilepath));

        	accountDatabase.beginTransaction();
            // The same "_id=?" selection as updateAccount; a missing id gives 0.
            rowsChanged = accountDatabase.update("wirelessnetworkaccountstable", conval, "_id=?", idArgs);
            accountDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {

        }
        finally {
        	if (accountDatabase != null) {
        		accountDatabase.endTransaction();
        		accountDatabase.close();
            }
        }
        return rowsChanged;
    }

    /**
     * Changes only audio_filepath of one row, with the same return values as updatePhotoPaths.
     */
    public static int updateAudioPath(Context context, String accountId,String audioFilepath) {
    	if(Integer.parseInt(accountId)<0)
    		return -1;
    	SQLiteDatabase accountDatabase = null;
        try
        {
        	AccountDatabaseHelper databaseolwirelessnetworkaccount = AccountDatabaseHelper.getInstance(context,"AccountManage.db");
            accountDatabase = databaseolwirelessnetworkaccount.getWritableDatabase();
        }
        catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        
        ContentValues conval = new ContentValues();
        int rowsChanged = 0;
        String idArgs[] = { accountId };
        try {
        	// There is no isEmpty check here, so the column is written even for an empty or null
        	// path; what is stored is cryptString's output for that input.
        	conval.put("audio_filepath", VaultUtils.cryptString(true, audioFilepath));
        	accountDatabase.beginTransaction();
            rowsChanged = accountDatabase.update("wirelessnetworkaccountstable", conval, "_id=?", idArgs);
            accountDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {

        }
        finally {
        	if (accountDatabase != null) {
        		accountDatabase.endTransaction();
        		accountDatabase.close();
            }
        }
        return rowsChanged;
    }

    /**
     * Deletes the account's row, then its audio and photo files. Returns -1 for a negative id or
     * a database that cannot be opened.
     */
    public static int deleteAccount(Context context, String accountId) {
        if(Integer.parseInt(accountId)<0)
    		return -1;
        SQLiteDatabase accountDatabase = null;
        try
        {
        	AccountDatabaseHelper databaseolwirelessnetworkaccount = AccountDatabaseHelper.getInstance(context,"AccountManage.db");
            accountDatabase = databaseolwirelessnetworkaccount.getWritableDatabase();
        }
        catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return -1;
        }
        // Stays 0 if the delete throws or matches nothing, and the file removals at the end depend
        // on it being positive.
        int rowsDeleted = 0;
        String idArgs[] = { accountId };
        Cursor cursor = null;
        AccountInfo2 account = null;
        try {
        	// SQLite column names are case-insensitive, so _ID here refers to the same _id column
        	// used by the delete below.
        	cursor = accountDatabase.rawQuery("SELECT * FROM wirelessnetworkaccountstable WHERE _ID=?",idArgs);
        	if (cursor != null) {
        		// The result of moveToFirst is not checked; for an id with no row, the column
        		// reads throw, the catch leaves account null, and no file is deleted later.
        		cursor.moveToFirst();
        		account = new AccountInfo2(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
	   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("base_station_name"))),
	   				 	 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("base_station_password"))),
	   				 	 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("server_ip_address"))),
	   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("airport_id"))),
	   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("network_name"))),
	   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("wireless_security"))),
	   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("wireless_network_password"))),
	   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("attached_storage_password"))),
	   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))),
	   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))),
	   				 	 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
            }
        }
        catch (Exception e) {

        }
        finally {
        	// Only the cursor is closed here; the database stays open for the delete that follows.
        	if (cursor != null) cursor.close();
        }
        try {
        	// The delete runs in its own transaction after the read has finished, so the read
        	// never sees a partly deleted row.
        	accountDatabase.beginTransaction();
            // rowsDeleted ends as the number of deleted rows, or 0 if the delete throws.
            rowsDeleted = accountDatabase.delete("wirelessnetworkaccountstable", "_id=?", idArgs);
            accountDatabase.setTransactionSuccessful();
        }
        catch (Exception e) {

        }
        finally {
        	if (accountDatabase != null) {
        		accountDatabase.endTransaction();
        		accountDatabase.close();
            }
        }
        // The media paths were read from the row before it was deleted, because the row is the
        // only place they are kept. The files go only once the row is deleted.
        if(rowsDeleted > 0 && account != null && !TextUtils.isEmpty(account.getAudioFilepath())){
        	// deleteFileByPath receives the decrypted path stored in the row.
        	MediaFileManager.deleteFileByPath(account.getAudioFilepath());
        }
        if(rowsDeleted > 0 && account != null && !TextUtils.isEmpty(account.getPositivePhotoFilepath())){
        	MediaFileManager.deleteFileByPath(account.getPositivePhotoFilepath());
        }
        if(rowsDeleted > 0 && account != null && !TextUtils.isEmpty(account.getBackPhotoFilepath())){
        	MediaFileManager.deleteFileByPath(account.getBackPhotoFilepath());
        }
        // 0 means the delete matched nothing or threw; in both cases no file was touched.
        return rowsDeleted;
    }

    /**
     * Returns null when the database cannot be opened or no row has this id, since the exception
     * from reading an empty cursor is swallowed.
     */
    public static AccountInfo2 getAccount(Context context, long id) {
    	SQLiteDatabase accountDatabase = null;
    	AccountInfo2 account = null;
    	Cursor cursor = null;
    	try {
    		AccountDatabaseHelper accountDatabaseHelper = AccountDatabaseHelper.getInstance(context, "AccountManage.db");
    		// A readable database is enough because the lookup writes nothing, so no transaction
    		// is opened.
    		accountDatabase = accountDatabaseHelper.getReadableDatabase();
    	}
    	catch (SQLiteCantOpenDatabaseException e) {
    		e.printStackTrace();
    		return null;
    	}
    	try
    	{
    		// The long id is bound as its decimal string; for example, 42 becomes "42".
    		String idString = String.valueOf(id);
    		String idArgs[] = {idString};
    		cursor = accountDatabase.rawQuery("SELECT * FROM wirelessnetworkaccountstable WHERE _ID=?",idArgs);

    		if (cursor != null) {
    			cursor.moveToFirst();
                 // Every column is passed through cryptString(false, ...), and AccountInfo2
                 // receives the decrypted values in the same order as the insert columns.
                 account = new AccountInfo2(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("base_station_name"))),
   				 	 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("base_station_password"))),
   				 	 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("server_ip_address"))),
   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("airport_id"))),
   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("network_name"))),
   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("wireless_security"))),
   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("wireless_network_password"))),
   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("attached_storage_password"))),
   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))),
   					 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))),
   				 	 VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
             }
    	}
    	catch (Exception e) {

        }
    	finally {
        	// Both the cursor and the database are closed whether or not the read succeeded, so a
        	// null result leaves nothing open.
        	if (cursor != null) cursor.close();
        	if (accountDatabase != null)
        		accountDatabase.close();
        }
    	return account;
    }

    /**
     * Returns only id and decrypted base station name for each row. The result is null when the
     * database cannot be opened, the cursor is null, or the table is empty. It is a partly filled
     * array when an exception occurs after the first row.
     */
    public static AccountInfo2[] getAllAccounts(Context context) {
        SQLiteDatabase accountDatabase = null;
        AccountInfo2[] accounts = null; 
        Cursor cursor = null;
        try {
        	AccountDatabaseHelper accountDatabaseHelper = AccountDatabaseHelper.getInstance(context, "AccountManage.db");
               accountDatabase = accountDatabaseHelper.getReadableDatabase();
           }
           catch (SQLiteCantOpenDatabaseException e) {
               e.printStackTrace();
               return null;
           }
        // Only two columns are selected, so the other encrypted fields are never read or decrypted
        // in this listing.
        StringBuilder stringbuilder = new StringBuilder("SELECT _id,base_station_name");
        stringbuilder.append(" FROM wirelessnetworkaccountstable");
        String query = stringbuilder.toString();
        try {
            cursor = accountDatabase.rawQuery((new StringBuilder(query)).toString(), null);
            if (cursor == null) {
            	if (cursor != null) cursor.close();
            	if (accountDatabase != null)
                	accountDatabase.close();
            	return null;
            }
            int i = 0;
            while (cursor.moveToNext()) {
            	// The array is sized from getCount on the first row, so an empty table leaves
            	// accounts null rather than an empty array. For example, three rows give a
            	// length-3 array filled at indexes 0, 1 and 2.
            	if (accounts == null)
            		accounts = new AccountInfo2[cursor.getCount()];
            	int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            	String base_station_name = VaultUtils.cryptString(false,cursor.getString(cursor.getColumnIndexOrThrow("base_station_name")));
				// Only id and base station name are set; every other field keeps whatever the
				// no-argument AccountInfo2 constructor gives it.
				AccountInfo2 account = new AccountInfo2();
				account.setId(id);
				account.setBaseStationName(base_station_name);
            	accounts[i] = account;
            	i++;
            }
        }
        catch (Exception exception) {

        }
        finally {
        	if (cursor != null) cursor.close();
        	if (accountDatabase != null)
        		accountDatabase.close();
        }
        return accounts;
    }

    // Copies the accounts of a backup's AccountManage.db into its netdbname.db; without the auth key
    // the values are decrypted, file paths rebased and everything re-encrypted with the given key.
    public static void restoreAccounts(Context context,byte[] key, String selfdistributedkey,
    		String dstPath,boolean isAuthkey) {
        SQLiteDatabase accountDatabase = null;
    	SQLiteDatabase netAccountDatabase = null;
    	// Both database files are opened from the backup's .data directory under dstPath; for
    	// example, dstPath "/d/k2" gives "/d/k2/.data/".
    	String dataDirName = dstPath +"/.data/";
    	try
        {
    		// rewriteFilePaths runs on the destination netdbname.db before any row is copied, so
    		// it only sees rows that were already there when the restore began.
    		AccountDatabaseHelper.getInstanceForKey(context,"netdbname.db",dataDirName)
    		                       .rewriteFilePaths(context,dstPath,"wirelessnetworkaccountstable",key);
        	// This helper opens the source AccountManage.db in the same data directory, and it is
        	// only read.
        	AccountDatabaseHelper netAccountDatabaseHelper = AccountDatabaseHelper.getInstanceForKey(context,"AccountManage.db",dataDirName);
        	accountDatabase = netAccountDatabaseHelper.getReadableDatabase();
        }
        catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            return;
        }
        Cursor c = null;
        AccountInfo2[] accounts = null; 
        try {
        	c = accountDatabase.rawQuery("SELECT * FROM wirelessnetworkaccountstable",null);
        	if (c != null) {
        		// The array is sized to the full row count before iterating; each write loop below
        		// skips any slot left null.
        		accounts = new AccountInfo2[c.getCount()];
        		// isAuthkey selects between two paths: copying the stored strings exactly as read,
        		// or decrypting them, rebasing file paths and re-encrypting with key.
        		if(isAuthkey){
        			int i = 0;
        			long id = 0;
        			while (c.moveToNext()) {
        				// The source _id goes into AccountInfo2 but is never put into
        				// ContentValues, so the destination assigns its own row id on insert.
        				id = c.getInt(c.getColumnIndexOrThrow("_id"));
        				String base_station_name = c.getString(c.getColumnIndexOrThrow("base_station_name"));
        				String base_station_password = c.getString(c.getColumnIndexOrThrow("base_station_password"));
        				String server_ip_address = c.getString(c.getColumnIndexOrThrow("server_ip_address"));
        				String airport_id = c.getString(c.getColumnIndexOrThrow("airport_id"));
        				String network_name = c.getString(c.getColumnIndexOrThrow("network_name"));
        				String wireless_security = c.getString(c.getColumnIndexOrThrow("wireless_security"));
        				String wireless_network_password = c.getString(c.getColumnIndexOrThrow("wireless_network_password"));
        				String attached_storage_password = c.getString(c.getColumnIndexOrThrow("attached_storage_password"));
        				String positive_photo_filepath = c.getString(c.getColumnIndexOrThrow("positive_photo_filepath"));
        				String back_photo_filepath = c.getString(c.getColumnIndexOrThrow("back_photo_filepath"));
        				String audio_filepath = c.getString(c.getColumnIndexOrThrow("audio_filepath"));
        				accounts[i] = new AccountInfo2(id,base_station_name,base_station_password,server_ip_address,airport_id,
        						network_name,wireless_security,wireless_network_password,attached_storage_password,
        						positive_photo_filepath,back_photo_filepath,audio_filepath);
        				i++;
        			}
        			// The source cursor and database are closed before netdbname.db is opened for
        			// writing.
        			c.close();
        			accountDatabase.close();

        			AccountDatabaseHelper netAccountDatabaseHelper = AccountDatabaseHelper.getInstanceForKey(context,"netdbname.db",dataDirName);
        			netAccountDatabase = netAccountDatabaseHelper.getWritableDatabase();
        			// Each account is inserted in its own transaction, so rows committed before a
        			// later failure stay in netdbname.db.
        			for (int j = 0; j < accounts.length; j++) {
        				if(null==accounts[j])
        					continue;
        				ContentValues conval = new ContentValues();
        				netAccountDatabase.beginTransaction();
        				// Values are written as read from the source, still in whatever form they
        				// had there, with the same non-empty rule as insertAccount.
        				conval.put("base_station_name",accounts[j].getName());
        				if(!TextUtils.isEmpty(accounts[j].getBaseStationPassword()))
        					conval.put("base_station_password", accounts[j].getBaseStationPassword());
        				if(!TextUtils.isEmpty(accounts[j].getServerIpAddress()))
        					conval.put("server_ip_address", accounts[j].getServerIpAddress());
        				if(!TextUtils.isEmpty(accounts[j].getAirportId()))
        					conval.put("airport_id", accounts[j].getAirportId());
        				if(!TextUtils.isEmpty(accounts[j].getNetworkName()))
        					conval.put("network_name", accounts[j].getNetworkName());
        				if(!TextUtils.isEmpty(accounts[j].getWirelessSecurity()))
        					conval.put("wireless_security", accounts[j].getWirelessSecurity());
        				if(!TextUtils.isEmpty(accounts[j].getWirelessNetworkPassword()))
        					conval.put("wireless_network_password", accounts[j].getWirelessNetworkPassword());
        				if(!TextUtils.isEmpty(accounts[j].getAttachedStoragePassword()))
        					conval.put("attached_storage_password", accounts[j].getAttachedStoragePassword());
        				if(!TextUtils.isEmpty(accounts[j].getPositivePhotoFilepath()))
        					conval.put("positive_photo_filepath", accounts[j].getPositivePhotoFilepath());
        				if(!TextUtils.isEmpty(accounts[j].getBackPhotoFilepath()))
        					conval.put("back_photo_filepath", accounts[j].getBackPhotoFilepath());
        				if(!TextUtils.isEmpty(accounts[j].getAudioFilepath()))
        					conval.put("audio_filepath", accounts[j].getAudioFilepath());
        				// The return value of insert is not checked, so a row the destination
        				// rejects is skipped and the loop moves on.
        				netAccountDatabase.insert("wirelessnetworkaccountstable", null, conval);
        				netAccountDatabase.setTransactionSuccessful();
        				netAccountDatabase.endTransaction();
        			}
        		}
        		else{
        			// unselfdistributedkey is the last path segment of dstPath; for example,
        			// "/d/k2" gives "k2". It replaces selfdistributedkey in each stored file path
        			// below.
        			String unselfdistributedkey = dstPath.substring(dstPath.lastIndexOf(File.separator) + 1);
        			int i = 0;
        			long id = 0;
        			while (c.moveToNext()) {
        				id = c.getInt(c.getColumnIndexOrThrow("_id"));
        				// Source values are decrypted with cryptString(false, ...), the same call
        				// the rest of this class reads with, before being re-encrypted with key.
        				String base_station_name = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("base_station_name")));
        				String base_station_password =VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("base_station_password")));
        				String server_ip_address = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("server_ip_address")));
        				String airport_id = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("airport_id")));
        				String network_name = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("network_name")));
        				String wireless_security = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("wireless_security")));
        				String wireless_network_password = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("wireless_network_password")));
        				String attached_storage_password = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("attached_storage_password")));
        				String positive_photo_filepath = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("positive_photo_filepath")));
        				String back_photo_filepath = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("back_photo_filepath")));
        				String audio_filepath = VaultUtils.cryptString(false,c.getString(c.getColumnIndexOrThrow("audio_filepath")));
        				accounts[i] = new AccountInfo2(id,base_station_name,base_station_password,server_ip_address,airport_id,
        						network_name,wireless_security,wireless_network_password,attached_storage_password,
        						positive_photo_filepath,back_photo_filepath,audio_filepath);
        				i++;
        			}
        			c.close();
        			accountDatabase.close();
        			
        			AccountDatabaseHelper netAccountDatabaseHelper = AccountDatabaseHelper.getInstanceForKey(context,"netdbname.db",dataDirName);
        			netAccountDatabase = netAccountDatabaseHelper.getWritableDatabase();
        			for (int j = 0; j < accounts.length; j++) {
        				if(null==accounts[j])
        					continue;
        				ContentValues conval = new ContentValues();
        				netAccountDatabase.beginTransaction();
        				// Re-encryption uses cryptWithKey with the key passed in rather than
        				// cryptString, so the destination values depend on that key.
        				conval.put("base_station_name",VaultUtils.cryptWithKey(true,accounts[j].getName(),key));
        				if(!TextUtils.isEmpty(accounts[j].getBaseStationPassword()))
        					conval.put("base_station_password", VaultUtils.cryptWithKey(true,accounts[j].getBaseStationPassword(),key));
        				if(!TextUtils.isEmpty(accounts[j].getServerIpAddress()))
        					conval.put("server_ip_address", VaultUtils.cryptWithKey(true,accounts[j].getServerIpAddress(),key));
        				if(!TextUtils.isEmpty(accounts[j].getAirportId()))
        					conval.put("airport_id", VaultUtils.cryptWithKey(true,accounts[j].getAirportId(),key));
        				if(!TextUtils.isEmpty(accounts[j].getNetworkName()))
        					conval.put("network_name", VaultUtils.cryptWithKey(true,accounts[j].getNetworkName(),key));
        				if(!TextUtils.isEmpty(accounts[j].getWirelessSecurity()))
        					conval.put("wireless_security", VaultUtils.cryptWithKey(true,accounts[j].getWirelessSecurity(),key));
        				if(!TextUtils.isEmpty(accounts[j].getWirelessNetworkPassword()))
        					conval.put("wireless_network_password", VaultUtils.cryptWithKey(true,accounts[j].getWirelessNetworkPassword(),key));
        				if(!TextUtils.isEmpty(accounts[j].getAttachedStoragePassword()))
        					conval.put("attached_storage_password", VaultUtils.cryptWithKey(true,accounts[j].getAttachedStoragePassword(),key));
        				if(!TextUtils.isEmpty(accounts[j].getPositivePhotoFilepath())){
        					// For example, with selfdistributedkey "k1" and dstPath ending in
        					// "k2", "/d/k1/p.jpg" becomes "/d/k2/p.jpg". String.replace changes
        					// every occurrence, not only the folder segment.
        					String replacedPath = accounts[j].getPositivePhotoFilepath().replace(selfdistributedkey, unselfdistributedkey);
        					conval.put("positive_photo_filepath", VaultUtils.cryptWithKey(true,replacedPath,key));
        				}
        				if(!TextUtils.isEmpty(accounts[j].getBackPhotoFilepath())){
        					String replacedPath = accounts[j].getBackPhotoFilepath().replace(selfdistributedkey, unselfdistributedkey);
        					conval.put("back_photo_filepath", VaultUtils.cryptWithKey(true,replacedPath,key));
        				}
        				if(!TextUtils.isEmpty(accounts[j].getAudioFilepath())){
        					String replacedPath = accounts[j].getAudioFilepath().replace(selfdistributedkey, unselfdistributedkey);
        					conval.put("audio_filepath", VaultUtils.cryptWithKey(true,replacedPath,key));
        				}
        				netAccountDatabase.insert("wirelessnetworkaccountstable", null, conval);
        				netAccountDatabase.setTransactionSuccessful();
        				netAccountDatabase.endTransaction();
        			}
        		}
        	}
        }
        catch (Exception e) {
        	// Any exception stops the copy at the current row; rows already committed stay, and
        	// the caller gets no signal beyond the stack trace.
        	e.printStackTrace();
        }
        finally {
        	// The finally block closes whichever of the cursor, source and destination databases
        	// are still set, whichever branch ran or failed.
        	if (c != null) c.close();
        	if (accountDatabase != null)
        		accountDatabase.close();
        	if (netAccountDatabase != null)
        		netAccountDatabase.close();
        }
    }
}
