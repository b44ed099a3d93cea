/*
 * Stores account entries (name, backup, password) in passwordaccountstable of AccountManage.db.
 * Each text field is written through VaultUtils.cryptString(true, ...) and read back through
 * cryptString(false, ...). Every method opens its own database through AccountDatabaseHelper,
 * wraps writes in a transaction and closes the handle in finally, so no connection is shared
 * between calls. migrateAccounts copies all rows into netdbname.db under a given folder,
 * optionally re-encrypting them with a caller-supplied key. Failures are mostly swallowed and
 * reported as a return value such as -1, 0 or null.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import app.account.model.AccountRecord6;
import app.util.VaultUtils;

public class AccountBackup {
	/**
	 * <p>
	 * 执行账号名称和密码转换
	 * </p>
	 * 
	 * Copies every row of passwordaccountstable from AccountManage.db into
	 * netdbname.db, both under sdcardFolder + "/.data/".
	 * 
	 * @param context The Context within which to work
	 * @param key crypt key
	 * @param sdcardFolder folder that holds the ".data/" databases
	 * @param bIsCrypt true: copy the rows unchanged; false: decrypt the rows and re-encrypt them with key
	 */
	public static void migrateAccounts(Context context,byte[] key,String msFilepath, String sdcardFolder,boolean bIsCrypt){
		SQLiteDatabase db = null;
		Cursor cur = null;

		
		try {
			// If the source cannot be opened, the migration ends quietly with nothing copied. Only
			// SQLiteCantOpenDatabaseException is caught here; other exceptions reach the caller.
			db = AccountDatabaseHelper.getInstanceForKey(context,
					"AccountManage.db",(sdcardFolder+"/.data/")).getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			String sql = "SELECT * FROM passwordaccountstable";

			// Query
			cur = db.rawQuery(sql,null);
			if (cur != null) {
				// The array is sized from the row count before reading, so index stays within
				// bounds as the loop fills each slot.
				AccountRecord6[] accounts = new AccountRecord6[cur.getCount()];
				int index = 0;
				if(bIsCrypt)
				{
					while (cur.moveToNext()) {
						// _id is read into the record but never put into the inserted values, so
						// the target assigns its own ids to the copies.
						AccountRecord6 v6 = new AccountRecord6(
							cur.getInt(cur.getColumnIndexOrThrow("_id")),
							cur.getString(cur.getColumnIndexOrThrow("pw_name")),
							cur.getString(cur.getColumnIndexOrThrow("backup")),
							cur.getString(cur.getColumnIndexOrThrow("password"))
						);
						accounts[index] = v6;
						index++;
					}
					// All rows are held in memory, and the source cursor and database are closed
					// before the target is opened. db is then reused for the second database, so
					// the finally block closes whichever one is open.
					cur.close();
					db.close();
					db = AccountDatabaseHelper.getInstanceForKey(context,
							"netdbname.db",(sdcardFolder+"/.data/")).getWritableDatabase();
					for(int i =0;i< accounts.length;i++){
						AccountRecord6 v6 = accounts[i];
						if(v6 != null){
							ContentValues values = new ContentValues();
							// Each row gets its own transaction, so if an exception stops the loop
							// midway, the rows already inserted stay committed in netdbname.db.
							db.beginTransaction();	
							values.put("pw_name", v6.getName());
							values.put("backup", v6.getBackup());
							values.put("password", v6.getPassword());
							db.insert("passwordaccountstable", null, values);
							db.setTransactionSuccessful();
							db.endTransaction();
						}
					}
				}else{
					while (cur.moveToNext()) {
						// Each field is first turned back into plain text with cryptString(false,
						// ...). Below, it is written through cryptWithKey(true, ..., key), so the
						// target rows depend on key.
						AccountRecord6 v6 = new AccountRecord6(
												cur.getInt(cur.getColumnIndexOrThrow("_id")),
												VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("pw_name"))),
												VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("backup"))),
												VaultUtils.cryptString(false, cur.getString(cur.getColumnIndexOrThrow("password"))));
						accounts[index] = v6;
						index++;
					}	
					cur.close();
					db.close();
					db = AccountDatabaseHelper.getInstanceForKey(context,
							"netdbname.db",(sdcardFolder+"/.data/")).getWritableDatabase();
					for(int i =0;i< accounts.length;i++){
						AccountRecord6 v6 = accounts[i];
						if(v6 != null){
							ContentValues values = new ContentValues();
							db.beginTransaction();	
							values.put("pw_name",VaultUtils.cryptWithKey(true, v6.getName(),key));
							values.put("backup",VaultUtils.cryptWithKey(true, v6.getBackup(),key));
							values.put("password",VaultUtils.cryptWithKey(true , v6.getPassword(),key));
							db.insert("passwordaccountstable", null, values);
							db.setTransactionSuccessful();
							db.endTransaction();
						}
					}
				}
				// db is closed and cleared here, so the finally block finds nothing left to close.
				if (db != null)
					db.close();
				db = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
			cur = null;
			if (db != null)
				db.close();
			db = null;
		}
		
	}
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which itself yields -1 if the row is
	 * rejected. Also returns -1 if the database cannot be opened, and 0 if an exception is thrown
	 * before insert returns.
	 */
	public static long insertAccount(final Context context,
			final String name, final String backup, final String password) {
		SQLiteDatabase db = null;
		long res = 0L;
		try {
			db = AccountDatabaseHelper.getInstance(context,
					"AccountManage.db").getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1L;
		}
		try {
			// Insert
			ContentValues values = new ContentValues();
			values.put("pw_name",
					VaultUtils.cryptString(true, name));
			values.put("backup",
					VaultUtils.cryptString(true, backup));
			values.put("password",
					VaultUtils.cryptString(true, password));
			// The transaction begins only after the values are encrypted, which is why finally
			// checks inTransaction before ending it.
			db.beginTransaction();

			res = db.insert("passwordaccountstable",
					null, values);

			db.setTransactionSuccessful();
		} catch (Exception e) {

		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
				db = null;
			}
		}

		return res;
	}

	public static int deleteAccount(final Context context, String id) {
		// Integer.parseInt throws NumberFormatException for a non-numeric id before any database
		// work. A negative id returns -1 without opening the database.
		if (Integer.parseInt(id) < 0) {
			return -1;
		}

		SQLiteDatabase db = null;
		String[] whereArgs = new String[1];
		whereArgs[0] = id;
		int res = 0;
		try {
			db = AccountDatabaseHelper.getInstance(context,
					"AccountManage.db").getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}
		try {
			db.beginTransaction();

			// Returns the number of deleted rows, so 0 means no row had that _id; for example, id
			// "7" with no row 7 gives 0.
			res = db.delete("passwordaccountstable", "_id=?",
					whereArgs);

			db.setTransactionSuccessful();

		} catch (Exception e) {
		} finally {
			if (db != null) {
				// endTransaction runs without an inTransaction check because beginTransaction is
				// the first call in the try block.
				db.endTransaction();
				db.close();
				db = null;
			}
		}

		return res;
	}

	public static int updateAccount(final Context context, String id,
			final String name, final String backup, final String password) {
		if (Integer.parseInt(id) < 0) {
			return -1;
		}

		SQLiteDatabase db = null;
		String[] whereArgs = new String[1];
		whereArgs[0] = id;
		int res = 0;
		try {
			db = AccountDatabaseHelper.getInstance(context,
					"AccountManage.db").getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}
		try {
			// Update
			ContentValues values = new ContentValues();
			values.put("pw_name",
					VaultUtils.cryptString(true, name));
			values.put("backup",
					VaultUtils.cryptString(true, backup));
			values.put("password",
					VaultUtils.cryptString(true, password));
			db.beginTransaction();

			// All three fields are overwritten, so a caller changing only one must still pass the
			// other two. The result is the number of rows updated, 0 if the id is missing.
			res = db.update("passwordaccountstable",
					values, "_id=?", whereArgs);

			db.setTransactionSuccessful();

		} catch (Exception e) {
		} finally {
			if (db != null) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
				db = null;
			}
		}

		return res;
	}

	public static AccountRecord6 getAccount(final Context context, long id) {
		Cursor cur = null;
		AccountRecord6 res = null;
		SQLiteDatabase db = null;
		try {
			db = AccountDatabaseHelper.getInstance(context,
					"AccountManage.db").getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// _ID matches the _id column because SQLite column names are case-insensitive.
			String sql = "SELECT * FROM passwordaccountstable WHERE _ID=?";
			String[] argsSelect = { String.valueOf(id) };

			// Query
			cur = db.rawQuery(sql, argsSelect);
			if (cur != null) {
				// With no matching row, moveToFirst returns false and the getInt call below
				// throws. The empty catch swallows this, so a missing id gives null.
				cur.moveToFirst();

				res = new AccountRecord6(
						cur.getInt(cur
								.getColumnIndexOrThrow("_id")),
						VaultUtils.cryptString(false,
								cur.getString(cur
										.getColumnIndexOrThrow("pw_name"))),
						VaultUtils.cryptString(false,
								cur.getString(cur
										.getColumnIndexOrThrow("backup"))),
						VaultUtils.cryptString(false,
								cur.getString(cur
										.getColumnIndexOrThrow("password"))));
				cur.close();
			}
		} catch (Exception e) {
		} finally {
			if (cur != null)
				cur.close();
			cur = null;
			if (db != null)
				db.close();
			db = null;
		}

		return res;
	}

	public static AccountRecord6[] getAllAccounts(final Context context) {
		Cursor cur = null;
		AccountRecord6[] res = null;
		SQLiteDatabase db = null;
		try {

			db = AccountDatabaseHelper.getInstance(context,
					"AccountManage.db").getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// Only _id and pw_name are selected, so the returned records carry an id and a
			// decrypted name but no backup or password; getAccount fetches those.
			String sql = new StringBuilder("SELECT _id,pw_name FROM passwordaccountstable")
					.toString();
			cur = db.rawQuery(sql, null);
			if (cur == null) {
				return null;
			}
			int index = 0;
			while (cur.moveToNext()) {
				// The array is created on the first row, so an empty table returns null rather
				// than an empty array. With 3 rows it is sized 3 and filled at indexes 0 to 2.
				if (res == null) {
					res = new AccountRecord6[cur.getCount()];
				}
				int accountId = cur.getInt(cur
						.getColumnIndexOrThrow("_id"));
				String accountName = VaultUtils.cryptString(false,
						cur.getString(cur
								.getColumnIndexOrThrow("pw_name")));
				AccountRecord6 v6 = new AccountRecord6();
				v6.setId(accountId);
				v6.setName(accountName);
				res[index] = v6;
				index++;
			}
			cur.close();
		} catch (Exception e) {
		} finally {
			if (cur != null)
				cur.close();
			cur = null;
			if (db != null)
				db.close();
			db = null;
		}

		return res;
	}
}
