/*
 * Creates, lists, reads, updates and deletes credit card rows in creditcardaccountstable. Text
 * fields are encrypted through VaultUtils before they are written and decrypted after they are
 * read. Every method opens its database through AccountDatabaseHelper and closes it before
 * returning, so no connection is held between calls. migrateCards copies all rows from
 * AccountManage.db in a given directory into netdbname.db there, either unchanged or re-encrypted
 * with a supplied key, and encrypts their media files. deleteCard reads a row before deleting it,
 * so it can remove the photo and audio files that the row points to.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.BankCardAccount;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * Stateless holder of static methods; each call takes a Context only to reach the database helper.
 */
public class CreditCardDao {

	/**
	 * reverse chooses the direction. When true, stored values are copied unchanged. When false,
	 * each value is decrypted with the default scheme and written again with cryptWithKey and key,
	 * and each media file is encrypted on disk.
	 */
	public static void migrateCards(Context context, byte[] key,
			String oldDirPath, String newDirPath, boolean reverse) {
		AccountDatabaseHelper migrationHelper = null;
		Cursor cur = null;
		SQLiteDatabase db;
		BankCardAccount[] account = null;
		// Both the source and target databases live under the .data folder of newDirPath, so
		// oldDirPath is used only for rewriting media paths.
		String dbDirPath = newDirPath + "/.data/";
		try {
			migrationHelper = AccountDatabaseHelper.getInstanceForKey(context,
					"netdbname.db", dbDirPath);
			// The helper for netdbname.db is used only for this path rewrite. It is then replaced
			// by the AccountManage.db helper, which supplies the rows to copy.
			migrationHelper.rewriteFilePaths(context, newDirPath,
					"creditcardaccountstable", key);

			migrationHelper = AccountDatabaseHelper.getInstanceForKey(context,
					"AccountManage.db", dbDirPath);
			db = migrationHelper.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return;
		}

		try {
			String query = "SELECT * FROM creditcardaccountstable";
			cur = db.rawQuery(query, null);
			if (cur != null) {
				int count = cur.getCount();
				// The array is sized from the row count before reading, so each row fills one slot
				// in cursor order.
				account = new BankCardAccount[count];
				int ix = 0;
				// When reverse is true, columns are copied as stored and no decryption takes
				// place.
				if (reverse) {
					while (cur.moveToNext()) {
						account[ix] = new BankCardAccount(
								cur.getInt(cur.getColumnIndexOrThrow("_id")),
								cur.getString(cur
										.getColumnIndexOrThrow("creditcardname")),
								cur.getString(cur
										.getColumnIndexOrThrow("creditcardnumber")),
								cur.getString(cur.getColumnIndexOrThrow("password")),
								cur.getString(cur
										.getColumnIndexOrThrow("positive_photo_filepath")),
								cur.getString(cur
										.getColumnIndexOrThrow("back_photo_filepath")),
								cur.getString(cur
										.getColumnIndexOrThrow("audio_filepath")));
						ix++;
					}
				} else {
					while (cur.moveToNext()) {
						// The default-scheme decryption yields plaintext here; it is encrypted
						// again with the key when the row is written below.
						account[ix] = new BankCardAccount(
								cur.getInt(cur.getColumnIndexOrThrow("_id")),
								VaultUtils.cryptString(false,
										cur.getString(cur
												.getColumnIndexOrThrow("creditcardname"))),
								VaultUtils.cryptString(false,
										cur.getString(cur
												.getColumnIndexOrThrow("creditcardnumber"))),
								VaultUtils.cryptString(false,
										cur.getString(cur
												.getColumnIndexOrThrow("password"))),
								VaultUtils.cryptString(false,
										cur.getString(cur
												.getColumnIndexOrThrow("positive_photo_filepath"))),
								VaultUtils.cryptString(false,
										cur.getString(cur
												.getColumnIndexOrThrow("back_photo_filepath"))),
								VaultUtils.cryptString(false,
										cur.getString(cur
												.getColumnIndexOrThrow("audio_filepath"))));
						ix++;
					}
				}
				// The source cursor and database are closed before the target is opened for
				// writing, so both are never open at the same time.
				cur.close();
				cur = null;
				if (db.isOpen()) {
					db.close();
					db = null;
				}
				
				db = AccountDatabaseHelper.getInstanceForKey(context,
						"netdbname.db", dbDirPath).getWritableDatabase();

				if (reverse) {
					for (ix = 0; ix < account.length; ix++) {
						// A slot is null only if fewer rows were read than getCount reported; such
						// slots are skipped.
						if (account[ix] == null)
							continue;
						ContentValues values = new ContentValues();

						// Each row gets its own transaction, so a failure affects only the current
						// row and leaves earlier inserts committed.
						db.beginTransaction();
						values.put("creditcardname", account[ix].getName());
						values.put("creditcardnumber", account[ix].getCardNumber());

						values.put("password", account[ix].getPassword());
						// An empty media path leaves that column out, so the inserted row keeps
						// the column's default.
						if (!TextUtils.isEmpty(account[ix].getFrontPhotoPath())) {
							values.put("positive_photo_filepath",
									account[ix].getFrontPhotoPath());
						}
						if (!TextUtils.isEmpty(account[ix].getBackPhotoPath())) {
							values.put("back_photo_filepath",
									account[ix].getBackPhotoPath());
						}
						if (!TextUtils.isEmpty(account[ix].getAudioPath())) {
							values.put("audio_filepath",
									account[ix].getAudioPath());
						}
						db.insert("creditcardaccountstable", null, values);
						db.setTransactionSuccessful();
						db.endTransaction();
					}
				} else {
					// The last path segment of newDirPath becomes the replacement text. For
					// example, newDirPath "/sdcard/Vault" gives "Vault", and "/old/img.jpg" with
					// oldDirPath "/old" becomes "Vault/img.jpg".
					int lastSlash = newDirPath.lastIndexOf(File.separator);
					String targetAppFolder = newDirPath.substring(lastSlash + 1);
					for (ix = 0; ix < account.length; ix++) {
						if (account[ix] == null)
							continue;

						ContentValues values = new ContentValues();

						db.beginTransaction();
						// Name, number and password are encrypted with the supplied key rather
						// than the default scheme used by the other methods.
						values.put("creditcardname",
								VaultUtils.cryptWithKey(true,
										account[ix].getName(), key));
						values.put("creditcardnumber",
								VaultUtils.cryptWithKey(true,
										account[ix].getCardNumber(), key));

						values.put("password", VaultUtils.cryptWithKey(true,
								account[ix].getPassword(), key));
						// the migration stops as soon as a media file cannot be processed
						if (!TextUtils.isEmpty(account[ix].getFrontPhotoPath())) {
							String newPath = account[ix].getFrontPhotoPath().replace(
									oldDirPath, targetAppFolder);
							// When the file cannot be encrypted, the transaction ends without
							// being marked successful, so this row is not inserted, and the break
							// ends the loop.
							if (!VaultUtils.encryptFileInPlace(context,
									newPath, key)) {
								db.endTransaction();
								break;
							}
							// The stored path is the rewritten one, encrypted with the same key as
							// the file.
							values.put("positive_photo_filepath",
									VaultUtils.cryptWithKey(true, newPath, key));
						}
						if (!TextUtils.isEmpty(account[ix].getBackPhotoPath())) {
							String newPath = account[ix].getBackPhotoPath().replace(
									oldDirPath, targetAppFolder);
							if (!VaultUtils.encryptFileInPlace(context,
									newPath, key)) {
								db.endTransaction();
								break;
							}
							values.put("back_photo_filepath",
									VaultUtils.cryptWithKey(true, newPath, key));
						}
						if (!TextUtils.isEmpty(account[ix].getAudioPath())) {
							String newPath = account[ix].getAudioPath().replace(
									oldDirPath, targetAppFolder);
							if (!VaultUtils.encryptFileInPlace(context,
									newPath, key)) {
								db.endTransaction();
								break;
							}
							values.put("audio_filepath", VaultUtils
									.cryptWithKey(true, newPath, key));
						}
						db.insert("creditcardaccountstable", null, values);
						db.setTransactionSuccessful();
						db.endTransaction();
					}

				}
			}

			if (db != null && db.isOpen()) {
				db.close();
				db = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
			if (db != null && db.isOpen())
				db.close();
		}

	}

	// delete an entry by the id
	public static int deleteCard(Context context, String id) {
		// A negative id returns -1 before the database is touched. A non-numeric id makes parseInt
		// throw NumberFormatException to the caller.
		if (Integer.parseInt(id) < 0) {
			return -1;
		}
		int result = 0;
		SQLiteDatabase db = null;
		try {
			AccountDatabaseHelper helper = AccountDatabaseHelper.getInstance(
					context, "AccountManage.db");

			db = helper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}

		BankCardAccount account = null;
		String[] whereArgs = new String[] { id };
		Cursor cur = null;
		try {
			// The row is read before deletion so the media paths are still available afterwards.
			String query = new String(
					"SELECT * FROM creditcardaccountstable WHERE _ID=?");
			cur = db.rawQuery(query, whereArgs);

			if (cur != null) {
				// If no row matches, reading from the cursor throws. The empty catch swallows this
				// and account stays null.
				cur.moveToFirst();
				account = new BankCardAccount(cur.getInt(cur
						.getColumnIndexOrThrow("_id")), VaultUtils.cryptString(
						false, cur.getString(cur
								.getColumnIndexOrThrow("creditcardname"))),
						VaultUtils.cryptString(
								false,
								cur.getString(cur
										.getColumnIndexOrThrow("creditcardnumber"))),
						VaultUtils.cryptString(false,
								cur.getString(cur
										.getColumnIndexOrThrow("password"))),
						VaultUtils.cryptString(
								false,
								cur.getString(cur
										.getColumnIndexOrThrow("positive_photo_filepath"))),
						VaultUtils.cryptString(
								false,
								cur.getString(cur
										.getColumnIndexOrThrow("back_photo_filepath"))),
						VaultUtils.cryptString(false,
								cur.getString(cur
										.getColumnIndexOrThrow("audio_filepath"))));
			}
		} catch (Exception e) {
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}

		// A missing or unreadable row returns 0 without deleting anything.
		if (account == null) {
			db.close();
			return result;
		}

		try {
			// The delete runs inside a transaction that is committed only if delete returns
			// without throwing.
			db.beginTransaction();

			// Returns the number of rows removed, which is 0 when no row has this id or the
			// delete throws.
			result = db.delete("creditcardaccountstable", "_id=?", whereArgs);
			db.setTransactionSuccessful();

		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}

		}

		// Media files are removed once the row is deleted, with the paths read above.
		if (result > 0 && !TextUtils.isEmpty(account.getAudioPath())) {
			MediaFileManager.deleteFileByPath(account.getAudioPath());
		}

		if (result > 0 && !TextUtils.isEmpty(account.getFrontPhotoPath())) {
			MediaFileManager.deleteFileByPath(account.getFrontPhotoPath());
		}

		if (result > 0 && !TextUtils.isEmpty(account.getBackPhotoPath())) {
			MediaFileManager.deleteFileByPath(account.getBackPhotoPath());
		}

		return result;
	}

