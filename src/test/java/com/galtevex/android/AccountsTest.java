/*
 * Tests the accounts list and the record stores behind it under Robolectric. The list tests start
 * the program with records already stored and find rows by turning group and child positions into
 * flat adapter positions. They drive the list with touches, clicks and dialogs, idling the main
 * looper after each step so that layout and posted work finish. The store tests reach every store
 * only through reflection: method picks a static method by name prefix and parameter count, call
 * puts the application context first, and fields and storedRow read back the model and the raw
 * table row. DAOS and TABLES are parallel arrays indexed by record type.
 */
package com.galtevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.account.AccountBackup;
import app.account.AccountDao;
import app.account.AccountDao2;
import app.account.AccountDao3;
import app.account.AccountDatabase;
import app.account.AccountDatabaseHelper;
import app.account.AccountStore;
import app.account.AccountStore2;
import app.account.BankCardDao;
import app.account.CreditCardDao;
import app.account.DriverLicenseDao;
import app.account.EmailAccountDb;
import app.account.IdentityAccountDb;
import app.account.MembershipAccountDao;
import app.account.OutdoorLicenseStore;
import app.account.PassportDao;
import app.account.WirelessAccountDb;
import app.account.model.AccountInfo;
import app.accounts.AccountExpandableAdapter;
import app.gallery.account.AccountDataProvider;
import app.image.CacheManager;
import app.util.VaultUtils;

import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.AccountManageFragment;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The accounts tab, the start destination: the 16 record groups, refresh, delete and re-tap; and the rules of
 * the 16 record stores that the editors rest on.
 */
public class AccountsTest extends AppTest {

    /** The record stores in type (group) order. */
    static final Class<?>[] DAOS = {AccountStore.class, CreditCardDao.class, BankCardDao.class, AccountDatabase.class,
            AccountDao2.class, IdentityAccountDb.class, AccountBackup.class, MembershipAccountDao.class, PassportDao.class,
            WirelessAccountDb.class, EmailAccountDb.class, AccountDao3.class, DriverLicenseDao.class,
            OutdoorLicenseStore.class, AccountStore2.class, AccountDao.class};

    /**
     * Runs before each test, so no test sees list state, a selected group or a database helper
     * left by the one before.
     */
    @Before
    public void resetTheList() {
        resetAccounts();
    }

    /** The list's and the stores' statics, which outlive one test's application. */
    static void resetAccounts() {
        AccountDataProvider.release();
        AccountDatabaseHelper.s_pInst = null;
        AccountManageFragment.session = null;
        AccountExpandableAdapter.selectedType = -1;
    }

    static AccountManageFragment accounts(MainActivity main) {
        return (AccountManageFragment) screen(main);
    }

