/*
 * Stores and reads stock-account entries in the table stock_accountstable of AccountManage.db, and
 * copies them into netdbname.db. Each value is passed through VaultUtils.cryptString with true
 * before it is written and with false after it is read, so callers only handle the converted form.
 * Every method opens its own SQLiteDatabase through AccountDatabaseHelper and closes it before it
 * returns, so no connection is shared between calls. Write methods wrap their single insert,
 * update or delete in a transaction that is marked successful only after the statement returns.
 * importAccounts reads all source rows into an array first, closes the source, and only then opens
 * the target for writing.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountRecord7;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * Holds no fields; all methods are static and can be called in any order.
 */
public class AccountDatabase {

	/**
	* Reads the id and the company name of every account.
	* 
	* @return Returns the records read so far, or null if there are none.
	*/
	public static AccountRecord7[] getAllAccounts(Context context)
	{
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		try
		{
	        // A database that cannot be opened also yields null, so callers cannot tell this case
	        // apart from a table with no rows.
	        db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
		}
		catch( SQLiteCantOpenDatabaseException err )
		{
			err.printStackTrace();
			
			return null;
		}
        
        String query = "SELECT _id,securities_company_name FROM stock_accountstable";
        
	    AccountRecord7[] arrRecords = null;
		try
		{
		    cursor = db.rawQuery( query.toString(), null );
		    
		    // A null cursor is treated like an empty result.
		    if( cursor == null ) return null;
		    
		    String sTemp;
		    int nID=0, nRow=0;
		    AccountRecord7 record;
		    while( cursor.moveToNext() )
		    {
		    	// The array is created on the first row and sized from getCount, so an empty table
		    	// leaves arrRecords null and the method returns null rather than an empty array.
		    	if( arrRecords == null ) arrRecords = new AccountRecord7[cursor.getCount()];
		    	
		    	// getColumnIndexOrThrow throws if the column is missing; the catch below then
		    	// returns whatever was filled so far.
		    	nID = cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) );
                        
		    	sTemp = cursor.getString(cursor.getColumnIndexOrThrow("securities_company_name"));
		    	// Only the company name is converted; the id is stored as a plain integer.
		    	sTemp = VaultUtils.cryptString( false, sTemp );
		    	
		    	record = new AccountRecord7();
		    	record.setId(nID);
		    	record.setCompanyName(sTemp);
		    	// nRow counts rows already placed and never exceeds getCount, because each pass of
		    	// the loop consumes one cursor row.
		    	arrRecords[nRow++] = record;
		    }
		    
