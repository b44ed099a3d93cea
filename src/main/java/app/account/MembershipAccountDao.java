/*
 * Static data-access methods for membershipaccountstable, each opening a database through
 * AccountDatabaseHelper and closing it before returning, so no connection is shared between calls.
 * Values pass through VaultUtils.cryptString with true before they are stored and with false after
 * they are read. deleteAccount reads the row first, deletes it, and only then removes the media
 * files whose paths the row held. migrateAccounts buffers every row of AccountManage.db under the
 * vault's .data directory and inserts it into netdbname.db, either re-encoding with a key and
 * rewriting path prefixes or copying the stored values unchanged. Most failures are swallowed, so
 * callers must tell outcomes apart by the returned null, -1 or 0.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.account.model.AccountData2;
import app.common.util.MediaFileManager;
import app.util.VaultUtils;

import java.io.File;

/**
 * 会员账号管理数据访问对象
 */
public class MembershipAccountDao {

	/**
	 * 获取所有会员账号的 _id 和组织名称
	 * 
	 * @param context
	 * @return
	 */
	public static AccountData2[] listAccounts(Context context) {

		// Resources start as null so the finally block can tell which ones were actually opened.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		AccountData2[] accounts = null;

		try {
			// Only SQLiteCantOpenDatabaseException is caught here and turned into a null result;
			// any other exception from opening propagates to the caller.
			db = AccountDatabaseHelper.getInstance(context, "AccountManage.db")
					.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}

		try {

			// 查找并返回用户列表
			final StringBuilder querySql = new StringBuilder(
					"SELECT _id,organization_name FROM membershipaccountstable");
			cursor = db.rawQuery(querySql.toString(), null);

			if (cursor != null) {
				int rowIndex = 0;
				while (cursor.moveToNext()) {
					// The array is created lazily on the first row and sized from getCount, so an
					// empty table leaves accounts null and the method returns null rather than an
					// empty array; with 3 rows it holds 3 entries filled at indexes 0, 1 and 2.
					if (accounts == null) {
						accounts = new AccountData2[cursor.getCount()];
					}
					int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					// Only the id and organization name are read for the list; every other
					// AccountData2 field keeps whatever the no-argument constructor leaves in it.
					String organizationName = VaultUtils
							.cryptString(false, cursor.getString(cursor
									.getColumnIndexOrThrow("organization_name")));

					AccountData2 userData = new AccountData2();
					userData.setId(id);
					userData.setOrganizationName(organizationName);
					accounts[rowIndex++] = userData;
				}
				// 关闭游标
				cursor.close();
				// Nulling the handles after closing them stops the finally block from closing them
				// a second time.
				cursor = null;
				db.close();
				db = null;
			}

		} catch (Exception e) {
			// 出错时返回已读取的部分数据
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		// If a row fails part way, the catch keeps what was read: with 5 rows and a failure on the
		// third, indexes 0 and 1 are filled and 2 to 4 stay null, so callers must skip null
		// entries.
		return accounts;
	}

	/**
	 * 查询指定id的会员账号数据
	 * 
	 * @param context
	 * @param accountId
	 * @return
	 */
	public static AccountData2 findAccount(Context context, long accountId) {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		AccountData2 accountData = null;

		try {
			db = AccountDatabaseHelper.getInstance(context, "AccountManage.db")
					.getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return null;
		}

		try {
			// SQLite column names are case-insensitive, so _ID matches the _id column; the id is
			// bound as a string parameter rather than concatenated into the SQL.
			String findUserByIdSQL = "SELECT * FROM membershipaccountstable WHERE _ID=?";
			String[] params = { String.valueOf(accountId) };
			cursor = db.rawQuery(findUserByIdSQL, params);

			if (cursor != null) {
				// The result of moveToFirst is not checked; when no row matches, the first getInt
				// throws, the catch swallows it and accountData stays null.
				cursor.moveToFirst();
				int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				// Every column is read through cryptString(false, ...); a throw on any one column
				// discards the whole record, not just that field.
				String organizationName = VaultUtils
						.cryptString(false, cursor.getString(cursor
								.getColumnIndexOrThrow("organization_name")));
				String organizationTel = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("organization_tel")));
				String membershipName = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("membership_name")));
				String validityTerm = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("term_of_validity")));
				String membershipNumber = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("membership_number")));
				String membershipPassword = VaultUtils.cryptString(false,
						cursor.getString(cursor
								.getColumnIndexOrThrow("membership_password")));
				String positivePhotoFilepath = VaultUtils
						.cryptString(false, cursor.getString(cursor
								.getColumnIndexOrThrow("positive_photo_filepath")));
				String backPhotoFilepath = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("back_photo_filepath")));
				String audioFilepath = VaultUtils.cryptString(false, cursor
						.getString(cursor.getColumnIndexOrThrow("audio_filepath")));
				// The ten constructor arguments are positional and must stay in this order: id,
				// organization name and tel, member name, validity term, number, password, front
				// photo, back photo, audio path.
				accountData = new AccountData2(id, organizationName,
						organizationTel, membershipName, validityTerm,
						membershipNumber, membershipPassword,
						positivePhotoFilepath, backPhotoFilepath,
						audioFilepath);
			}

		} catch (Exception e) {
			// 查询失败时返回 null
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		// Null covers three cases alike: the database could not be opened, no row has that id, or
		// reading or converting a column failed.
		return accountData;
	}

	/**
	 * <p>
	 * <b>向数据库中插入单笔数据</b>
	 * </p>
	 * <p>
	 * 数据插入操作之前，先需要使用事务控制，当插入操作结束之后，再使用事务关闭
	 * </p>
	 * 
	 * @param orgName
	 *            组织名称
	 * @param orgTel
	 *            组织联系电话
	 * @param memName
	 *            会员姓名
	 * @param validityTerm
	 *            有效期限
	 * @param memNumber
	 *            会员号码
	 * @param memPwd
	 *            会员密码
	 * @param positivePhoto
	 *            正面照片路径
	 * @param backPhoto
	 *            反面照片路径
	 * @param audioPath
	 *            音频路径
	 * @return 返回插入的数据的_id
	 */
	public static long insertAccount(Context context, String orgName, String orgTel,
			String memName, String validityTerm, String memNumber,
			String memPwd, String positivePhoto, String backPhoto,
			String audioPath) {
		SQLiteDatabase db = null;
		try {
			db = AccountDatabaseHelper.getInstance(context, "AccountManage.db")
					.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}
		// Starting at 0 means a caught exception returns 0 while an open failure returns -1;
		// SQLiteDatabase.insert itself returns -1 when the row cannot be inserted without
		// throwing.
		long resultId = 0;
		try {
			// 开启写入事务
			db.beginTransaction();
			ContentValues initialValues = new ContentValues();
			// organization_name is always put, even when empty, while every other column is put
			// only when TextUtils.isEmpty is false; an empty orgTel leaves organization_tel out of
			// the row so SQLite applies the column default.
			initialValues.put("organization_name", VaultUtils.cryptString(true, orgName));
			if (!TextUtils.isEmpty(orgTel)) {
				initialValues.put("organization_tel", VaultUtils.cryptString(true, orgTel));
			}
			if (!TextUtils.isEmpty(memName)) {
				initialValues.put("membership_name", VaultUtils.cryptString(true, memName));
			}
			if (!TextUtils.isEmpty(validityTerm)) {
				initialValues.put("term_of_validity", VaultUtils.cryptString(true, validityTerm));
			}
			if (!TextUtils.isEmpty(memNumber)) {
				initialValues.put("membership_number", VaultUtils.cryptString(true, memNumber));
			}
			if (!TextUtils.isEmpty(memPwd)) {
				initialValues.put("membership_password", VaultUtils.cryptString(true, memPwd));
			}
			if (!TextUtils.isEmpty(positivePhoto)) {
				initialValues.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhoto));
			}
			if (!TextUtils.isEmpty(backPhoto)) {
				initialValues.put("back_photo_filepath", VaultUtils.cryptString(true, backPhoto));
			}
			if (!TextUtils.isEmpty(audioPath)) {
				initialValues.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
			}
			// On success insert returns the new row id, which becomes the method result.
			resultId = db.insert("membershipaccountstable", null,
					initialValues);
			// 设置启用事务成功
			db.setTransactionSuccessful();
		} catch (SQLiteConstraintException e) {
			// 约束冲突时不提交事务
		} catch (Exception e) {
			// 插入失败时不提交事务
		} finally {
			// endTransaction commits only when setTransactionSuccessful was reached; both catch
			// blocks skip it, so any exception rolls the insert back before the handle is closed.
			if (db != null) { // 关闭写入事务
				db.endTransaction();
				db.close();
			}
		}

		return resultId;
	}

	/**
	 * <p>
	 * <b>更新指定_id的会员账号数据</b>
	 * </p>
	 * 
	 * @param id
	 * @param orgName
	 *            组织名称
	 * @param orgTel
	 *            组织联系电话
	 * @param memName
	 *            会员姓名
	 * @param validityTerm
	 *            有效期限
	 * @param memNumber
	 *            会员号码
	 * @param memPwd
	 *            会员密码
	 * @param positivePhoto
	 *            正面照片路径
	 * @param backPhoto
	 *            反面照片路径
	 * @param audioPath
	 *            音频路径
	 * @return int 条件所影响的记录数
	 */
	public static int updateAccount(Context context, String id, String orgName, String orgTel,
			String memName, String validityTerm, String memNumber,
			String memPwd, String positivePhoto, String backPhoto,
			String audioPath) {
		// 截获非法的_id
		if(Integer.parseInt(id)<0){
			// Integer.parseInt runs outside any try, so a non-numeric id throws
			// NumberFormatException to the caller, while a negative id such as "-5" returns -1
			// without opening the database.
			return -1;
		}
		SQLiteDatabase db = null;
		// Stays 0 when the update throws, so 0 means either no matching row or a failure.
		int num = 0;
		try {
			db = AccountDatabaseHelper.getInstance(context, "AccountManage.db")
					.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}
		try {
			ContentValues initialValues = new ContentValues();
			String[] whereArgs = new String[] { id };
			// Keys left out of the ContentValues keep their stored values, so an empty argument
			// cannot clear a field; organization_name alone is overwritten on every call.
			initialValues.put("organization_name", VaultUtils.cryptString(true, orgName));
			if (!TextUtils.isEmpty(orgTel)) {
				initialValues.put("organization_tel", VaultUtils.cryptString(true, orgTel));
			}
			if (!TextUtils.isEmpty(memName)) {
				initialValues.put("membership_name", VaultUtils.cryptString(true, memName));
			}
			if (!TextUtils.isEmpty(validityTerm)) {
				initialValues.put("term_of_validity", VaultUtils.cryptString(true, validityTerm));
			}
			if (!TextUtils.isEmpty(memNumber)) {
				initialValues.put("membership_number", VaultUtils.cryptString(true, memNumber));
			}
			if (!TextUtils.isEmpty(memPwd)) {
				initialValues.put("membership_password", VaultUtils.cryptString(true, memPwd));
			}
			if (!TextUtils.isEmpty(positivePhoto)) {
				initialValues.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhoto));
			}
			if (!TextUtils.isEmpty(backPhoto)) {
				initialValues.put("back_photo_filepath", VaultUtils.cryptString(true, backPhoto));
			}
			if (!TextUtils.isEmpty(audioPath)) {
				initialValues
						.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
			}
			// 开启事务
			db.beginTransaction();
			// The transaction is started only after the values are built, so it wraps just this
			// single update.
			num = db.update("membershipaccountstable", initialValues,
					"_id=?", whereArgs);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			// 更新失败时不提交事务
		} finally {
			if (db != null) { // 关闭写入事务
				db.endTransaction();
				db.close();
			}
		}

		// Returns the affected row count: 1 for an existing id, 0 for no match or a caught error,
		// -1 for a negative id or an open failure.
		return num;
	}

	/**
	 * <p>
	 * <b>更新指定_id的照片路径数据</b>
	 * </p>
	 * 
	 * @param id
	 * @param positivePhoto
	 *            正面照片路径
	 * @param backPhoto
	 *            反面照片路径
	 * @return int 条件所影响的记录数
	 */
	public static int updatePhotoPaths(Context context, String id,
			String positivePhoto, String backPhoto) {
		// 截获非法的_id
		if(Integer.parseInt(id)<0){
			return -1;
		}
		SQLiteDatabase db = null;
		int num = 0;
		try {
			db = AccountDatabaseHelper.getInstance(context, "AccountManage.db")
					.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}
		try {
			ContentValues initialValues = new ContentValues();
			String[] whereArgs = new String[] { id };
			// Unlike updateAccount, both photo columns are written with no emptiness check, so
			// whatever values are passed replace the stored ones.
			initialValues.put("positive_photo_filepath", VaultUtils.cryptString(true, positivePhoto));
			initialValues.put("back_photo_filepath", VaultUtils.cryptString(true, backPhoto));
			// 开启事务
			db.beginTransaction();
			num = db.update("membershipaccountstable", initialValues,
					"_id=?", whereArgs);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			// 更新失败时不提交事务
		} finally {
			if (db != null) { // 关闭写入事务
				db.endTransaction();
				db.close();
			}
		}

		// Same result convention as updateAccount: affected rows, 0 on no match or error, -1 on a
		// negative id or open failure.
		return num;
	}

	/**
	 * <p>
	 * <b>更新指定_id的语音路径数据</b>
	 * </p>
	 * 
	 * @param id
	 * @param audioPath
	 *            语音路径
	 * @return int 条件所影响的记录数
	 */
	public static int updateAudioPath(Context context, String id, String audioPath) {
		// 截获非法的_id
		if(Integer.parseInt(id)<0){
			return -1;
		}
		SQLiteDatabase db = null;
		int num = 0;
		try {
			db = AccountDatabaseHelper.getInstance(context, "AccountManage.db")
					.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}
		try {
			ContentValues initialValues = new ContentValues();
			String[] whereArgs = new String[] { id };
			// The audio column is overwritten unconditionally, whatever value is passed.
			initialValues
					.put("audio_filepath", VaultUtils.cryptString(true, audioPath));
			// 开启事务
			db.beginTransaction();
			num = db.update("membershipaccountstable", initialValues,
					"_id=?", whereArgs);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			// 更新失败时不提交事务
		} finally {
			if (db != null) { // 关闭写入事务
				db.endTransaction();
				db.close();
			}
		}

		return num;
	}

	/**
	 * 删除指定_id的账号数据
	 * 
	 * @param context
	 * @param itemId
	 * @return
	 */
	public static int deleteAccount(Context context, final String itemId) {
		// 截获非法的itemId
		if(Integer.parseInt(itemId)<0){
			return -1;
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// Holds the row as read before deletion so its file paths are still available after the
		// row is gone.
		AccountData2 accountData = null;
		try {
			db = AccountDatabaseHelper.getInstance(context, "AccountManage.db")
					.getWritableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return -1;
		}
		int result = 0;
		// The same argument array binds both the lookup query and the delete, so both address the
		// same _id.
		final String[] whereArgs = new String[] { itemId };

		try {
			StringBuilder querySQLBuilder = new StringBuilder();
			querySQLBuilder.append("SELECT * FROM membershipaccountstable");
			querySQLBuilder.append(" WHERE _ID=?");
			cursor = db.rawQuery(querySQLBuilder.toString(), whereArgs);
			if (cursor != null) {
				// 游标移动至第一行
				cursor.moveToFirst();
				// With no matching row this read throws and is caught, leaving accountData null;
				// the delete below still runs and then reports 0.
				int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				String organizationName = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("organization_name")));
				String organizationTel = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("organization_tel")));
				String membershipName = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("membership_name")));
				String validityTerm = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("term_of_validity")));
				String membershipNumber = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("membership_number")));
				String membershipPassword = VaultUtils.cryptString(false,
						cursor.getString(cursor
								.getColumnIndexOrThrow("membership_password")));
				String positivePhotoFilepath = VaultUtils
						.cryptString(false, cursor.getString(cursor
								.getColumnIndexOrThrow("positive_photo_filepath")));
				String backPhotoFilepath = VaultUtils.cryptString(false, cursor
						.getString(cursor
								.getColumnIndexOrThrow("back_photo_filepath")));
				String audioFilepath = VaultUtils.cryptString(false, cursor
						.getString(cursor.getColumnIndexOrThrow("audio_filepath")));
				accountData = new AccountData2(id, organizationName,
						organizationTel, membershipName, validityTerm,
						membershipNumber, membershipPassword,
						positivePhotoFilepath, backPhotoFilepath,
						audioFilepath);
			}
		} catch (Exception e) {
			// 查询失败时忽略
		} finally {
			// Only the cursor is closed here; the database must stay open because the delete step
			// below reuses the same handle.
			if (cursor != null) {
				cursor.close();
			}
		}

		// 删除数据
		try {
			// 开启事务
			db.beginTransaction();
			// After a successful delete result is the number of rows removed. If delete throws,
			// it stays 0.
			result = db.delete("membershipaccountstable",
					"_id=?", whereArgs);

			// 设置启用事务成功
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// 删除失败时不提交事务
		} finally {
			// The delete commits only if setTransactionSuccessful ran; this is also where the
			// writable handle opened at the top is finally closed.
			if (db != null) { // 关闭事务
				db.endTransaction();
				db.close();
			}
		}

		// 删除语音文件
		if (result > 0 && accountData != null && !TextUtils.isEmpty(accountData.getAudioFilepath())) {
			// Files are removed only after the delete reported at least one row and the earlier
			// read succeeded, so a failed or rolled-back delete leaves the files in place; the
			// path used is the value returned by cryptString(false, ...).
			MediaFileManager.deleteFileByPath(accountData.getAudioFilepath());
		}
				
		// 删除证件照正面照片文件
		if (result > 0 && accountData != null && !TextUtils.isEmpty(accountData.getPositivePhotoFilepath())) {
			MediaFileManager.deleteFileByPath(accountData
					.getPositivePhotoFilepath());
		}

		// 删除证件照反面照片文件
		if (result > 0 && accountData != null && !TextUtils.isEmpty(accountData.getBackPhotoFilepath())) {
			MediaFileManager.deleteFileByPath(accountData
					.getBackPhotoFilepath());
		}
		// Returns the number of deleted rows, 0 when nothing was deleted or the delete failed, and
		// -1 for a negative id or an open failure.
		return result;

	}
	
	/**
	 * 将旧库中的会员账号记录迁移到新库中；未加密的记录会加密存储，并替换其中文件路径的目录前缀
	 * @param context
	 * @param key 加密密钥
	 * @param oldPath 老版的记录中的存储路径
	 * @param sdcardAccountVault SD 卡上保存保险箱数据的路径
	 * @param isEncrypted 是否已加密
	 */
	public static void migrateAccounts(Context context, byte[] key,
			String oldPath, String sdcardAccountVault, boolean isEncrypted) {
	    
	    // For example, a sdcardAccountVault of "/sdcard/vault" gives the directory
	    // "/sdcard/vault/.data/" for both databases.
	    final String dbDirectory = sdcardAccountVault + "/.data/";
		
		SQLiteDatabase sourceDb = null;
		SQLiteDatabase destDb = null;
		Cursor result = null;
		AccountData2[] resArr = null;
		try {
			// rewriteFilePaths on the destination helper runs before the source is opened; a
			// SQLiteCantOpenDatabaseException from either call ends the migration before any row
			// is copied.
			AccountDatabaseHelper.getInstanceForKey(context, "netdbname.db", dbDirectory).rewriteFilePaths(context, sdcardAccountVault,
					"membershipaccountstable", key);
		    // The source is opened through getInstanceForKey with the vault's data directory, not
		    // through the getInstance call the other methods use.
		    sourceDb = AccountDatabaseHelper.getInstanceForKey(context, "AccountManage.db", dbDirectory)
		            .getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException e) {
			e.printStackTrace();
			return;
		}
		try {
			// SQL语句
			String sql_select = new String(
					"SELECT * FROM membershipaccountstable");
			// 执行SQL语句
			result = sourceDb.rawQuery(sql_select, null);
			if (result != null) {
				// Sized from getCount, so unlike listAccounts an empty source table gives an empty
				// array and both branches insert nothing.
				resArr = new AccountData2[result.getCount()];
				// 明文数据，需要首先进行解密操作后，再进行加密存储
				if(!isEncrypted){// 获取保险箱目录名，用于替换记录中的旧路径
					// Takes the last path segment: "/sdcard/vault" gives "vault"; with no
					// separator, lastIndexOf returns -1 and the whole string is kept.
					String suffixPath = sdcardAccountVault.substring(sdcardAccountVault.lastIndexOf(File.separator)+1);
					int count = 0;
					while (result.moveToNext()) {
						int _id = result.getInt(result
								.getColumnIndexOrThrow("_id"));
						String org_name = result.getString(result
								.getColumnIndexOrThrow("organization_name"));
						String org_tel = result.getString(result
								.getColumnIndexOrThrow("organization_tel"));
						String mem_name = result.getString(result
								.getColumnIndexOrThrow("membership_name"));
						String mem_validity = result.getString(result
								.getColumnIndexOrThrow("term_of_validity"));
						String mem_number = result.getString(result
								.getColumnIndexOrThrow("membership_number"));
						String mem_pwd = result.getString(result
								.getColumnIndexOrThrow("membership_password"));
						String positive = result
								.getString(result
										.getColumnIndexOrThrow("positive_photo_filepath"));
						String back = result.getString(result
								.getColumnIndexOrThrow("back_photo_filepath"));
						String voice = result.getString(result
								.getColumnIndexOrThrow("audio_filepath"));
						// 解密数据并填充至 resArr 中
						resArr[count++] = new AccountData2(_id, VaultUtils.cryptString(
								false, org_name), VaultUtils.cryptString(false,
								org_tel), VaultUtils.cryptString(false,
								mem_name), VaultUtils.cryptString(false,
								mem_validity), VaultUtils.cryptString(false,
								mem_number), VaultUtils.cryptString(false,
								mem_pwd), VaultUtils.cryptString(false, positive),
								VaultUtils.cryptString(false, back), VaultUtils
										.cryptString(false, voice));
					}
					// All rows are buffered in resArr first, so the source cursor and database can
					// be closed before the destination is opened.
					result.close();
					sourceDb.close();
					// 将解密后的数据重新加密插入
					destDb = AccountDatabaseHelper.getInstanceForKey(context,
							"netdbname.db", dbDirectory)
							.getWritableDatabase();
					sourceDb = null;
					// Each account gets its own transaction, so rows inserted before a failure
					// stay committed and a mid-way exception leaves a partial copy in the
					// destination.
					for (AccountData2 account : resArr) {
						if (account == null) {
							continue;
						}					
						// 数据内容
						ContentValues values = new ContentValues();
						destDb.beginTransaction();
						// Values are re-encoded with cryptWithKey using the given key, and _id is
						// never put, so the destination assigns its own row ids.
						values.put("organization_name", VaultUtils.cryptWithKey(true, account.getOrganizationName(), key));
						if (!TextUtils.isEmpty(account.getOrganizationTel())) {
							values.put("organization_tel", VaultUtils.cryptWithKey(true, account.getOrganizationTel(), key));
						}
						if (!TextUtils.isEmpty(account.getMembershipName())) {
							values.put("membership_name", VaultUtils.cryptWithKey(true, account.getMembershipName(), key));
						}
						if (!TextUtils.isEmpty(account.getTermOfValidity())) {
							values.put("term_of_validity", VaultUtils.cryptWithKey(true, account.getTermOfValidity(), key));
						}
						if (!TextUtils.isEmpty(account.getMembershipNumber())) {
							values.put("membership_number", VaultUtils.cryptWithKey(true, account.getMembershipNumber(), key));
						}
						if (!TextUtils.isEmpty(account.getMembershipPassword())) {
							values.put("membership_password", VaultUtils.cryptWithKey(true, account.getMembershipPassword(), key));
						}
						// String.replace swaps every occurrence of oldPath: with oldPath
						// "oldvault" and suffixPath "vault", "oldvault/img/1.jpg" becomes
						// "vault/img/1.jpg"; only the three path columns are rewritten.
						if (!TextUtils.isEmpty(account.getPositivePhotoFilepath())) {
						    // 替换证件正面照片路径中的旧目录
						    values.put("positive_photo_filepath", VaultUtils.cryptWithKey(true, 
						            account.getPositivePhotoFilepath().replace(oldPath, suffixPath), key));
						}
						if (!TextUtils.isEmpty(account.getBackPhotoFilepath())) {
                            // 替换证件反面照片路径中的旧目录
	                        values.put("back_photo_filepath", VaultUtils.cryptWithKey(true, 
	                                account.getBackPhotoFilepath().replace(oldPath, suffixPath), key));
						}
						if (!TextUtils.isEmpty(account.getAudioFilepath())) {
                            // 替换证件语音路径中的旧目录
	                        values.put("audio_filepath", VaultUtils.cryptWithKey(true, 
	                                account.getAudioFilepath().replace(oldPath, suffixPath), key));
						}
						// The insert result is not checked, so the transaction is marked
						// successful even when insert returns -1.
						destDb.insert("membershipaccountstable", null,
								values);
						destDb.setTransactionSuccessful();
						destDb.endTransaction();
					}
				}else{// 原先已经是加密存储的数据无需进行加密处理
					// Stored values are copied exactly as read, with no cryptString, no
					// cryptWithKey and no path rewriting.
					int count = 0;
					while (result.moveToNext()) {
						int _id = result.getInt(result
								.getColumnIndexOrThrow("_id"));
						String org_name = result.getString(result
								.getColumnIndexOrThrow("organization_name"));
						String org_tel = result.getString(result
								.getColumnIndexOrThrow("organization_tel"));
						String mem_name = result.getString(result
								.getColumnIndexOrThrow("membership_name"));
						String mem_validity = result.getString(result
								.getColumnIndexOrThrow("term_of_validity"));
						String mem_number = result.getString(result
								.getColumnIndexOrThrow("membership_number"));
						String mem_pwd = result.getString(result
								.getColumnIndexOrThrow("membership_password"));
						String positive = result
								.getString(result
										.getColumnIndexOrThrow("positive_photo_filepath"));
						String back = result.getString(result
								.getColumnIndexOrThrow("back_photo_filepath"));
						String voice = result.getString(result
								.getColumnIndexOrThrow("audio_filepath"));
						// 原样填充至 resArr 中
						resArr[count++] = new AccountData2(_id, org_name,
								org_tel, mem_name, mem_validity, mem_number,
								mem_pwd, positive, back, voice);
					}
					result.close();
					sourceDb.close();
					// 将数据原样插入
					destDb = AccountDatabaseHelper.getInstanceForKey(context,
							"netdbname.db", dbDirectory).getWritableDatabase();
					sourceDb = null;
					for (AccountData2 account : resArr) {
						if (account == null) {
							continue;
						}
						// 数据内容
						ContentValues values = new ContentValues();
						destDb.beginTransaction();
						// organization_name is always copied and the other columns only when
						// non-empty, the same rule the encrypting branch follows.
						values.put("organization_name", account.getOrganizationName());
						if (!TextUtils.isEmpty(account.getOrganizationTel())) {
							values.put("organization_tel", account.getOrganizationTel());
						}
						if (!TextUtils.isEmpty(account.getMembershipName())) {
							values.put("membership_name",
									account.getMembershipName());
						}
						if (!TextUtils.isEmpty(account.getTermOfValidity())) {
							values.put("term_of_validity", account.getTermOfValidity());
						}
						if (!TextUtils.isEmpty(account.getMembershipNumber())) {
							values.put("membership_number", account.getMembershipNumber());
						}
						if (!TextUtils.isEmpty(account.getMembershipPassword())) {
							values.put("membership_password",
									account.getMembershipPassword());
						}
						if (!TextUtils.isEmpty(account.getPositivePhotoFilepath())) {
							values.put("positive_photo_filepath", account.getPositivePhotoFilepath());
						}
						if (!TextUtils.isEmpty(account.getBackPhotoFilepath())) {
							values.put("back_photo_filepath", account.getBackPhotoFilepath());
						}
						if (!TextUtils.isEmpty(account.getAudioFilepath())) {
							values.put("audio_filepath", account.getAudioFilepath());
						}
						destDb.insert("membershipaccountstable", null,
								values);
						destDb.setTransactionSuccessful();
						destDb.endTransaction();
					}
				}
			}

		} catch (Exception e) {
			// 迁移失败时仅释放资源
			e.printStackTrace();
		} finally {
			if (result != null) {
				result.close();
			}
			if (sourceDb != null) {
				sourceDb.close();
			}
			if (destDb != null) {
				// A throw between beginTransaction and endTransaction leaves a transaction open;
				// ending it here without setTransactionSuccessful rolls back only that row before
				// the handle closes.
				if (destDb.inTransaction()) {
					destDb.endTransaction();
				}
				destDb.close();
			}
		}
	}

}
