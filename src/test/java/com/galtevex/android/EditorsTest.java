/*
 * Drives each record type's editor through the app's own screens under Robolectric. Before each
 * test a vault is created with a PIN and the main activity is opened. add() taps a group's "+",
 * fill() and assertShown() write and read form fields given as alternating view ids and values,
 * save() presses the form's save/edit button, and dialog() waits for a confirmation.
 * addOpenAndEdit chains these into one add, reopen and rename cycle per type, checking both the
 * list row and the type's store through stored(). The picture tests answer the camera request with
 * a JPEG imported into the vault, then inspect the stored files and the picture list.
 */
package com.galtevex.android;

import static com.galtevex.android.AccountsTest.DAOS;
import static com.galtevex.android.AccountsTest.accounts;
import static com.galtevex.android.AccountsTest.childRow;
import static com.galtevex.android.AccountsTest.groupRow;
import static com.galtevex.android.AccountsTest.row;
import static com.galtevex.android.AccountsTest.settle;
import static com.galtevex.android.AccountsTest.tapGroup;
import static com.galtevex.android.AccountsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountDao3;
import app.account.CreditCardDao;
import app.account.model.BankCardAccount;
import app.safebox.storage.FileSecureImage;
import app.util.VaultUtils;

import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.AccountManageFragment;
import com.galtevex.camera.CameraActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The record editors of all 16 types, each driven from the accounts tab through the detail screen. */
public class EditorsTest extends AppTest {

    /**
     * Held as a field so a test can pause and resume the same activity that main refers to.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void openTheAccountsTab() throws Exception {
        // Called before the vault is created; the tests then rely on stored(type) being empty for
        // each type they touch, e.g. asserting a length of 0 before the first save.
        AccountsTest.resetAccounts();
        // The string is the PIN the vault is created with.
        controller = createVaultAndOpenMain("123456");
        main = controller.get();
    }

    /**
     * Looked up anew on each call rather than cached, because saving, going back or opening a
     * record can put a different fragment on screen.
     */
    View form() {
        return screen(main).getView();
    }

    /** The records of a type as its store lists them. */
    static Object[] stored(int type) throws Exception {
        // Takes the first declared method that has one parameter and returns an array, and invokes
        // it statically with the application context. getDeclaredMethods has no fixed order, so
        // the DAO in DAOS[type] must declare exactly one such method for the choice to be stable.
        for (Method method : DAOS[type].getDeclaredMethods()) {
            if (method.getParameterCount() == 1 && method.getReturnType().isArray()) {
                Object[] records = (Object[]) method.invoke(null, RuntimeEnvironment.getApplication());
                // A null list becomes an empty array, so an empty store reads as length 0 in
                // assertions.
                return records == null ? new Object[0] : records;
            }
        }
        // Reached only when DAOS[type] declares no one-parameter method that returns an array.
        throw new AssertionError();
    }

    /** The error an input shows, on itself or on its TextInputLayout. */
    static CharSequence error(View form, int input) {
        EditText edit = form.findViewById(input);
        // The ancestors are walked only while the EditText itself has no error. The first
        // TextInputLayout found answers, even when its own error is null. When the edit has an
        // error of its own, the loop body never runs and that error is returned instead.
        for (ViewParent parent = edit.getParent(); edit.getError() == null && parent != null; parent = parent.getParent()) {
            if (parent instanceof TextInputLayout) {
                return ((TextInputLayout) parent).getError();
            }
        }
        // Reached when the edit carries its own error or no ancestor is a TextInputLayout. The
        // result may then be null, which String.valueOf in the callers turns into "null".
        return edit.getError();
    }