    /** Lets the posted frames run, so the list lays out what changed. */
    static void settle() {
        // Runs every main-looper task due within the next 100 ms, including posted layout passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The row at a flat position of the list, scrolled into view. */
    static View row(AccountManageFragment list, int position) {
        // The holder exists only after the scroll has been laid out, so settle must run first; a
        // position that is still off screen gives a null holder here.
        list.recyclerView.scrollToPosition(position);
        settle();
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The program started and unlocked, with these records of one type stored by an earlier run. */
    static MainActivity startWith(int type, String... names) throws Exception {
        // The vault is opened and filled first, and the cached instance is then cleared, so
        // openMain starts without it and must unlock again with the same passcode.
        CacheManager.getCache().openVault("123456", true);
        for (String name : names) {
            store(DAOS[type], name);
        }
        CacheManager.cache = null;
        return openMain("123456");
    }

    /**
     * Flat positions depend on which groups are open. With group 0 open and holding two children,
     * group 1 sits at flat position 3, not 1.
     */
    static int groupRow(AccountManageFragment list, int type) {
        return list.expandableManager.getFlatPosition(RecyclerViewExpandableItemManager.getPackedPositionForGroup(type));
    }

    static int childRow(AccountManageFragment list, int type, int child) {
        return list.expandableManager.getFlatPosition(RecyclerViewExpandableItemManager.getPackedPositionForChild(type, child));
    }

    /** Taps a group's row, which opens or closes it. */
    static void tapGroup(AccountManageFragment list, int type) {
        View row = row(list, groupRow(list, type));
        // The tap point is a third of the way across the row and halfway down it, in the recycler
        // view's coordinates.
        float x = row.getX() + row.getWidth() / 3f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make up one tap.
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    public void theTabListsTheSixteenGroupsWithTheirCounts() throws Exception {
        // Two records of type 14 are stored, so only that group's count should read 2.
        MainActivity main = startWith(14, "web", "mail");

        AccountManageFragment list = accounts(main);
        String[] titles = main.getResources().getStringArray(R.array.account_type);
        // All groups start closed, so the adapter holds exactly the 16 group rows, and the flat
        // position of each group equals its type.
        assertEquals(16, list.adapter.getItemCount());
        for (int type = 0; type < 16; type++) {
            View group = row(list, type);
            assertEquals(titles[type], text(group, android.R.id.title));
            assertEquals(type == 14 ? "2" : "0", text(group, R.id.accountcount));
        }
    }

    @Test
    public void recordsStoredThroughTheDaosShowUnderTheirGroupAfterARefresh() throws Exception {
        ActivityController<MainActivity> controller = createVaultAndOpenMain("123456");
        // Each store gets one record after the main screen is already open, so the list only shows
        // them after the pause and resume below.
        for (int type = 0; type < 16; type++) {
            store(DAOS[type], "record " + type);
        }
        ThisApplication.getInstance().initialized = true;
        controller.pause().resume();

        AccountManageFragment list = accounts(controller.get());
        // Groups opened earlier in this loop stay open and push later groups down, which is why
        // groupRow recomputes each flat position instead of using type.
        for (int type = 0; type < 16; type++) {
            assertEquals("1", text(row(list, groupRow(list, type)), R.id.accountcount));
            tapGroup(list, type);
            assertEquals("record " + type, text(row(list, childRow(list, type, 0)), android.R.id.title));
        }
    }

    @Test
    public void aRecordDeletedFromItsLongPressMenuLeavesTheListAndTheDatabase() throws Exception {
        // The records are stored as web then mail, so web is child 0 and is the one deleted; mail
        // then moves up to child 0.
        AccountManageFragment list = accounts(startWith(14, "web", "mail"));
        tapGroup(list, 14);
        row(list, childRow(list, 14, 0)).findViewById(R.id.container).performLongClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        settle();
        shadowOf(menu).clickFirstItemContainingText("Delete");
        settle();

        assertEquals("1", text(row(list, groupRow(list, 14)), R.id.accountcount));
        assertEquals("mail", text(row(list, childRow(list, 14, 0)), android.R.id.title));
        // The delete must also reach the store: one record remains, and it is mail.
        AccountInfo[] stored = AccountStore2.getAccountList(RuntimeEnvironment.getApplication());
        assertEquals(1, stored.length);
        assertEquals("mail", stored[0].getServerName());
    }

    @Test
    public void reTappingTheTabScrollsTheListToTheTop() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        AccountManageFragment list = accounts(main);
        // Scrolling to the last group makes the first visible row non-zero, which is the
        // precondition the re-tap must undo.
        row(list, 15);
        LinearLayoutManager layout = (LinearLayoutManager) list.recyclerView.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);

        main.findViewById(R.id.accounts_Screen).performClick();
        settle();
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }

    @Test
    public void aRecordGoneWhenOpenedComesBackFailedAndTheListStays() throws Exception {
        MainActivity main = startWith(0, "example.com");
        AccountManageFragment list = accounts(main);
        tapGroup(list, 0);
        View child = row(list, childRow(list, 0, 0));
        // The record is removed from the store behind the list's back, so the list still shows it
        // when it is opened.
        AccountStore.deleteAccount(main, String.valueOf(AccountStore.listAccounts(main)[0].getId()));

        child.findViewById(R.id.container).performClick();
        // Opening a missing record should return to the accounts destination, with a toast and the
        // list left as it was.
        waitUntil(() -> main.navController.getCurrentDestination().getId() == R.id.accounts_Screen);
        settle();
        assertEquals("Data isn't exist!", ShadowToast.getTextOfLatestToast());
        list = accounts(main);
        // The count still reads 1 because nothing refreshed the list after the direct delete.
        assertEquals("1", text(row(list, groupRow(list, 0)), R.id.accountcount));
    }

    @Test
    public void afterStorageIsRefusedAGroupsPlusAsksAgainWithoutACrash() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = createVaultAndOpenMain("123456").get();
        // The tab asks again from inside the first answer's callback, so two prompts have to be
        // answered.
        answerPermissionPrompt(main, PackageManager.PERMISSION_DENIED);
        // The tab asked again from inside the first answer's callback.
        answerPermissionPrompt(main, PackageManager.PERMISSION_DENIED);
        // assertNotSame compares identity, so tapping plus must create a new permission request
        // and not leave the last one in place.
        ShadowActivity.PermissionsRequest before = shadowOf(main).getLastRequestedPermission();

        AccountManageFragment list = accounts(main);
        row(list, groupRow(list, 0)).findViewById(R.id.addaccount).performClick();
        assertNotSame(before, shadowOf(main).getLastRequestedPermission());
    }