		    return arrRecords;
		}
		catch( Exception err )
		{
			// If a row fails partway, the array keeps its full size with null at the unfilled end;
			// for example, three rows with the third failing give [r0, r1, null].
			return arrRecords;
		}
		finally
		{
			// This finally block also runs after the return statements above, so the cursor and
			// database are closed on every path.
			if( cursor != null ) cursor.close();
			if( db != null ) db.close();
		}
	}
	
	/**
	* Run query and return null if error occurred.
	* 
	* @param context
	* @param nAccountId
	* 
	* @return Returns AccountRecord7 instance.
	*/
	public static AccountRecord7 getAccount( Context context, long nAccountId )
	{
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		try
		{
	        db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getReadableDatabase();
		}
		catch( SQLiteCantOpenDatabaseException err )
		{
			err.printStackTrace();
			
			return null;
		}
		
		AccountRecord7 record = null;
		
		try
		{
		    // The long id is bound as text through the ? placeholder, and SQLite compares it with
		    // _ID.
		    String [] args = { String.valueOf(nAccountId) };
		    cursor = db.rawQuery( "SELECT * FROM stock_accountstable WHERE _ID=?", args );
		    
		    if( cursor != null )
		    {
            	// When no row matches, moveToFirst returns false and the first getInt throws; the
            	// empty catch swallows it, and the null record is returned at the end.
            	cursor.moveToFirst();
            	// Ten columns are read in constructor order: id, company name, fund type, fund
            	// account, trade password, login password, backup, front photo path, back photo
            	// path, audio path.
            	record = new AccountRecord7(
            		cursor.getInt( cursor.getColumnIndexOrThrow( "_id" ) ),
            		VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("securities_company_name")) ),
                     VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("stock_fund_type"))),
                     VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("stock_fund_account"))),
                     VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("trade_password"))),
                     VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("login_password"))),
                     VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("stock_backup"))),
                     VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))),
                     VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))),
                     VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath")))
            	);
		    }
			
			// If the cursor is null, this returns null as well.
			return record;
		}
		catch( Exception err )
		{
		}
		finally
		{
			if( cursor != null ) cursor.close();
			if( db != null ) db.close();
		}
		
		// Reached only after an exception, with record still null unless the exception came after
		// construction.
		return record;
	}
	
	/**
	 * Deletes the specified account and its media files.
	 * 
	 * @param context The context.
	 * @param accountId The ID of the account to delete.
	 */
	public static int deleteAccount( Context context, String accountId ) {
		// accountId must parse as an int; a non-numeric string throws NumberFormatException to the
		// caller, and a negative id returns -1 without opening the database.
		if (Integer.parseInt(accountId) < 0) return -1;

		int rowsDeleted = 0;
		SQLiteDatabase db = null;
		
		AccountRecord7 record = null;
		Cursor cursor = null;
		
		try {
			// The writable database stays open across both the read below and the delete that
			// follows it.
			db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException err) {
			err.printStackTrace();
			return -1;
		}
		
		String [] args = { accountId  };
		
		try {
			                        // The row is read before deletion because its media file paths
			                        // are needed after the row is gone.
			                        StringBuilder query = new StringBuilder("SELECT * FROM stock_accountstable");
                                query.append(" WHERE _ID=?");
			                cursor = db.rawQuery( query.toString(), args );
		
			                if( cursor != null ) {
                                                cursor.moveToFirst();
                        	                // A missing row or a failed read leaves record null;
                        	                // the delete still runs, but no files are removed
                        	                // afterwards.
                        	                record = new AccountRecord7(
                                                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                                                        VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("securities_company_name"))),
                                                        VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("stock_fund_type"))),
                                                        VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("stock_fund_account"))),
                                                        VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("trade_password"))),
                                                        VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("login_password"))),
                                                        VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("stock_backup"))),
                                                        VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))),
                                                        VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))),
                                                        VaultUtils.cryptString( false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
		                }
		}catch (Exception err) {
		}finally {
		                // Only the cursor is closed here; db is reused for the delete.
		                if (cursor != null ) cursor.close();
		}
 
	// delete table entry
		try {
			// The media files are removed only after the row delete succeeds, so a failed delete
			// leaves them in place.
			db.beginTransaction();
			// The same args array binds the id again; delete returns the number of rows removed, 0
			// when the id matches none.
			rowsDeleted = db.delete("stock_accountstable", "_id=?", args );
			db.setTransactionSuccessful();
		} catch( Exception err ) {
			        // Returning from the catch still runs finally, where endTransaction without
			        // setTransactionSuccessful rolls the delete back; rowsDeleted is normally
			        // still 0 here.
			        return rowsDeleted;
		} finally	{
			if( db != null ) {
				// The transaction must be ended before close, since close is called on the same
				// connection.
				db.endTransaction();
				db.close();
			}
		}

	         // delete media file
	         if (rowsDeleted > 0 && record != null && !TextUtils.isEmpty(record.getAudioPath())) MediaFileManager.deleteFileByPath(record.getAudioPath());
	         // Each file is deleted only when a row was actually removed, the record was read, and
	         // that path is non-empty; the paths are the already converted values.
	         if (rowsDeleted > 0 && record != null && !TextUtils.isEmpty(record.getPositivePhotoPath())) MediaFileManager.deleteFileByPath(record.getPositivePhotoPath());
	         if (rowsDeleted > 0 && record != null && !TextUtils.isEmpty(record.getBackPhotoPath())) MediaFileManager.deleteFileByPath(record.getBackPhotoPath());
		
		// Returns -1 for a negative id or an open failure, 0 when nothing matched or the delete
		// failed, otherwise the row count.
		return rowsDeleted;
	}

        /**
         * Returns -1 when the database cannot be opened, the new row id from insert, or 0 if an
         * exception is thrown before insert returns.
         */
        public static long insertAccount(Context context, String companyName, String fundType, String fundAccount, String tradePassword, String loginPassword,
                String stockBackup, String positive_photo, String back_photo, String audio) {
                // SQLiteDatabase.insert itself returns -1 when the row cannot be inserted, so both
                // -1 and 0 mean nothing was added.
                long insertId = 0;

                SQLiteDatabase db = null;
                try {
                        db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
                } catch (SQLiteCantOpenDatabaseException err) {
                        err.printStackTrace();
                        return -1;
                }

                ContentValues values = new ContentValues();
                try {
                        // The transaction is started before values are built, so an exception
                        // while converting is still closed by finally as an uncommitted
                        // transaction.
                        db.beginTransaction();

                        // The company name is always put into the row; the other fields are
                        // optional.
                        values.put("securities_company_name", VaultUtils.cryptString( true, companyName) );
                        // An empty or null optional field is left out of values, so that column
                        // gets its table default in the new row.
                        if (!TextUtils.isEmpty(fundType))
                                values.put("stock_fund_type", VaultUtils.cryptString( true, fundType));
                        if (!TextUtils.isEmpty(fundAccount))
                                values.put("stock_fund_account", VaultUtils.cryptString( true, fundAccount));
                        if (!TextUtils.isEmpty(tradePassword))
                                values.put("trade_password",VaultUtils.cryptString( true, tradePassword));
                        if (!TextUtils.isEmpty(loginPassword))
                                values.put("login_password",VaultUtils.cryptString( true, loginPassword) );
                        if (!TextUtils.isEmpty(stockBackup))
                                values.put("stock_backup",VaultUtils.cryptString( true, stockBackup));
                        if (!TextUtils.isEmpty(positive_photo))
                                values.put("positive_photo_filepath",VaultUtils.cryptString( true, positive_photo));
                        if (!TextUtils.isEmpty(back_photo))
                                values.put("back_photo_filepath",VaultUtils.cryptString( true, back_photo));
                        if (!TextUtils.isEmpty(audio))
                                values.put("audio_filepath",VaultUtils.cryptString( true, audio));

                        // The _id column is not supplied; its value comes from SQLite and is
                        // returned as insertId.
                        insertId = db.insert("stock_accountstable", null, values);

                        // Only reached when insert did not throw; otherwise finally ends the
                        // transaction without committing.
                        db.setTransactionSuccessful();
                 } catch( SQLiteConstraintException err ) {
                 } catch( Exception err ) {
                 } finally {
                        if(db != null) {
                                 db.endTransaction();
                                 db.close();
                       }
               }
               // The database is closed in finally before this value is returned.
               return insertId;
        }

	/**
	* Update Account data to the SQL database.
	* 
	* @param context
	* 
	* @return
	*/

        public static int updateAccount(Context context, String accountId, String companyName, String fundType, String fundAccount, String tradePassword,
                String loginPassword, String stockBackup, String positive_photo, String back_photo, String audio) {
	        // A non-numeric accountId throws NumberFormatException here, before the database is
	        // touched.
	        if (Integer.parseInt(accountId) < 0) return -1;

                int nRet = 0;
                SQLiteDatabase db = null;
                try {
                        db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
                } catch (SQLiteCantOpenDatabaseException err) {
                        err.printStackTrace();
                        return -1;
                }

                ContentValues values = new ContentValues();
	        String [] args = { accountId };
	        try {
        	        // The company name is always overwritten, even when the new value is empty.
        	        values.put("securities_company_name", VaultUtils.cryptString( true, companyName) );
                        // Only non-empty arguments go into values, so an empty argument keeps that
                        // column's stored value; these fields cannot be cleared through this
                        // method.
                        if (!TextUtils.isEmpty(fundType))
            			values.put("stock_fund_type", VaultUtils.cryptString( true, fundType));
            		if (!TextUtils.isEmpty(fundAccount))
        		        values.put("stock_fund_account", VaultUtils.cryptString( true, fundAccount));
                        if (!TextUtils.isEmpty(tradePassword))
                                values.put("trade_password",VaultUtils.cryptString( true, tradePassword));
                        if (!TextUtils.isEmpty(loginPassword))
                                values.put("login_password",VaultUtils.cryptString( true, loginPassword) );
                        if (!TextUtils.isEmpty(stockBackup))
                                values.put("stock_backup",VaultUtils.cryptString( true, stockBackup));
                        if (!TextUtils.isEmpty(positive_photo))
        			values.put("positive_photo_filepath",VaultUtils.cryptString( true, positive_photo));
		        if (!TextUtils.isEmpty(back_photo))
        			values.put("back_photo_filepath",VaultUtils.cryptString( true, back_photo));
        		if (!TextUtils.isEmpty(audio))
                                values.put("audio_filepath",VaultUtils.cryptString( true, audio));

		        db.beginTransaction();
		        // The row is matched by _id bound as text from accountId.
		        nRet = db.update("stock_accountstable", values, "_id=?", 
				args);
			// Marks the update to be committed by endTransaction in finally; if update throws,
			// this is skipped and the change is rolled back.
			db.setTransactionSuccessful();
	        } catch(Exception err) {
	        } finally {
		        if(db != null) {
			                db.endTransaction();
			                db.close();
			} 
		}

                 return nRet;
        }

        /**
         * Unlike updateAccount, both photo columns are written on every call, whether or not the
         * new paths are empty.
         */
        public static int updatePhotoPaths(Context context, String accountId, String photo1, String photo2) {
                if (Integer.parseInt(accountId) < 0) return -1;

                int nRet = 0;
                SQLiteDatabase db = null;
                try {
                        db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
                } catch(SQLiteCantOpenDatabaseException err) {
                        err.printStackTrace();
                        return -1;
                }

                ContentValues values = new ContentValues();
                String [] args = { accountId };
                try {
                       // photo1 goes to the front photo column and photo2 to the back photo
                       // column.
                       values.put("positive_photo_filepath",VaultUtils.cryptString( true, photo1));

                       values.put("back_photo_filepath",VaultUtils.cryptString( true, photo2));

                        db.beginTransaction();
                        // Returns the number of rows changed, 0 when no row has this id; a
                        // negative id or an open failure gives -1.
                        nRet = db.update("stock_accountstable", values, "_id=?", args);
                        db.setTransactionSuccessful();
                } catch(Exception err) {
                } finally {
                        if(db != null) {
                                        db.endTransaction();
                                        db.close();
                        }
                }

                return nRet;
        }
	
	/**
	 * Update AudioPath data to the SQL database.
	 * 
	 * @param context
	 * 
	 * @return
	 */
	
	public static int updateAudioPath( Context context, String nAccountID, String info )
	{		
		// A non-numeric id throws NumberFormatException; a negative one returns -1 without opening
		// the database.
		if (Integer.parseInt(nAccountID) < 0) return -1;

		int nRet = 0;
		SQLiteDatabase db = null;
		try
		{
	        db = AccountDatabaseHelper.getInstance(context, "AccountManage.db").getWritableDatabase();
		}
		catch( SQLiteCantOpenDatabaseException err )
		{
			err.printStackTrace();
			return -1;
		}
	
		ContentValues values = new ContentValues();
		
		String [] args = { nAccountID };
		
		try
		{
			// The audio path is written unconditionally, so an empty info replaces the stored
			// path.
			values.put( "audio_filepath", VaultUtils.cryptString( true, info ) );
			
			db.beginTransaction();
			nRet = db.update( "stock_accountstable", values, "_id=?", args );
			db.setTransactionSuccessful();
		}
		catch( Exception err )
		{
		}
		finally
		{
			if( db != null )
			{
				db.endTransaction();
				db.close();
			}
		}
		
		// Returns the row count from update, or 0 if an exception was swallowed above.
		return nRet;
	}


	/**
	 * Copies the accounts of AccountManage.db under localDir into netdbname.db there.
	 * With updateOnly the stored values are copied unchanged; otherwise they are
	 * decrypted, re-encrypted with the given key, and the media files are
	 * encrypted and their paths moved from srcDir to the last part of localDir.
	 */