	/**
	 * Returns only ids and decrypted names. It returns null when the database cannot be opened,
	 * when the table is empty, or when the cursor is null.
	 */
	public static BankCardAccount[] listCards(Context context) {
		BankCardAccount[] result = null;
		Cursor cur = null;

		SQLiteDatabase db = null;
		try {
			AccountDatabaseHelper helper = AccountDatabaseHelper.getInstance(
					context, "AccountManage.db");
			db = helper.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}

		try {
			// Only _id and creditcardname are selected, so the other fields of each returned
			// account are left unset.
			StringBuilder SQLbuilder = new StringBuilder();
			SQLbuilder.append("SELECT _id,");
			SQLbuilder.append("creditcardname");

			SQLbuilder.append(" FROM ");
			SQLbuilder.append("creditcardaccountstable");

			try {
				cur = db.rawQuery(SQLbuilder.toString(), null);
				// The finally block still closes the database on this early return.
				if (cur == null)
					return null;
				int ix = 0;
				while (cur.moveToNext()) {
					if (result == null) {
						// allocate 'result' only if found a record
						result = new BankCardAccount[cur.getCount()];
					}
					int id = cur.getInt(cur.getColumnIndexOrThrow("_id"));
					String name = VaultUtils.cryptString(false, cur.getString(cur
							.getColumnIndexOrThrow("creditcardname")));

					BankCardAccount account = new BankCardAccount();
					account.setId(id);
					account.setCardName(name);
					// If reading stops partway through with an exception, later slots of result
					// stay null.
					result[ix] = account;
					ix++;
				}
			} catch (Exception e) {

			}
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
			if (db != null) {
				db.close();
				db = null;
			}
		}

		return result;
	}