    /**
     * Table names in the same type order as DAOS; TABLES[type] is the table that DAOS[type]
     * writes.
     */
    static final String[] TABLES = {"loginaccountstable", "creditcardaccountstable", "bankcardaccountstable",
            "stock_accountstable", "digital_currency_accountstable", "identityaccountstable", "passwordaccountstable",
            "membershipaccountstable", "passportaccountstable", "wirelessnetworkaccountstable", "email_accountstable",
            "social_security_accountstable", "driver_license_accountstable", "outdoor_license_accountstable",
            "server_accountstable", "database_accountstable"};

    /**
     * A store's static method by its shape: a name prefix and the number of parameters after the Context
     * (-1: any), or for "get" the one that takes (Context, long); null when the store has none.
     */
    static Method method(Class<?> dao, String prefix, int parameters) {
        // The first match in the order getDeclaredMethods returns is used. For example, ("update",
        // 3) matches an update taking a Context and three more parameters, and -1 accepts any
        // insert.
        for (Method method : dao.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (prefix.equals("get") ? types.length == 2 && types[1] == long.class
                    : method.getName().startsWith(prefix) && (parameters < 0 || types.length == parameters + 1)) {
                return method;
            }
        }
        return null;
    }

    static Object call(Method method, Object... args) throws Exception {
        // The context fills slot 0 and args are copied after it. Slots beyond args stay null, so
        // store(dao, "web") on a five-parameter insert passes the context, "web" and three nulls.
        Object[] all = new Object[method.getParameterCount()];
        all[0] = RuntimeEnvironment.getApplication();
        System.arraycopy(args, 0, all, 1, args.length);
        return method.invoke(null, all);
    }

    /** Stores a record through the store's insert, as the editors do: the given values first, the rest empty. */
    static long store(Class<?> dao, String... values) throws Exception {
        // insert is invoked reflectively, so its long result arrives boxed.
        return (Long) call(method(dao, "insert", -1), (Object[]) values);
    }

    /** The values a record's model holds, in column order (its fields after the id). */
    static List<Object> fields(Object record) throws Exception {
        if (record == null) {
            return null;
        }
        List<Object> values = new ArrayList<>();
        // setAccessible lets private model fields be read. Dropping the first value assumes the id
        // is declared first.
        for (Field field : record.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            values.add(field.get(record));
        }
        return values.subList(1, values.size());
    }

