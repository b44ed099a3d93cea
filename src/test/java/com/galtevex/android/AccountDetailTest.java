package com.galtevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountBackup;
import app.account.AccountDatabaseHelper;
import app.account.AccountStore;
import app.account.BankCardDao;
import app.account.CreditCardDao;
import app.account.EmailAccountDb;
import app.account.IdentityAccountDb;
import app.account.PassportDao;
import app.account.model.AccountRecord2;
import app.account.model.AccountRecord3;
import app.account.model.AccountRecord4;
import app.account.model.AccountRecord6;
import app.account.model.BankCardAccount;
import app.account.model.PassportInfo;
import app.accounts.AccountExpandableAdapter;
import app.gallery.account.AccountDataProvider;
import app.safebox.storage.FileSecureImage;
import app.util.VaultUtils;

import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.AccountManageFragment;
import com.galtevex.android.fragment.accountsfragment.DetailAccountFragment;
import com.galtevex.camera.CameraActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The record detail screen, reached from the accounts tab: add, open and edit a record of each type. */
public class AccountDetailTest extends AppTest {

    /** The account list's statics, which outlive one test's application. */
    @Before
    public void resetAccounts() {
        resetAccountStatics();
    }

    static void resetAccountStatics() {
        AccountDataProvider.release();
        AccountDatabaseHelper.s_pInst = null;
        AccountManageFragment.session = null;
        AccountExpandableAdapter.selectedType = -1;
    }

    static Fragment screen(MainActivity main) {
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The list row at a position, laid out as the screen shows it. */
    static View row(MainActivity main, int position) {
        RecyclerView list = ((AccountManageFragment) screen(main)).recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The error shown on an input or on the TextInputLayout around it. */
    static CharSequence tip(View input) {
        CharSequence error = ((TextView) input).getError();
        for (ViewParent p = input.getParent(); error == null && p != null; p = p.getParent()) {
            if (p instanceof TextInputLayout) {
                error = ((TextInputLayout) p).getError();
            }
        }
        return error;
    }

    /** Clicks the button with the given label in the dialog on top. */
    static void answer(int label) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && buttonLabelled(ShadowDialog.getLatestDialog(), label) != null);
        buttonLabelled(ShadowDialog.getLatestDialog(), label).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View buttonLabelled(Dialog dialog, int label) {
        String wanted = dialog.getContext().getString(label);
        for (int id : new int[] {R.id.button1, R.id.button2}) {
            TextView button = dialog.findViewById(id);
            if (button != null && button.getVisibility() == View.VISIBLE && wanted.equals(button.getText().toString())) {
                return button;
            }
        }
        return null;
    }

    /** Types the values; a date ("y-m-d") is picked in the date picker that a touch on its input opens. */
    static void fill(View root, Object... idsAndValues) throws Exception {
        for (int i = 0; i < idsAndValues.length; i += 2) {
            TextView input = root.findViewById((Integer) idsAndValues[i]);
            String value = (String) idsAndValues[i + 1];
            if (!value.matches("\\d+-\\d+-\\d+")) {
                input.setText(value);
                continue;
            }
            Dialog before = ShadowDialog.getLatestDialog();
            input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            ShadowLooper.idleMainLooper();
            assertNotSame(before, ShadowDialog.getLatestDialog());
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            String[] date = value.split("-");
            picker.updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Adds a record through its group's "+": saving with the name empty shows the tip and stores
     * nothing; filled, it is stored and listed. Then opens it from the list (the fields show the
     * values, locked), changes the name and saves; back on the list the row shows the new name.
     */
    static void addOpenAndRename(MainActivity main, int type, int nameId, String newName, Object... fields) throws Exception {
        row(main, type).findViewById(R.id.addaccount).performClick();
        ShadowLooper.idleMainLooper();
        DetailAccountFragment detail = (DetailAccountFragment) screen(main);
        View form = detail.getView();
        form.findViewById(R.id.btn_save_info).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.member_null_tip), String.valueOf(tip(form.findViewById(nameId))));

        fill(form, fields);
        form.findViewById(R.id.btn_save_info).performClick();
        answer(R.string.finish_add);
        assertTrue(screen(main) instanceof AccountManageFragment);
        View group = row(main, type);
        assertEquals("1", text(group, R.id.accountcount));

        ((AccountManageFragment) screen(main)).expandableManager.expandGroup(type);
        View child = row(main, type + 1);
        assertEquals(fields[1], text(child, android.R.id.title));
        child.findViewById(R.id.container).performClick();
        ShadowLooper.idleMainLooper();
        detail = (DetailAccountFragment) screen(main);
        View shown = detail.getView();
        waitUntil(() -> text(shown, nameId).equals(fields[1]));
        for (int i = 0; i < fields.length; i += 2) {
            assertEquals(fields[i + 1], text(shown, (Integer) fields[i]));
            assertFalse(shown.findViewById((Integer) fields[i]).isEnabled());
        }
        assertEquals(main.getString(R.string.edit_label), text(shown, R.id.btn_save_info));

        shown.findViewById(R.id.btn_save_info).performClick();
        assertTrue(shown.findViewById(nameId).isEnabled());
        fill(shown, nameId, newName);
        shown.findViewById(R.id.btn_save_info).performClick();
        answer(R.string.ok);
        assertFalse(shown.findViewById(nameId).isEnabled());
        assertEquals(main.getString(R.string.edit_label), text(shown, R.id.btn_save_info));

        shown.findViewById(R.id.navigation_bar_button_back).performClick();
        ShadowLooper.idleMainLooper();
        ((AccountManageFragment) screen(main)).expandableManager.expandGroup(type);
        assertEquals(newName, text(row(main, type + 1), android.R.id.title));
    }

    @Test
    public void login() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        addOpenAndRename(main, 0, R.id.input_website_name, "mail.example.org",
                R.id.input_website_name, "example.org", R.id.input_loginname, "ann", R.id.input_loginpassword, "secret");
        AccountRecord4 stored = AccountStore.getAccount(main, AccountStore.listAccounts(main)[0].getId());
        assertEquals("mail.example.org", stored.getWebsiteName());
        assertEquals("ann", stored.getLoginName());
        assertEquals("secret", stored.getPassword());
    }