	/**
	 * Returns the fully decrypted card, or null if the database cannot be opened or the row cannot
	 * be read. A missing id ends in the empty catch with account still null.
	 */
	public static BankCardAccount getCard(Context context, long id) {
		SQLiteDatabase db = null;
		try {
			AccountDatabaseHelper helper = AccountDatabaseHelper.getInstance(
					context, "AccountManage.db");
			db = helper.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}
		Cursor cur = null;
		BankCardAccount account = null;
		try {
			// The numeric id is turned into a string because rawQuery binds only string arguments.
			String entryId = String.valueOf(id);
			String[] whereArgs = new String[] { entryId };
			String query = new String(
					"SELECT * FROM creditcardaccountstable WHERE _ID=?");
			cur = db.rawQuery(query, whereArgs);

			if (cur != null) {
				cur.moveToFirst();
				account = new BankCardAccount(cur.getInt(cur
						.getColumnIndexOrThrow("_id")), VaultUtils.cryptString(
						false, cur.getString(cur
								.getColumnIndexOrThrow("creditcardname"))),
						VaultUtils.cryptString(
								false,
								cur.getString(cur
										.getColumnIndexOrThrow("creditcardnumber"))),
						VaultUtils.cryptString(false,
								cur.getString(cur
										.getColumnIndexOrThrow("password"))),
						VaultUtils.cryptString(
								false,
								cur.getString(cur
										.getColumnIndexOrThrow("positive_photo_filepath"))),
						VaultUtils.cryptString(
								false,
								cur.getString(cur
										.getColumnIndexOrThrow("back_photo_filepath"))),
						VaultUtils.cryptString(false,
								cur.getString(cur
										.getColumnIndexOrThrow("audio_filepath"))));
			}
		} catch (Exception e) {
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
			if (db != null) {
				db.close();
			}
		}

		return account;
	}