    /**
     * Fills inputs (a String), spinners (an Integer position) and date fields (an int[] of year, month, day,
     * picked in the date picker that a touch opens): pairs of a view id and its value.
     */
    static void fill(View form, Object... fields) {
        // Steps two at a time: fields[i] is a view id and fields[i + 1] is its value, so an
        // odd-length array throws on the last id.
        for (int i = 0; i < fields.length; i += 2) {
            View view = form.findViewById((Integer) fields[i]);
            // The view type is checked first, so an Integer is read as a position only on a
            // Spinner. Any other view given an int[] is treated as a date field, and the remaining
            // views as text.
            if (view instanceof Spinner) {
                ((Spinner) view).setSelection((Integer) fields[i + 1]);
            } else if (fields[i + 1] instanceof int[]) {
                int[] date = (int[]) fields[i + 1];
                // A single synthetic ACTION_DOWN at (1, 1) with the same down time and event time.
                // No ACTION_UP follows, so the field must open its picker on touch down.
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                // Lets the picker appear before getLatestDialog is read; otherwise an earlier
                // dialog could be returned.
                settle();
                DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
                // DatePicker months are 0-based while the int[] holds a 1-based month, so {2031,
                // 5, 17} becomes updateDate(2031, 4, 17).
                picker.updateDate(date[0], date[1] - 1, date[2]);
                // Pressing the positive button is what hands the picked date back to the field.
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                ((TextView) view).setText((String) fields[i + 1]);
            }
        }
        // A single settle after all pairs, so reactions to the text changes, such as the name
        // checks, have run before callers read errors.
        settle();
    }