    @Test
    public void creditCard() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        addOpenAndRename(main, 1, R.id.input_creditcard_name, "Visa 2",
                R.id.input_creditcard_name, "Visa", R.id.input_creditcard_number, "4111111111111111", R.id.input_creditcard_password, "1234");
        BankCardAccount stored = CreditCardDao.getCard(main, CreditCardDao.listCards(main)[0].getId());
        assertEquals("Visa 2", stored.getName());
        assertEquals("4111111111111111", stored.getNumber());
        assertEquals("1234", stored.getPassword());
    }

    @Test
    public void bankCard() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        addOpenAndRename(main, 2, R.id.input_creditcard_name, "Savings",
                R.id.input_creditcard_name, "Checking", R.id.input_creditcard_number, "DE44500105175407324931", R.id.input_creditcard_password, "9876");
        BankCardAccount stored = BankCardDao.getById(main, BankCardDao.listAll(main)[0].getId());
        assertEquals("Savings", stored.getName());
        assertEquals("DE44500105175407324931", stored.getNumber());
        assertEquals("9876", stored.getPassword());
    }

    @Test
    public void identityCardWithItsExpiryDate() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        addOpenAndRename(main, 5, R.id.input_identitycard_name, "ID card",
                R.id.input_identitycard_name, "Identity", R.id.input_identitycard_number, "X1234567", R.id.input_identity_term_of_validity, "2031-5-17");
        AccountRecord3 stored = IdentityAccountDb.getAccount(main, IdentityAccountDb.getAllAccounts(main)[0].getId());
        assertEquals("ID card", stored.getName());
        assertEquals("X1234567", stored.getNumber());
        assertEquals("2031-5-17", stored.getValidity());
    }

    @Test
    public void password() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        addOpenAndRename(main, 6, R.id.input_pw_name, "Router",
                R.id.input_pw_name, "Wifi router", R.id.input_pwbackup, "admin page", R.id.input_pwpassword, "hunter2");
        AccountRecord6 stored = AccountBackup.getAccount(main, AccountBackup.getAllAccounts(main)[0].getId());
        assertEquals("Router", stored.getName());
        assertEquals("admin page", stored.getBackup());
        assertEquals("hunter2", stored.getPassword());
    }

    @Test
    public void passportWithItsExpiryDate() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        addOpenAndRename(main, 8, R.id.input_passport_name, "Old passport",
                R.id.input_passport_name, "Passport", R.id.input_passport_number, "P9876543", R.id.input_passport_term_of_validity, "2029-12-1");
        PassportInfo stored = PassportDao.getPassport(main, PassportDao.getAllPassports(main)[0].getId());
        assertEquals("Old passport", stored.getName());
        assertEquals("P9876543", stored.getNumber());
        assertEquals("2029-12-1", stored.getValidity());
    }

    @Test
    public void email() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        addOpenAndRename(main, 10, R.id.input_email_name, "Work mail",
                R.id.input_email_name, "Mail", R.id.input_email_address, "ann@example.org", R.id.input_email_password, "pw");
        AccountRecord2 stored = EmailAccountDb.getAccount(main, EmailAccountDb.getAllAccounts(main)[0].getId());
        assertEquals("Work mail", stored.getName());
        assertEquals("ann@example.org", stored.getAddress());
        assertEquals("pw", stored.getPassword());
    }

    /** The add cell of a card's pictures list opens the camera; its result is the picture, encrypted in the vault. */
    @Test
    public void aCardPictureFromTheCameraIsStoredEncryptedAndCanBeRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = createVaultAndOpenMain("123456").get();
        row(main, 1).findViewById(R.id.addaccount).performClick();
        ShadowLooper.idleMainLooper();
        View form = screen(main).getView();
        RecyclerView pictures = form.findViewById(R.id.picture_list);
        laidOut(pictures).getChildAt(0).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(1, camera.intent.getIntExtra("picture_type", 0));

        File shot = new File(main.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String stored = ((FileSecureImage) VaultUtils.requireVault().getImageByName(shot.getPath())).getFile().getPath();
        Bundle result = new Bundle();
        result.putString("camera_result", stored);
        result.putInt("picture_type", 1);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("camerabundle", result));
        ShadowLooper.idleMainLooper();
        assertEquals(2, laidOut(pictures).getChildCount());

        fill(form, R.id.input_creditcard_name, "Visa");
        form.findViewById(R.id.btn_save_info).performClick();
        answer(R.string.finish_add);
        long id = CreditCardDao.listCards(main)[0].getId();
        assertEquals(stored, CreditCardDao.getCard(main, id).getPhotoPath());
        byte[] bytes = Files.readAllBytes(new File(stored).toPath());
        assertFalse(bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);

        ((AccountManageFragment) screen(main)).expandableManager.expandGroup(1);
        row(main, 2).findViewById(R.id.container).performClick();
        ShadowLooper.idleMainLooper();
        View shown = screen(main).getView();
        RecyclerView shownPictures = shown.findViewById(R.id.picture_list);
        waitUntil(() -> laidOut(shownPictures).getChildCount() == 1);
        shown.findViewById(R.id.btn_save_info).performClick();
        laidOut(shownPictures).getChildAt(0).findViewById(R.id.item_del_icon).performClick();
        assertFalse(new File(stored).exists());
        assertEquals(1, laidOut(shownPictures).getChildCount());
        shown.findViewById(R.id.btn_save_info).performClick();
        answer(R.string.ok);

        // The update keeps a stored path; opening the record again finds the file gone and shows no picture.
        shown.findViewById(R.id.navigation_bar_button_back).performClick();
        ShadowLooper.idleMainLooper();
        ((AccountManageFragment) screen(main)).expandableManager.expandGroup(1);
        row(main, 2).findViewById(R.id.container).performClick();
        ShadowLooper.idleMainLooper();
        View reopened = screen(main).getView();
        waitUntil(() -> text(reopened, R.id.input_creditcard_name).equals("Visa"));
        assertEquals(0, laidOut(reopened.findViewById(R.id.picture_list)).getChildCount());
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }
}