	/**
	 * Returns the new row id. It returns -1 if the database cannot be opened and stays 0 if an
	 * exception occurs before the insert.
	 */
	public static long insertCard(Context context, String creditCardName,
			String cardNumber, String password, String cardPhotoPath,
			String backCardPhotoPath, String cardAudioPath) {
		SQLiteDatabase db = null;
		long newRowId = 0;
		try {
			AccountDatabaseHelper helper = AccountDatabaseHelper.getInstance(
					context, "AccountManage.db");
			db = helper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}
		ContentValues values = new ContentValues();

		try {
			db.beginTransaction();

			// Values are encrypted with the default scheme, the same scheme getCard and listCards
			// decrypt with.
			values.put("creditcardname",
					VaultUtils.cryptString(true, creditCardName));

			values.put("creditcardnumber",
					VaultUtils.cryptString(true, cardNumber));

			values.put("password", VaultUtils.cryptString(true, password));

			// Media paths that are empty are left out, so those columns keep their default value.
			if (!TextUtils.isEmpty(cardPhotoPath)) {
				values.put("positive_photo_filepath",
						VaultUtils.cryptString(true, cardPhotoPath));
			}
			
			if (!TextUtils.isEmpty(backCardPhotoPath)) {
				values.put("back_photo_filepath",
						VaultUtils.cryptString(true, backCardPhotoPath));
			}

			if (!TextUtils.isEmpty(cardAudioPath)) {
				values.put("audio_filepath",
						VaultUtils.cryptString(true, cardAudioPath));
			}

			// SQLiteDatabase.insert returns -1 when the row could not be inserted.
			newRowId = db.insert("creditcardaccountstable", null, values);

			// Only a successful insert commits. Any exception skips this line, so endTransaction
			// in finally rolls the transaction back.
			db.setTransactionSuccessful();

		} catch (SQLiteConstraintException constraintException) {

		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return newRowId;
	}

	/**
	 * Overwrites name, number and password and returns the number of rows changed: 0 when no row
	 * has this id or an exception occurs, and -1 for a negative id or when the database cannot be
	 * opened.
	 */
	public static int updateCard(Context context, String id,
			String creditCardName, String cardNumber, String password,
			String cardPhotoPath, String backCardPhotoPath, String cardAudioPath) {
		if (Integer.parseInt(id) < 0) {
			return -1;
		}
		int result = 0;
		SQLiteDatabase db = null;
		try {
			AccountDatabaseHelper helper = AccountDatabaseHelper.getInstance(
					context, "AccountManage.db");
			db = helper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}

		ContentValues values = new ContentValues();
		String[] whereArgs = new String[] { id };

		try {
			values.put("creditcardname",
					VaultUtils.cryptString(true, creditCardName));
			values.put("creditcardnumber",
					VaultUtils.cryptString(true, cardNumber));

			values.put("password", VaultUtils.cryptString(true, password));

			// An empty path leaves that column out of the update, so the media path already stored
			// for the card is kept.
			if (!TextUtils.isEmpty(cardPhotoPath)) {
				values.put("positive_photo_filepath",
						VaultUtils.cryptString(true, cardPhotoPath));
			}
			
			if (!TextUtils.isEmpty(backCardPhotoPath)) {
				values.put("back_photo_filepath",
						VaultUtils.cryptString(true, backCardPhotoPath));
			}

			if (!TextUtils.isEmpty(cardAudioPath)) {
				values.put("audio_filepath",
						VaultUtils.cryptString(true, cardAudioPath));
			}

			// The transaction starts only after all values are encrypted, so only the update
			// itself runs inside it.
			db.beginTransaction();
			result = db.update("creditcardaccountstable", values, "_id=?",
					whereArgs);

			db.setTransactionSuccessful();

		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	/**
	 * Unlike updateCard, both photo columns are written whatever their values, so passing an empty
	 * path replaces the stored one.
	 */
	public static int updatePhotos(Context context, String id,
			String cardPhotoPath, String backCardPhotoPath) {
		if (Integer.parseInt(id) < 0) {
			return -1;
		}
		int result = 0;
		SQLiteDatabase db = null;
		try {
			AccountDatabaseHelper helper = AccountDatabaseHelper.getInstance(
					context, "AccountManage.db");
			db = helper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}

		ContentValues values = new ContentValues();
		String[] whereArgs = new String[] { id };

		try {
			values.put("positive_photo_filepath",
					VaultUtils.cryptString(true, cardPhotoPath));
			
			values.put("back_photo_filepath",
					VaultUtils.cryptString(true, backCardPhotoPath));

			db.beginTransaction();
			result = db.update("creditcardaccountstable", values, "_id=?",
					whereArgs);

			db.setTransactionSuccessful();

		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}

	/**
	 * Writes only the audio column and leaves the photos and text fields unchanged. It returns the
	 * number of rows changed, or -1 for a negative id or when the database cannot be opened.
	 */
	public static int updateAudio(Context context, String id,
			String cardAudioPath) {
		if (Integer.parseInt(id) < 0) {
			return -1;
		}
		int result = 0;
		SQLiteDatabase db = null;
		try {
			AccountDatabaseHelper helper = AccountDatabaseHelper.getInstance(
					context, "AccountManage.db");
			db = helper.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}

		ContentValues values = new ContentValues();
		String[] whereArgs = new String[] { id };

		try {
			values.put("audio_filepath",
					VaultUtils.cryptString(true, cardAudioPath));
			db.beginTransaction();
			result = db.update("creditcardaccountstable", values, "_id=?",
					whereArgs);

			db.setTransactionSuccessful();

		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return result;
	}
}
