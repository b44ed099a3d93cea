/*
 * Stores outdoor license rows (a full name, expiry date, approved wildlife, maximum quota, state
 * and three media file paths) in the outdoor_license_accountstable table. The class has no fields.
 * Each method gets the database it needs through AccountDatabaseHelper on every call and closes it
 * before returning. Apart from the copy in restoreLicenses, values are passed through
 * VaultUtils.cryptString with true before they are written and with false after they are read, so
 * callers supply and receive plain strings. restoreLicenses copies every row of an account's
 * AccountManage.db into its netdbname.db. deleteLicense reads a row's file paths, deletes the row
 * and then hands those paths to MediaFileManager.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountRecord5;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

public class OutdoorLicenseStore {
	
	/**
	 * Copies all outdoor license rows of the account at accountPath from its AccountManage.db into
	 * its netdbname.db, after calling rewriteFilePaths on netdbname.db with the same table and
	 * key. Nothing is returned, so a caller cannot tell a full copy from a partial one.
	 */
	public static void restoreLicenses(Context context, byte[] decryptionKey, String oldPath, String accountPath, boolean decrypt) {
		
		AccountDatabaseHelper helper;
		AccountDatabaseHelper dbHelper;
		SQLiteDatabase db;
		try {
			// Both databases are opened under accountPath + "/.data/". Only an
			// SQLiteCantOpenDatabaseException from these four steps is caught, and it ends the
			// restore before any row is read; any other exception here reaches the caller.
			helper = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", accountPath + "/.data/");
			helper.rewriteFilePaths(context, accountPath, "outdoor_license_accountstable", decryptionKey);
			dbHelper = AccountDatabaseHelper.getInstanceForKey(context, "AccountManage.db", accountPath + "/.data/");
			db = dbHelper.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return;
		}
        
		Cursor cursor = null;
		try { 
			String rawSQL = "SELECT * FROM outdoor_license_accountstable";
			cursor = db.rawQuery(rawSQL, null);
			
			 if (cursor != null) {
	             
	             // One slot per row, sized from the row count before the cursor is walked and
	             // filled in cursor order through x. This lets the source be closed before the
	             // target is opened.
	             AccountRecord5[] records = new AccountRecord5[cursor.getCount()];
	             int x = 0;
	             if (decrypt) {
	            	 // Rows are copied as they are stored
	            	 while (cursor.moveToNext()) {
	            		 
		                 // _id is read into the record but is never put into the insert values, so
		                 // a copied row does not take its id from the source row.
		                 int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		                 String fullName = cursor.getString(cursor.getColumnIndexOrThrow("full_name"));
		                 String expDate = cursor.getString(cursor.getColumnIndexOrThrow("expires_date"));
		                 String approvedWildlife = cursor.getString(cursor.getColumnIndexOrThrow("approved_wildlife"));
		                 String maximumQuota = cursor.getString(cursor.getColumnIndexOrThrow("maximum_quota"));
		                 String outdoorState = cursor.getString(cursor.getColumnIndexOrThrow("outdoor_state"));
		                 String ppPath = cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"));
		                 String bpPath = cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"));
		                 String aPath = cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"));

		                 AccountRecord5 record = new AccountRecord5(id, fullName, expDate, approvedWildlife, maximumQuota, outdoorState, ppPath, bpPath, aPath);
		                 records[x++] = record;
		             }
	            	 
	            	 // The source cursor and database are closed before the target is opened for
	            	 // writing; the records array carries the rows across.
	            	 cursor.close();
	            	 db.close();
	            	 
	            	 db = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", accountPath + "/.data/").getWritableDatabase();
	            	 for (int i = 0; i < records.length; i++) {
	            		 AccountRecord5 record = records[i];
	            		 if (record == null)
	            			 continue;

	            		 ContentValues values = new ContentValues();
	            		 db.beginTransaction();
	            		 
	            		 // full_name is always written. Every other column is written only when
	            		 // non-empty, so a null or empty value is left out of the insert instead
	            		 // of being stored.
	            		 values.put("full_name", record.getFullName());
	            		 if (!TextUtils.isEmpty(record.getExpiresDate())) {
	            			 values.put("expires_date", record.getExpiresDate());
	            		 }
	            		 if (!TextUtils.isEmpty(record.getApprovedWildlife())) {
	            			 values.put("approved_wildlife", record.getApprovedWildlife());
	            		 }
	            		 if (!TextUtils.isEmpty(record.getMaximumQuota())) {
	            			 values.put("maximum_quota", record.getMaximumQuota());
	            		 }
	            		 if (!TextUtils.isEmpty(record.getOutdoorState())) {
	            			 values.put("outdoor_state", record.getOutdoorState());
	            		 }
	            		 if (!TextUtils.isEmpty(record.getPositivePhotoPath())) {
	            			 values.put("positive_photo_filepath", record.getPositivePhotoPath());
	            		 }
	            		 if (!TextUtils.isEmpty(record.getBackPhotoPath())) {
	            			 values.put("back_photo_filepath", record.getBackPhotoPath());
	            		 }
	            		 if (!TextUtils.isEmpty(record.getAudioPath())) {
	            			 values.put("audio_filepath", record.getAudioPath());
	            		 }
	            		 
	            		 // SQLiteDatabase.insert returns -1 on a failed insert instead of
	            		 // throwing. The transaction is then still marked successful and the loop
	            		 // goes on with the next record.
	            		 db.insert("outdoor_license_accountstable", null, values);
	            		 db.setTransactionSuccessful();
	            		 db.endTransaction();
	            	 }
	             } else {
	            	 // Rows are decrypted, file paths made relative, then encrypted with the given key
	            	 String relativePath = accountPath.substring(accountPath.lastIndexOf(File.separator) + 1);
	            	 // relativePath is the text after the last separator of accountPath. For
	            	 // accountPath "/data/vault/acc1" it is "acc1".
	            	 while (cursor.moveToNext()) {
	            		 
		                 int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		                 // Each value is decrypted here with cryptString(false, ...) and encrypted
		                 // again below with cryptWithKey under decryptionKey. The target rows
		                 // therefore change encoding, unlike in the first branch.
		                 String fullName = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("full_name")));
		                 String expDate = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("expires_date")));
		                 String approvedWildlife = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("approved_wildlife")));
		                 String maximumQuota = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("maximum_quota")));
		                 String outdoorState = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("outdoor_state")));
		                 String ppPath = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath")));
		                 String bpPath = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath")));
		                 String aPath = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath")));

		                 AccountRecord5 record = new AccountRecord5(id, fullName, expDate, approvedWildlife, maximumQuota, outdoorState, ppPath, bpPath, aPath);
		                 records[x++] = record;
		             }
	            	 
	            	 cursor.close();
	            	 db.close();
	            	 
	            	 db = AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", accountPath + "/.data/").getWritableDatabase();
	            	 for (int i = 0; i < records.length; i++) {
	            		 AccountRecord5 record = records[i];
	            		 if (record == null)
	            			 continue;

	            		 ContentValues values = new ContentValues();
	            		 db.beginTransaction();
	            		 // The emptiness checks below test the decrypted values. A column whose
	            		 // decrypted value is null or empty is skipped, but full_name is written
	            		 // regardless.
	            		 values.put("full_name", VaultUtils.cryptWithKey(true, record.getFullName(), decryptionKey));
	            		 if (!TextUtils.isEmpty(record.getExpiresDate())) {
	            			 values.put("expires_date", VaultUtils.cryptWithKey(true, record.getExpiresDate(), decryptionKey));
	            		 }
	            		 if (!TextUtils.isEmpty(record.getApprovedWildlife())) {
	            			 values.put("approved_wildlife", VaultUtils.cryptWithKey(true, record.getApprovedWildlife(), decryptionKey));
	            		 }
	            		 if (!TextUtils.isEmpty(record.getMaximumQuota())) {
	            			 values.put("maximum_quota", VaultUtils.cryptWithKey(true, record.getMaximumQuota(), decryptionKey));
	            		 }
	            		 if (!TextUtils.isEmpty(record.getOutdoorState())) {
	            			 values.put("outdoor_state", VaultUtils.cryptWithKey(true, record.getOutdoorState(), decryptionKey));
	            		 }
	            		 if (!TextUtils.isEmpty(record.getPositivePhotoPath())) {
	            			 // Every occurrence of oldPath in the decrypted path is replaced
	            			 // before encryption. With oldPath "/sdcard/old" and relativePath
	            			 // "acc1", "/sdcard/old/p/front.jpg" becomes "acc1/p/front.jpg". A
	            			 // path that does not contain oldPath is stored unchanged apart from
	            			 // the encryption.
	            			 values.put("positive_photo_filepath", VaultUtils.cryptWithKey(true, record.getPositivePhotoPath().replace(oldPath, relativePath), decryptionKey));
	            		 }
	            		 if (!TextUtils.isEmpty(record.getBackPhotoPath())) {
	            			 values.put("back_photo_filepath", VaultUtils.cryptWithKey(true, record.getBackPhotoPath().replace(oldPath, relativePath), decryptionKey));
	            		 }
	            		 if (!TextUtils.isEmpty(record.getAudioPath())) {
	            			 values.put("audio_filepath", VaultUtils.cryptWithKey(true, record.getAudioPath().replace(oldPath, relativePath), decryptionKey));
	            		 }
	            		 
	            		 db.insert("outdoor_license_accountstable", null, values);
	            		 db.setTransactionSuccessful();
	            		 db.endTransaction();
	            	 }
	             }
	             if (db != null) {
	            	 db.close();
	             }
			 } 
		} catch (Exception e) {
			// This catches failures after the databases are open, such as a column missing from
			// getColumnIndexOrThrow. The failure is only printed.
			e.printStackTrace();
		} finally {
			// Any exception ends the copy and is logged. Rows inserted before it stay, since each
			// was committed on its own.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Removes the row, then its media files. Returns the number of rows deleted, which is 0
	 * if the delete throws. Returns -1 for a negative id or when the database cannot be opened.
	 * licenseId must parse as an int; otherwise a NumberFormatException reaches the caller before
	 * the database is opened.
	 */
	public static int deleteLicense(Context context, String licenseId) {
		AccountDatabaseHelper dbHelper;
		SQLiteDatabase db;
		
		if (Integer.parseInt(licenseId) < 0) {
			return -1;
		}

		try {
			dbHelper = AccountDatabaseHelper.getInstance(context, "AccountManage.db");
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}
		Cursor cursor = null;

		AccountRecord5 accountRecord = null;
		// The same argument array is bound to both the lookup and the delete, so both target the
		// same _id.
		String[] selectionArgs = new String[] { licenseId };
		try {
			String sql = "SELECT * FROM outdoor_license_accountstable WHERE _ID=?";
			cursor = db.rawQuery(sql, selectionArgs);
			if (cursor != null) {
				// When no row matches, moveToFirst leaves the cursor before the first row, getInt
				// below throws and the empty catch swallows it, so accountRecord stays null. The
				// delete still runs, returns 0 and no files are touched.
				cursor.moveToFirst();

				// The paths are decrypted here so that MediaFileManager receives plain file paths
				// after the delete.
				accountRecord = new AccountRecord5(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("full_name"))), VaultUtils.cryptString(
						false, cursor.getString(cursor.getColumnIndexOrThrow("expires_date"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("approved_wildlife"))),
						VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("maximum_quota"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("outdoor_state"))),
						VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))),
						VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		int i = 0;
		try {
			// If delete throws, setTransactionSuccessful is skipped and endTransaction rolls back.
			// i then stays 0, which also keeps the media files in place.
			db.beginTransaction();

			// The return reflects only the row.
			i = db.delete("outdoor_license_accountstable", "_id=?", selectionArgs);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			db.close();
		}

		// The row is read before it is deleted because the file paths exist only in the row.
		// Audio, front photo and back photo are removed in that order, each only when its path is
		// non-empty, and only once the row is deleted.
		if (accountRecord != null && i > 0) {
			if (TextUtils.isEmpty(accountRecord.getAudioPath()) == false) {
				MediaFileManager.deleteFileByPath(accountRecord.getAudioPath());
			}
			if (TextUtils.isEmpty(accountRecord.getPositivePhotoPath()) == false) {
				MediaFileManager.deleteFileByPath(accountRecord.getPositivePhotoPath());
			}
			if (TextUtils.isEmpty(accountRecord.getBackPhotoPath()) == false) {
				MediaFileManager.deleteFileByPath(accountRecord.getBackPhotoPath());
			}
		}

		return i;
	}

	/**
	 * Returns every column of the row whose _id equals licenseId, decrypted, or null when the
	 * database cannot be opened.
	 */
	public static AccountRecord5 getLicense(Context context, long licenseId) {
		Cursor cursor = null;
		AccountDatabaseHelper dbHelper;
		SQLiteDatabase db;
		
		try {
			dbHelper = AccountDatabaseHelper.getInstance(context, "AccountManage.db");
			db = dbHelper.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}
		AccountRecord5 accountRecord = null;
		try {
			String[] selectionArgs = new String[] { String.valueOf(licenseId) };
			String sql = "SELECT * FROM outdoor_license_accountstable WHERE _ID=?";
			cursor = db.rawQuery(sql, selectionArgs);
			if (cursor != null) {
				// With no matching row, moveToFirst returns false and getInt throws. The empty
				// catch leaves accountRecord null, so null also means not found, and so does any
				// error while reading or decrypting, because the record is built only after every
				// column is read.
				cursor.moveToFirst();
				accountRecord = new AccountRecord5(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("full_name"))), VaultUtils.cryptString(
						false, cursor.getString(cursor.getColumnIndexOrThrow("expires_date"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("approved_wildlife"))),
						VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("maximum_quota"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("outdoor_state"))),
						VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("positive_photo_filepath"))), VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("back_photo_filepath"))),
						VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("audio_filepath"))));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return accountRecord;
	}

	/**
	 * Lists every row with only its id and decrypted full name set on the record. Returns null if
	 * the database cannot be opened or the query gives no cursor.
	 */
	public static AccountRecord5[] getAllLicenses(Context context) {
		int row = 0;
		Cursor cursor = null;
		AccountRecord5[] records = null;
		AccountDatabaseHelper dbHelper;
		SQLiteDatabase db;
		
		try {
			dbHelper = AccountDatabaseHelper.getInstance(context, "AccountManage.db");
			db = dbHelper.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// Only _id and full_name are selected. Reading any other column from this cursor would
			// throw from getColumnIndexOrThrow.
			String sql = new StringBuilder("SELECT _id,full_name").append(" FROM outdoor_license_accountstable").toString();
			cursor = db.rawQuery(sql, null);
			if (cursor == null) {
				return null;
			}

			while (cursor.moveToNext()) {
				if (records == null) {
					// The array is created on the first row. An empty table therefore returns null
					// rather than an empty array.
					records = new AccountRecord5[cursor.getCount()];
				}
				int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				String fullName = VaultUtils.cryptString(false, cursor.getString(cursor.getColumnIndexOrThrow("full_name")));
				AccountRecord5 record = new AccountRecord5();
				record.setId(id);
				record.setFullName(fullName);

				// If a row throws partway through, the loop ends, the exception is swallowed and
				// the partly filled array is returned, with null in the slots not reached.
				records[(row++)] = record;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return records;
	}

	/**
	 * Encrypts each value with cryptString(true, ...) and inserts one row. Returns the new row id,
	 * -1 when the database cannot be opened, or 0 if anything throws, since rowId starts at 0 and
	 * endTransaction then rolls back.
	 */
	public static long insertLicense(Context context, String fullName, String expiresDate, String approvedWildlife, String maximumQuota, String outdoorState, String ppFilepath, String bpFilepath, String filePath) {
		AccountDatabaseHelper dbHelper;
		SQLiteDatabase db;
		try {
			dbHelper = AccountDatabaseHelper.getInstance(context, "AccountManage.db");
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1L;
		}
		ContentValues values = new ContentValues();
		long rowId = 0L;

		try {
			db.beginTransaction();

			values.put("full_name", VaultUtils.cryptString(true, fullName));
			// An empty or null optional value is left out of the insert. full_name is put even
			// when empty.
			if (!TextUtils.isEmpty(expiresDate)) {
				values.put("expires_date", VaultUtils.cryptString(true, expiresDate));
			}
			if (!TextUtils.isEmpty(approvedWildlife)) {
				values.put("approved_wildlife", VaultUtils.cryptString(true, approvedWildlife));
			}
			if (!TextUtils.isEmpty(maximumQuota)) {
				values.put("maximum_quota", VaultUtils.cryptString(true, maximumQuota));
			}
			if (!TextUtils.isEmpty(outdoorState)) {
				values.put("outdoor_state", VaultUtils.cryptString(true, outdoorState));
			}
			if (!TextUtils.isEmpty(ppFilepath)) {
				values.put("positive_photo_filepath", VaultUtils.cryptString(true, ppFilepath));
			}
			if (!TextUtils.isEmpty(bpFilepath)) {
				values.put("back_photo_filepath", VaultUtils.cryptString(true, bpFilepath));
			}
			if (!TextUtils.isEmpty(filePath)) {
				values.put("audio_filepath", VaultUtils.cryptString(true, filePath));
			}

			// insert reports its own failure as -1 rather than throwing, and that -1 is returned
			// as it is.
			rowId = db.insert("outdoor_license_accountstable", null, values);

			db.setTransactionSuccessful();
		} catch (SQLiteConstraintException e) {
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			db.close();
		}

		return rowId;
	}

	/**
	 * Overwrites only audio_filepath of the row with the given _id, encrypting filePath with no
	 * emptiness check. Returns the number of rows updated, which is 0 when no row matches or the
	 * update throws. Returns -1 for a negative id or a database that cannot be opened. A
	 * non-numeric id throws NumberFormatException before the database is opened.
	 */
	public static int updateAudioPath(Context context, String licenseId, String filePath) {
		
		if (Integer.parseInt(licenseId) < 0) {
			return -1;
		}
		AccountDatabaseHelper dbHelper;
		SQLiteDatabase db;
		try {
			dbHelper = AccountDatabaseHelper.getInstance(context, "AccountManage.db");
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}

		int i = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("audio_filepath", VaultUtils.cryptString(true, filePath));

			String[] selectionArgs = new String[] {licenseId};
			db.beginTransaction();

			i = db.update("outdoor_license_accountstable", values, "_id=?", selectionArgs);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			db.close();
		}
		return i;
	}

	/**
	 * Returns the same values as updateAudioPath. full_name is always rewritten.
	 */
	public static int updateLicense(Context context, String licenseId, String fullName, String expiresDate, String approvedWildlife, String maximumQuota, String outdoorState, String ppFilepath, String bpFilepath, String filePath) {
		
		if (Integer.parseInt(licenseId) < 0) {
			return -1;
		}
		AccountDatabaseHelper dbHelper;
		SQLiteDatabase db;
		try {
			dbHelper = AccountDatabaseHelper.getInstance(context, "AccountManage.db");
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}

		int i = 0;
		try {
			ContentValues values = new ContentValues();
			String[] selectionArgs = new String[] { licenseId };

			values.put("full_name", VaultUtils.cryptString(true, fullName));
			// Columns whose new value is null or empty are left out of the update and keep their
			// stored value. This method can change those fields but never clear them.
			if (!TextUtils.isEmpty(expiresDate)) {
				values.put("expires_date", VaultUtils.cryptString(true, expiresDate));
			}
			if (!TextUtils.isEmpty(approvedWildlife)) {
				values.put("approved_wildlife", VaultUtils.cryptString(true, approvedWildlife));
			}
			if (!TextUtils.isEmpty(maximumQuota)) {
				values.put("maximum_quota", VaultUtils.cryptString(true, maximumQuota));
			}
			if (!TextUtils.isEmpty(outdoorState)) {
				values.put("outdoor_state", VaultUtils.cryptString(true, outdoorState));
			}
			if (!TextUtils.isEmpty(ppFilepath)) {
				values.put("positive_photo_filepath", VaultUtils.cryptString(true, ppFilepath));
			}
			if (!TextUtils.isEmpty(bpFilepath)) {
				values.put("back_photo_filepath", VaultUtils.cryptString(true, bpFilepath));
			}
			if (!TextUtils.isEmpty(filePath)) {
				values.put("audio_filepath", VaultUtils.cryptString(true, filePath));
			}

			db.beginTransaction();

			i = db.update("outdoor_license_accountstable", values, "_id=?", selectionArgs);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			db.close();
		}

		return i;
	}

	/**
	 * Returns the same values as updateAudioPath.
	 */
	public static int updatePhotoPaths(Context context, String licenseId, String ppFilepath, String bpFilepath) {
		
		if (Integer.parseInt(licenseId) < 0) {
			return -1;
		}
		AccountDatabaseHelper dbHelper;
		SQLiteDatabase db;
		try {
			dbHelper = AccountDatabaseHelper.getInstance(context, "AccountManage.db");
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}

		int i = 0;
		try {
			ContentValues values = new ContentValues();
			// Both photo columns are overwritten on every call, with no emptiness check. A caller
			// that changes one path must pass the current value of the other.
			values.put("positive_photo_filepath", VaultUtils.cryptString(true, ppFilepath));
			values.put("back_photo_filepath", VaultUtils.cryptString(true, bpFilepath));

			String[] selectionArgs = new String[] {licenseId};
			db.beginTransaction();

			i = db.update("outdoor_license_accountstable", values, "_id=?", selectionArgs);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
			db.close();
		}

		return i;
	}
}