public static void importAccounts(Context context, final byte[]
pKey, String srcDir, String localDir, boolean updateOnly) {
		// nSize holds the number of source rows, and i is the next free slot in arrRecords.
		int nSize = 0;
		int i = 0;
		SQLiteDatabase db = null;
		AccountDatabaseHelper helper = null;
		Cursor cursor = null;

		try {
			// This first helper, for netdbname.db, is used only for rewriteFilePaths and is
			// replaced right after.
			helper = AccountDatabaseHelper.getInstanceForKey(context,
					"netdbname.db", localDir + "/.data/");
			helper.rewriteFilePaths(context, localDir, "stock_accountstable", pKey);

			// The source AccountManage.db is opened read-only; an open failure in either step ends
			// the method without copying anything.
			helper = AccountDatabaseHelper.getInstanceForKey(context,
					"AccountManage.db", localDir + "/.data/");
			db = helper.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException err) {
			err.printStackTrace();

			return;
		}

		// Every column is selected, since each record is written to the target in full.
		StringBuilder query = new StringBuilder("SELECT * FROM stock_accountstable");
		try {
			cursor = db.rawQuery(query.toString(), null);
			if (cursor != null) {
				// getCount sizes the array, and both loops below fill it in cursor order.
				nSize = cursor.getCount();
				AccountRecord7[] arrRecords = new AccountRecord7[nSize];
				i = 0;
				// In updateOnly mode the stored strings are copied as they are, without any
				// cryptString or cryptWithKey conversion.
				if (updateOnly) {
					while (cursor.moveToNext()) {
						arrRecords[i++] = 
						new AccountRecord7(
						cursor.getInt(cursor.getColumnIndexOrThrow( "_id")),
						cursor.getString(cursor.getColumnIndexOrThrow("securities_company_name")),
						cursor.getString(cursor.getColumnIndexOrThrow("stock_fund_type")),
						cursor.getString(cursor.getColumnIndexOrThrow("stock_fund_account")),
						cursor.getString(cursor.getColumnIndexOrThrow("trade_password")),
						cursor.getString(cursor.getColumnIndexOrThrow("login_password")),
						cursor.getString(cursor.getColumnIndexOrThrow("stock_backup")),
						cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath")),
						cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath")),
						cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath")));
					}
					
					// The source cursor and database are closed before the target is opened for
					// writing.
					cursor.close();
					if (db.isOpen()) {
						db.close();
						db = null;
					}

					helper = AccountDatabaseHelper.getInstanceForKey(context,
							"netdbname.db", localDir + "/.data/");
					db = helper.getWritableDatabase();
					// Each record is inserted in its own transaction, so records committed before
					// a failure stay in the target.
					for (int j = 0; j < nSize; j++) {
								AccountRecord7 record = arrRecords[j];
								if (record != null) {
									ContentValues values = new ContentValues();
									db.beginTransaction();

									// As in insertAccount, the company name is always written and
									// empty optional fields are left out; _id is not copied, so
									// the target assigns its own ids.
									values.put("securities_company_name",record.getCompanyName());
										
									if (!TextUtils.isEmpty(record.getFundType()))
                                                                                values.put("stock_fund_type",record.getFundType());
									if (!TextUtils.isEmpty(record.getFundAccount()))
                                                                                values.put("stock_fund_account",record.getFundAccount());
									if (!TextUtils.isEmpty(record.getTradePassword()))
                                                                                values.put("trade_password",record.getTradePassword());
									if (!TextUtils.isEmpty(record.getLoginPassword()))
                                                                                values.put("login_password",record.getLoginPassword());
									if (!TextUtils.isEmpty(record.getStockBackup()))
                                                                                values.put("stock_backup",record.getStockBackup());
									if (!TextUtils.isEmpty(record.getPositivePhotoPath()))
                                                                                values.put("positive_photo_filepath",record.getPositivePhotoPath());
									if (!TextUtils.isEmpty(record.getBackPhotoPath()))
                                                                                values.put("back_photo_filepath",record.getBackPhotoPath());
									if (!TextUtils.isEmpty(record.getAudioPath()))
                                                                                values.put("audio_filepath",record.getAudioPath());
									
									// The return value of insert is not checked, so a failed row
									// is skipped silently and the loop continues.
									db.insert("stock_accountstable", null, values);

									db.setTransactionSuccessful();
									db.endTransaction();
								}	

							}	
				} else {
					// localName is the text after the last separator of localDir, for example
					// "user1" for a localDir of "/data/vault/user1"; with no separator,
					// lastIndexOf is -1 and the whole string is used.
					String localName = localDir.substring(localDir.lastIndexOf(File.separator) + 1);
					while (cursor.moveToNext()) {
						long nId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
						String securities_company_name = cursor.getString(cursor.getColumnIndexOrThrow("securities_company_name"));	
						String stock_fund_type = cursor.getString(cursor.getColumnIndexOrThrow("stock_fund_type"));
						String stock_fund_account = cursor.getString(cursor.getColumnIndexOrThrow("stock_fund_account"));
						String trade_password = cursor.getString(cursor.getColumnIndexOrThrow("trade_password"));
						String login_password = cursor.getString(cursor.getColumnIndexOrThrow("login_password"));
						String stock_backup = cursor.getString(cursor.getColumnIndexOrThrow("stock_backup"));
						String positive_photo_filepath = cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"));
						String back_photo_filepath = cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"));
						String audio_filepath = cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"));
						// Stored values are turned back with cryptString(false) as elsewhere in
						// this class, and later written again through cryptWithKey using pKey.
						securities_company_name = VaultUtils.cryptString(false, securities_company_name);
						stock_fund_type = VaultUtils.cryptString(false, stock_fund_type);
						stock_fund_account = VaultUtils.cryptString(false, stock_fund_account);
						trade_password = VaultUtils.cryptString(false, trade_password);
						login_password = VaultUtils.cryptString(false, login_password);
						stock_backup = VaultUtils.cryptString(false, stock_backup);
						positive_photo_filepath = VaultUtils.cryptString(false, positive_photo_filepath);
						back_photo_filepath = VaultUtils.cryptString(false, back_photo_filepath);
						audio_filepath= VaultUtils.cryptString(false, audio_filepath);
						arrRecords[i++] = new AccountRecord7( nId,
								securities_company_name,
								stock_fund_type,
								stock_fund_account,
								trade_password,
								login_password,
								stock_backup,
								positive_photo_filepath,
								back_photo_filepath,
								audio_filepath);

						}

					cursor.close();

					if (db.isOpen()) {
						db.close();
						db = null;
					}

					helper = AccountDatabaseHelper.getInstanceForKey(
							context, "netdbname.db", localDir + "/.data/");
					// The target is the same netdbname.db that rewriteFilePaths was called on at
					// the start.
					db = helper.getWritableDatabase();

					for (int j = 0; j < nSize; j++) {
						AccountRecord7 record = arrRecords[j];
						if (record != null) {
				                   String etmp; 
						   ContentValues values = new ContentValues();
						   db.beginTransaction();
				                   // The company name is always written; the other text fields are
				                   // written only when non-empty.
				                   values.put("securities_company_name",VaultUtils.cryptWithKey(true,record.getCompanyName(), pKey));
                                                   if (!TextUtils.isEmpty(record.getFundType()))
                                                        values.put("stock_fund_type",VaultUtils.cryptWithKey(true,record.getFundType(), pKey));
                                                   if (!TextUtils.isEmpty(record.getFundAccount()))
                                                        values.put("stock_fund_account",VaultUtils.cryptWithKey(true,record.getFundAccount(),pKey));
                                                   if (!TextUtils.isEmpty(record.getTradePassword()))
                                                        values.put("trade_password",VaultUtils.cryptWithKey(true,record.getTradePassword(),pKey ));
                                                   if (!TextUtils.isEmpty(record.getLoginPassword()))
                                                        values.put("login_password",VaultUtils.cryptWithKey(true,record.getLoginPassword(),pKey ));
                                                   if (!TextUtils.isEmpty(record.getStockBackup()))
                                                        values.put("stock_backup",VaultUtils.cryptWithKey(true,record.getStockBackup(),pKey));
                                                   if (!TextUtils.isEmpty(record.getPositivePhotoPath())) { 
                                                        etmp = record.getPositivePhotoPath();
						        // String.replace swaps every occurrence of srcDir; for example,
						        // with srcDir "old" and localName "user1", "old/img1.jpg" becomes
						        // "user1/img1.jpg".
						        etmp = etmp.replace(srcDir, localName);
                                                        // The file at the rewritten path is encrypted before
                                                        // its path is stored; a false result breaks out of
                                                        // the whole record loop, so neither this record nor
                                                        // any later one is inserted.
                                                        if (VaultUtils.encryptFileInPlace(context,etmp,pKey))
                                                                values.put("positive_photo_filepath",VaultUtils.cryptWithKey(true,etmp,pKey));
						         else break;
                                                   }
                                                   if (!TextUtils.isEmpty(record.getBackPhotoPath())) { 
                                                        etmp = record.getBackPhotoPath();
                                                        etmp = etmp.replace(srcDir, localName);
                                                        if (VaultUtils.encryptFileInPlace(context,etmp,pKey))
                                                                values.put("back_photo_filepath",VaultUtils.cryptWithKey(true,etmp,pKey));
						    else break;
						   }
                                                    if (!TextUtils.isEmpty(record.getAudioPath())) {
                                                        etmp = record.getAudioPath();
                                                        etmp = etmp.replace(srcDir, localName);
							if (VaultUtils.encryptFileInPlace(context,etmp,pKey)) 
                                                                values.put("audio_filepath",VaultUtils.cryptWithKey(true,etmp,pKey));
                                                    else break;
						    }
								
                                                    // The insert result is ignored, as in the updateOnly
                                                    // branch.
                                                    db.insert("stock_accountstable", null, values);
                                                   db.setTransactionSuccessful();
                                                   // The transaction is ended for each record, so a
                                                   // break above is the only way a transaction is left
                                                   // open for finally.
                                                   db.endTransaction();

						} 

					}
				}
			}
		} catch (Exception err) {
			// Any exception stops the copy; records already committed remain in the target.
			err.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			// A transaction left open by a break or an exception is ended here without being
			// marked successful, so the current record's insert is rolled back.
			if (db != null && db.isOpen() && db.inTransaction())
				db.endTransaction();
			// The database is closed only if it is still open, because the branches above may
			// already have closed the source connection.
			if (db != null && db.isOpen())
				db.close();
		}
	}
}