    /** The row as stored in AccountManage.db, column by column after the _id; null when there is none. */
    static List<String> storedRow(String table, long id) {
        SQLiteDatabase db = AccountDatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "AccountManage.db")
                .getReadableDatabase();
        // The cursor is closed by the try-with-resources before the finally closes the database.
        // Column 0 is _id and is skipped, so index 0 of the result lines up with the first value
        // passed to insert.
        try (Cursor row = db.rawQuery("SELECT * FROM " + table + " WHERE _id=?", new String[] {String.valueOf(id)})) {
            if (!row.moveToFirst()) {
                return null;
            }
            List<String> values = new ArrayList<>();
            for (int column = 1; column < row.getColumnCount(); column++) {
                values.add(row.getString(column));
            }
            return values;
        } finally {
            db.close();
        }
    }

    /** Values for every column of a store; a record with pictures and a voice note gets files for its last three. */
    static List<String> values(int count, boolean media, String tag) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), tag + "-" + i);
            // Only the last three values of a media store become files, each one byte long. With
            // count 6 and tag t1, indexes 3 to 5 are paths ending t1-3 to t1-5, and the rest read
            // like "t1 value 0".
            if (media && i >= count - 3) {
                Files.write(file.toPath(), new byte[] {1});
            }
            values.add(media && i >= count - 3 ? file.getPath() : tag + " value " + i);
        }
        return values;
    }

    @Test
    public void everyStoreKeepsARecordEncryptedThroughInsertGetUpdateAndDelete() throws Exception {
        CacheManager.getCache().openVault("123456", true);
        for (int type = 0; type < 16; type++) {
            Class<?> dao = DAOS[type];
            // The number of values is the insert's parameter count minus the Context.
            int count = method(dao, "insert", -1).getParameterCount() - 1;
            // A store with pictures has a three-parameter update (id and two photo paths) and a
            // two-parameter one (id and a voice path). media rests only on the first being
            // present.
            Method photos = method(dao, "update", 3);
            Method voice = method(dao, "update", 2);
            boolean media = photos != null;
            Method get = method(dao, "get", 1);

            List<String> first = values(count, media, "t" + type);
            long id = store(dao, first.toArray(new String[0]));
            List<String> stored = storedRow(TABLES[type], id);
            // Each stored column must hold no plain value yet decrypt back to it, which shows that
            // every column is encrypted.
            for (int column = 0; column < count; column++) {
                assertFalse(stored.get(column).contains(first.get(column)));
                assertEquals(first.get(column), VaultUtils.cryptString(false, stored.get(column)));
            }
            assertEquals(TABLES[type], first, fields(call(get, id)));

            List<String> second = values(count, media, "u" + type);
            List<Object> args = new ArrayList<>(second);
            // The full update takes the id as a string, followed by every value, hence count + 1
            // parameters.
            args.add(0, String.valueOf(id));
            assertEquals(1, call(method(dao, "update", count + 1), args.toArray()));
            assertEquals(TABLES[type], second, fields(call(get, id)));

            if (media) {
                // Fresh files for the last three columns are set through the photo and voice
                // updates, and second is replaced so that the file check after delete covers them.
                List<String> third = values(count, true, "w" + type).subList(count - 3, count);
                assertEquals(1, call(photos, String.valueOf(id), third.get(0), third.get(1)));
                assertEquals(1, call(voice, String.valueOf(id), third.get(2)));
                assertEquals(third, fields(call(get, id)).subList(count - 3, count));
                second = third;
            }

            assertEquals(1, call(method(dao, "delete", 1), String.valueOf(id)));
            assertNull(call(get, id));
            assertNull(storedRow(TABLES[type], id));
            // For a media store, no file named in the last record may survive the delete. Stores
            // without media pass this check trivially.
            for (String file : second) {
                assertFalse(media && new File(file).exists());
            }
        }
    }

    @Test
    public void deletingARecordThatIsNoLongerStoredChangesNothingInEveryStore() throws Exception {
        CacheManager.getCache().openVault("123456", true);
        for (int type = 0; type < 16; type++) {
            long id = store(DAOS[type], "kept " + type);
            Method delete = method(DAOS[type], "delete", 1);
            // The first delete removes the record, so the second finds nothing and must report 0
            // rows.
            call(delete, String.valueOf(id));

            assertEquals(TABLES[type], 0, call(delete, String.valueOf(id)));
        }
    }

    @Test
    public void aRestoredAttachmentPathIsRebasedIntoTheVaultFolder() throws Exception {
        CacheManager.getCache().openVault("123456", true);
        byte[] key = VaultUtils.requireVault().getKeyBytes();
        // A vault folder is built under the cache directory, with its database in the .data folder
        // inside it.
        String vault = new File(RuntimeEnvironment.getApplication().getCacheDir(), "secured/mx1backup").getPath();
        new File(vault, ".data").mkdirs();
        AccountDatabaseHelper helper = AccountDatabaseHelper.getInstanceForKey(RuntimeEnvironment.getApplication(),
                "netdbname.db", vault + "/.data/");
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues();
        // The stored path is encrypted with the vault key and points to a different root folder,
        // as a restored backup would.
        row.put("positive_photo_filepath",
                VaultUtils.cryptWithKey(true, "/sdcard/old/.secured/mx1backup/.credentials_photo/front.jpg", key));
        long id = db.insert("bankcardaccountstable", null, row);
        db.close();

        helper.rewriteFilePaths(RuntimeEnvironment.getApplication(), vault, "bankcardaccountstable", key);

        db = helper.getReadableDatabase();
        try (Cursor stored = db.rawQuery("SELECT positive_photo_filepath FROM bankcardaccountstable WHERE _id=?",
                new String[] {String.valueOf(id)})) {
            stored.moveToFirst();
            // Everything after the backup folder name, from .credentials_photo on, must be kept
            // under the new vault folder, and the row must still decrypt with the same key.
            assertEquals(vault + "/.credentials_photo/front.jpg", VaultUtils.cryptWithKey(false, stored.getString(0), key));
        } finally {
            db.close();
        }
    }
}