    /** The fields show these values: pairs as for fill. */
    static void assertShown(View form, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            View view = form.findViewById((Integer) fields[i]);
            Object value = fields[i + 1];
            // Dates are compared as unpadded year-month-day text: {2031, 5, 17} must read
            // "2031-5-17" in the field.
            if (value instanceof int[]) {
                value = ((int[]) value)[0] + "-" + ((int[]) value)[1] + "-" + ((int[]) value)[2];
            }
            // An Integer expectation is compared with the spinner's boxed position, and a String
            // with the view's text. A value of the wrong kind for its view fails the assertion.
            assertEquals(value, view instanceof Spinner ? ((Spinner) view).getSelectedItemPosition()
                    : ((TextView) view).getText().toString());
        }
    }

    /** Waits for the dialog whose title or message reads the given string, and returns it. */
    static Dialog dialog(int text) throws Exception {
        // The resource is resolved once, outside the polling lambda.
        String expected = RuntimeEnvironment.getApplication().getString(text);
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog counts only if it has R.id.message; the expected text may then match either
            // the message or the title.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.message) != null
                    && (expected.equals(((TextView) dialog.findViewById(R.id.message)).getText().toString())
                    || expected.equals(((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString()));
        });
        // Fetched again rather than taken from the lambda; it is the dialog that matched unless
        // another one opened in between.
        return ShadowDialog.getLatestDialog();
    }

    void save() {
        View save = form().findViewById(R.id.btn_save_info);
        // A disabled save button fails the test here instead of the click going ahead.
        assertTrue(save.isEnabled());
        // The same button also unlocks an opened record, which addOpenAndEdit relies on.
        save.performClick();
        settle();
    }

    /** Taps the "+" of a type's group on the accounts tab; returns the type's empty form. */
    static View add(MainActivity main, int type) {
        AccountManageFragment list = accounts(main);
        // The "+" lives on the type's group row of the expandable list.
        row(list, groupRow(list, type)).findViewById(R.id.addaccount).performClick();
        settle();
        // Settled first so that the form fragment has replaced the list before screen(main) is
        // read.
        return screen(main).getView();
    }

    /**
     * From the accounts tab: "+" opens the type's empty form; saving without a name is refused; filled (the
     * first pair is the name), saved and finished, the record is listed; opened again it shows every value,
     * locked; unlocked, renamed and saved, the list and the store show the new name.
     */
    void addOpenAndEdit(int type, Object... fields) throws Exception {
        add(main, type);
        // fields[0] is the name input's id and fields[1] is its value; both are reused by the
        // checks below.
        int name = (Integer) fields[0];
        // The first save happens with every field empty. It must be refused with the empty-name
        // tip on the name input, and nothing may reach the store.
        save();
        assertEquals(main.getString(R.string.member_null_tip), String.valueOf(error(form(), name)));
        assertEquals(0, stored(type).length);

        fill(form(), fields);
        save();
        // button2 of the success dialog is the choice that returns to the accounts tab, which the
        // list checks that follow need.
        dialog(R.string.sava_success_tip).findViewById(R.id.button2).performClick();
        settle();
        AccountManageFragment list = accounts(main);
        // The group's count reads "1", for the single record just saved.
        assertEquals("1", text(row(list, groupRow(list, type)), R.id.accountcount));
        tapGroup(list, type);
        // The child row's title is the name value, fields[1].
        assertEquals(fields[1], text(row(list, childRow(list, type, 0)), android.R.id.title));

        row(list, childRow(list, type, 0)).findViewById(R.id.container).performClick();
        // Polls until the opened form has loaded the record, comparing the name field with
        // fields[1]; without this wait, assertShown would race the load.
        waitUntil(() -> fields[1].equals(((TextView) form().findViewById(name)).getText().toString()));
        assertShown(form(), fields);
        // An opened record starts locked: the name input is disabled and the save button reads the
        // edit label.
        assertFalse(form().findViewById(name).isEnabled());
        assertEquals(main.getString(R.string.edit_label), ((TextView) form().findViewById(R.id.btn_save_info)).getText().toString());

        // This first press unlocks the form instead of saving.
        save();
        assertTrue(form().findViewById(name).isEnabled());
        // Only the name changes, e.g. "example.org" becomes "example.org renamed".
        fill(form(), name, fields[1] + " renamed");
        save();
        // The edit dialog is closed with button1, after which the form must be locked again.
        dialog(R.string.edit_success_tip).findViewById(R.id.button1).performClick();
        settle();
        assertFalse(form().findViewById(name).isEnabled());
        // Back to the accounts tab, where the list fragment is fetched anew instead of reusing the
        // earlier reference.
        form().findViewById(R.id.navigation_bar_button_back).performClick();
        settle();
        list = accounts(main);
        tapGroup(list, type);
        assertEquals(fields[1] + " renamed", text(row(list, childRow(list, type, 0)), android.R.id.title));
        // The rename must reach both the list row and the first field of the first stored record,
        // as read by AccountsTest.fields.
        assertEquals(fields[1] + " renamed", AccountsTest.fields(stored(type)[0]).get(0));
    }

    @Test
    public void aLoginIsAddedOpenedAndEdited() throws Exception {
        // Each test passes the name input and its value as the first pair, as addOpenAndEdit
        // requires.
        addOpenAndEdit(0, R.id.input_website_name, "example.org", R.id.input_loginname, "ann", R.id.input_loginpassword, "secret");
    }

    @Test
    public void aCreditCardIsAddedOpenedAndEdited() throws Exception {
        addOpenAndEdit(1, R.id.input_creditcard_name, "Visa", R.id.input_creditcard_number, "4111111111111111",
                R.id.input_creditcard_password, "1234");
    }

    @Test
    public void aBankCardIsAddedOpenedAndEdited() throws Exception {
        // Uses the same form ids as the credit card (type 1), but the record is stored and listed
        // under type 2.
        addOpenAndEdit(2, R.id.input_creditcard_name, "Checking", R.id.input_creditcard_number, "DE44500105175407324931",
                R.id.input_creditcard_password, "9876");
    }

    @Test
    public void anIdentityCardIsAddedWithItsPickedDateOpenedAndEdited() throws Exception {
        // The int[] value goes through fill's date-picker path and is checked as "2031-5-17".
        addOpenAndEdit(5, R.id.input_identitycard_name, "Identity", R.id.input_identitycard_number, "X1234567",
                R.id.input_identity_term_of_validity, new int[] {2031, 5, 17});
    }

    @Test
    public void aPasswordIsAddedOpenedAndEdited() throws Exception {
        addOpenAndEdit(6, R.id.input_pw_name, "Router", R.id.input_pwbackup, "admin page", R.id.input_pwpassword, "hunter2");
    }

    @Test
    public void aPassportIsAddedWithItsPickedDateOpenedAndEdited() throws Exception {
        addOpenAndEdit(8, R.id.input_passport_name, "Passport", R.id.input_passport_number, "P9876543",
                R.id.input_passport_term_of_validity, new int[] {2029, 12, 1});
    }

    @Test
    public void anEmailAccountIsAddedOpenedAndEdited() throws Exception {
        addOpenAndEdit(10, R.id.input_email_name, "Mail", R.id.input_email_address, "ann@example.org", R.id.input_email_password, "pw");
    }

    /** The pictures of the open form, laid out. */
    /**
     * The camera's answer to the record's request: a width x height photo, imported into the vault as
     * the camera imports it, for the picture of that type (1 front, 2 back); its stored path.
     */
    String answerCamera(ShadowActivity.IntentForResult camera, int type, int width, int height) throws Exception {
        // The type is part of the file name, so the front and back shots of one card do not
        // overwrite each other.
        File shot = new File(main.getCacheDir(), "shot" + type + ".jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A blank bitmap of the requested size is written as a JPEG at quality 90.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // getImageByName imports the shot into the vault. The path of the vault's stored file, not
        // the cache file, is what the camera result carries.
        String picture = ((FileSecureImage) VaultUtils.requireVault().getImageByName(shot.getPath())).getFile().getPath();
        Bundle result = new Bundle();
        result.putString("camera_result", picture);
        result.putInt("picture_type", type);
        // The reply is a bundle under "camerabundle" holding the stored path and picture_type,
        // delivered for the request's intent with RESULT_OK.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("camerabundle", result));
        return picture;
    }

    RecyclerView pictures() {
        // Settles first so that a newly added or removed picture cell is laid out before the list
        // is read.
        settle();
        return form().findViewById(R.id.picture_list);
    }

    /** A card's add-picture cell opens the camera; its result shows, is stored encrypted in the vault and can be removed. */
    @Test
    public void aCardPictureFromTheCameraIsStoredEncryptedAndCanBeRemoved() throws Exception {
        // The camera permission is granted up front, so the add cell starts the camera activity
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add(main, 1);
        // With no pictures yet, child 0 is the add cell.
        pictures().getChildAt(0).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // 1 is the front picture type, matching the request that the add cell made.
        assertEquals(1, camera.intent.getIntExtra("picture_type", 0));

        String picture = answerCamera(camera, 1, 120, 80);
        // Two cells after the answer: the new front picture and the add cell.
        assertEquals(2, pictures().getChildCount());

        fill(form(), R.id.input_creditcard_name, "Visa");
        save();
        dialog(R.string.sava_success_tip).findViewById(R.id.button2).performClick();
        settle();
        // The card is read back by the id of the first stored record. Its front photo path must
        // equal the vault path sent in the camera answer.
        assertEquals(picture, CreditCardDao.getCard(main, ((BankCardAccount) stored(1)[0]).getId()).getFrontPhotoPath());
        byte[] bytes = Files.readAllBytes(new File(picture).toPath());
        // The file must not start with the JPEG start marker FF D8, which shows the stored bytes
        // are not the plain JPEG.
        assertFalse(bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);

        AccountManageFragment list = accounts(main);
        tapGroup(list, 1);
        row(list, childRow(list, 1, 0)).findViewById(R.id.container).performClick();
        // Waits for the reopened card to show its single picture cell.
        waitUntil(() -> pictures().getChildCount() == 1);
        // Unlocks the form before the delete icon is pressed.
        save();
        pictures().getChildAt(0).findViewById(R.id.item_del_icon).performClick();
        // The vault file is removed at once by the delete, before the edit is saved.
        assertFalse(new File(picture).exists());
        // One cell remains after the delete.
        assertEquals(1, pictures().getChildCount());
        save();
        dialog(R.string.edit_success_tip).findViewById(R.id.button1).performClick();

        // The update keeps a stored path; opened again, the record finds the file gone and shows no picture.
        form().findViewById(R.id.navigation_bar_button_back).performClick();
        settle();
        list = accounts(main);
        tapGroup(list, 1);
        row(list, childRow(list, 1, 0)).findViewById(R.id.container).performClick();
        waitUntil(() -> "Visa".equals(((TextView) form().findViewById(R.id.input_creditcard_name)).getText().toString()));
        assertEquals(0, pictures().getChildCount());
    }

    /** A card's front and back from the camera: the add cell follows each, and opened again both are laid out inside the list. */
    @Test
    public void aCardsFrontAndBackFromTheCameraBothShowWhenItIsOpenedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add(main, 1);
        // Side 1 is the front and side 2 the back. Before each shot the list holds `side` cells
        // with the add cell last: 1 cell before the front, 2 before the back.
        for (int side = 1; side <= 2; side++) {
            assertEquals(side, pictures().getChildCount());
            pictures().getChildAt(side - 1).performClick();
            answerCamera(shadowOf(main).getNextStartedActivityForResult(), side, 300, 300);
        }
        fill(form(), R.id.input_creditcard_name, "Visa");
        save();
        dialog(R.string.sava_success_tip).findViewById(R.id.button2).performClick();
        settle();

        AccountManageFragment list = accounts(main);
        tapGroup(list, 1);
        row(list, childRow(list, 1, 0)).findViewById(R.id.container).performClick();
        // Waits until the first cell's image has a drawable, so the pictures have been loaded
        // before sizes are read.
        waitUntil(() -> pictures().getChildCount() > 0
                && ((ImageView) pictures().getChildAt(0).findViewById(R.id.item_add_pic)).getDrawable() != null);
        RecyclerView pictures = pictures();
        assertEquals(2, pictures.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Each of the two cells must have a height and end within the list's measured height,
            // so neither is pushed below the list.
            assertTrue(pictures.getChildAt(i).getHeight() > 0 && pictures.getChildAt(i).getBottom() <= pictures.getMeasuredHeight());
        }
    }

    /**
     * A record restored from a backup made under another storage root names its picture there: opened, the
     * picture is found under this root and shows, and an edit stores it under this root.
     */
    @Test
    public void aPictureStoredUnderAnotherRootShowsAndAnEditKeepsItUnderThisOne() throws Exception {
        // Type 11 is saved first without a picture, so that a record exists whose path can be
        // rewritten.
        add(main, 11);
        fill(form(), R.id.input_social_security_name, "SSN");
        save();
        dialog(R.string.sava_success_tip).findViewById(R.id.button2).performClick();
        settle();
        File shot = new File(main.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String picture = ((FileSecureImage) VaultUtils.requireVault().getImageByName(shot.getPath())).getFile().getPath();
        // The id is taken from the first stored account, the only one this test has added.
        long id = AccountDao3.getAllAccounts(main)[0].getId();
        // The front photo path keeps its tail from "/.secured" on, but under a different root
        // prefix; the back path is null.
        AccountDao3.updatePhotoPaths(main, String.valueOf(id), "/storage/elsewhere" + picture.substring(picture.indexOf("/.secured")), null);

        AccountManageFragment list = accounts(main);
        tapGroup(list, 11);
        row(list, childRow(list, 11, 0)).findViewById(R.id.container).performClick();
        // Opening the record must resolve the path under this root, so the one picture cell gets a
        // drawable.
        waitUntil(() -> pictures().getChildCount() == 1
                && ((ImageView) pictures().getChildAt(0).findViewById(R.id.item_add_pic)).getDrawable() != null);
        save();
        fill(form(), R.id.input_social_security_name, "SSN renamed");
        save();
        dialog(R.string.edit_success_tip).findViewById(R.id.button1).performClick();
        // After the edit the stored path is the vault's own path under this root.
        assertEquals(picture, AccountDao3.getAccount(main, id).getPositivePhotoPath());
    }

    @Test
    public void aStockAccountIsAddedOpenedAndEdited() throws Exception {
        // The spinner value 2 is a position, checked through getSelectedItemPosition.
        addOpenAndEdit(3, R.id.input_securities_company_name, "Broker", R.id.spinner_stock_fund_type, 2,
                R.id.input_stock_fund_account, "F-100", R.id.input_trade_password, "trade", R.id.input_login_password, "login",
                R.id.input_stock_backup, "notes");
    }

    /** A stock account's save with a picture, interrupted by a pause, is dropped; resumed, saving it again stores it. */
    @Test
    public void aStockAccountSaveWithAPictureInterruptedByAPauseCanBeSavedAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add(main, 3);
        pictures().getChildAt(0).performClick();
        answerCamera(shadowOf(main).getNextStartedActivityForResult(), 1, 120, 80);
        fill(form(), R.id.input_securities_company_name, "Broker");
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is collected in this list instead of running, so the test decides when
        // the save's background work runs relative to the pause.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        save();
        // The pause arrives while the save's work is still queued. Running the queue afterwards
        // completes that work with the activity paused.
        controller.pause();
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
        settle();
        controller.resume();
        // That save is dropped: after resume nothing has been stored.
        assertEquals(0, stored(3).length);

        save();
        // The executor override is still in place, so the second save's queued work is run by hand
        // as well.
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
        // The success dialog and one stored record show that the retry was stored.
        dialog(R.string.sava_success_tip);
        assertEquals(1, stored(3).length);
    }

    @Test
    public void aDigitalCurrencyAccountShowsItsTipForAnEmptyNameAndIsAddedOpenedAndEdited() throws Exception {
        add(main, 4);
        // Typing and then clearing the name raises the empty-name tip from the text change alone,
        // without a save.
        fill(form(), R.id.input_digital_currency_name, "x");
        fill(form(), R.id.input_digital_currency_name, "");
        assertEquals(main.getString(R.string.member_null_tip), String.valueOf(error(form(), R.id.input_digital_currency_name)));
        // The form is left so that addOpenAndEdit starts from the accounts tab.
        form().findViewById(R.id.navigation_bar_button_back).performClick();
        settle();

        addOpenAndEdit(4, R.id.input_digital_currency_name, "Wallet", R.id.input_storage_location, "hardware",
                R.id.input_currency_login_name, "me", R.id.input_currency_login_password, "login",
                R.id.input_currency_account_address, "addr-1", R.id.input_private_keys, "keys",
                R.id.input_currency_trade_password, "trade", R.id.input_key_derivation, "m/44", R.id.input_currency_backup, "notes");
    }

    @Test
    public void aMembershipIsAddedWithItsPickedDateOpenedAndEdited() throws Exception {
        add(main, 7);
        // A value with letters raises the phone number tip on the organization's telephone input.
        fill(form(), R.id.input_organization_tel, "not a number");
        assertEquals(main.getString(R.string.tel_number_error_tip), String.valueOf(error(form(), R.id.input_organization_tel)));
        form().findViewById(R.id.navigation_bar_button_back).performClick();
        settle();

        // The later "555 0100", space included, is accepted, since its save has to succeed.
        addOpenAndEdit(7, R.id.input_organization_name, "Club", R.id.input_organization_tel, "555 0100",
                R.id.input_membership_name, "Ann", R.id.input_membership_number, "M-1",
                R.id.input_term_of_validity, new int[] {2031, 5, 9}, R.id.input_membership_password, "secret");
    }

    @Test
    public void aWirelessRouterRefusesAnEmptyNameWithItsTipAndIsAddedOpenedAndEdited() throws Exception {
        add(main, 9);
        fill(form(), R.id.input_base_station_name, "x");
        fill(form(), R.id.input_base_station_name, "");
        // This form's empty-name error is a length message on its TextInputLayout, not the shared
        // empty-name tip.
        assertEquals("at least 1 characters", String.valueOf(
                ((TextInputLayout) form().findViewById(R.id.textinputlayout_base_station_name)).getError()));
        // Clicked directly instead of through save(), which would first assert that the button is
        // enabled.
        form().findViewById(R.id.btn_save_info).performClick();
        settle();
        // Either way nothing is stored for the empty name.
        assertEquals(0, stored(9).length);
        form().findViewById(R.id.navigation_bar_button_back).performClick();
        settle();

        addOpenAndEdit(9, R.id.input_base_station_name, "Home", R.id.input_base_station_password, "station",
                R.id.input_server_ip_address, "10.0.0.1", R.id.input_airport_id, "ap-1", R.id.input_network_name, "home-net",
                R.id.spinner_wireless_security, 3, R.id.input_wireless_network_password, "wifi", R.id.input_attached_storage_password, "disk");
    }

    @Test
    public void aSocialSecurityNumberIsAddedOpenedAndEdited() throws Exception {
        addOpenAndEdit(11, R.id.input_social_security_name, "SSN", R.id.input_socila_security_personal_name, "Ann Lee",
                R.id.input_socila_security_number, "123-45-6789");
    }

    @Test
    public void aDriverLicenceIsAddedOpenedAndEdited() throws Exception {
        addOpenAndEdit(12, R.id.input_driver_name, "Licence", R.id.input_driver_backup, "class B");
    }

    @Test
    public void anOutdoorLicenceIsAddedWithItsPickedDateOpenedAndEdited() throws Exception {
        // Here the name input is the full name, and the picked date is the second pair.
        addOpenAndEdit(13, R.id.input_full_name, "Ann Lee", R.id.input_expires_date, new int[] {2030, 12, 31},
                R.id.input_approved_wildlife, "trout", R.id.input_maximum_quota, "5", R.id.input_outdoor_state, "Oregon");
    }

    @Test
    public void aServerAccountIsAddedOpenedAndEdited() throws Exception {
        addOpenAndEdit(14, R.id.input_server_name, "Web", R.id.input_server_url, "https://example.org",
                R.id.input_server_username, "admin", R.id.input_server_password, "secret", R.id.input_server_backup, "notes");
    }

    @Test
    public void aDatabaseAccountIsAddedOpenedAndEdited() throws Exception {
        // The database type is chosen by spinner position 2, and the port is entered as text.
        addOpenAndEdit(15, R.id.input_db_name, "Main", R.id.spinner_db_type, 2, R.id.input_db_server, "db.local",
                R.id.input_db_port, "5432", R.id.input_db_username, "user", R.id.input_db_password, "secret",
                R.id.input_db_sid, "sid", R.id.input_db_alias, "alias", R.id.input_db_connection_options, "ssl=true");
    }
}
