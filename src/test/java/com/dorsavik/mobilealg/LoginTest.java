/*
 * Drives the login screen from an empty intent: the fields are typed, login is tapped, then the
 * remember dialog is answered. The tests check that the launcher resolves to this screen and that
 * it copies the id under ad7/unit into preferences. A successful login must open the account
 * screen with name, balance and points, and refill the fields next time if remembered. Empty
 * fields, no network and a wrong password each stop the login.
 */
package com.dorsavik.mobilealg;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

// Start, log in, and the login screen's error paths
public class LoginTest extends AppTestBase {

    /**
     * The remember question comes before the lookup: the positive button keeps the login, the
     * negative one does not.
     */
    private MainActivity login(String email, String pass, int remember) {
        MainActivity main = open(MainActivity.class, new Intent());
        type(main, R.id.edt_em, email);
        type(main, R.id.edt_pass, pass);
        click(main, R.id.bttn);
        answer(remember);
        return main;
    }

    @Test
    public void launcherOpensLoginAndKeepsAdUnitId() {
        put("ad7/unit", "id", "ca-app-pub-1");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        open(MainActivity.class, launch);
        assertEquals("ca-app-pub-1", prefs().getString("inter1", "non"));
    }

    @Test
    public void loginShowsAccountAndRemembersIt() {
        // A mixed-case e-mail with a dot checks that login finds the record through key, while the
        // remembered field keeps the text as typed.
        account("Ali.B@mail.com", "Ali", "secret", "7", "150");
        MainActivity main = login("Ali.B@mail.com", "secret", BUTTON_POSITIVE);
        polls(1);
        Main2Activity account = next(main, Main2Activity.class);
        assertEquals("Ali", text(account, R.id.txt2_name));
        assertEquals("150", text(account, R.id.txt2_sold));
        assertEquals("7", text(account, R.id.txt2_points));

        // A new login screen is expected to refill both fields from the remembered values.
        MainActivity again = open(MainActivity.class, new Intent());
        assertEquals("Ali.B@mail.com", text(again, R.id.edt_em));
        assertEquals("secret", text(again, R.id.edt_pass));
    }

    @Test
    public void loginWithoutRememberingClearsTheFields() {
        account("ali@mail.com", "Ali", "secret", "0", "0");
        MainActivity main = login("ali@mail.com", "secret", BUTTON_NEGATIVE);
        polls(1);
        next(main, Main2Activity.class);
        assertEquals("", text(main, R.id.edt_em));
        // The default is non, the same value log-out stores, so this passes whether the entry is
        // absent or set to non.
        assertEquals("non", prefs().getString("shardem", "non"));
    }

    @Test
    public void emptyFieldsAndOffline() {
        MainActivity main = open(MainActivity.class, new Intent());
        click(main, R.id.bttn);
        assertEquals("أدخل كلا من البريد الإلكتروني وكلمة المرور !", toast());

        offline();
        type(main, R.id.edt_em, "ali@mail.com");
        type(main, R.id.edt_pass, "secret");
        click(main, R.id.bttn);
        assertEquals(OFFLINE, toast());
        // Offline, the remember dialog must not appear at all.
        assertNull(dialog());
    }

    @Test
    public void wrongPasswordOffersRecovery() {
        account("ali@mail.com", "Ali", "secret", "0", "0");
        MainActivity main = login("ali@mail.com", "wrong", BUTTON_NEGATIVE);
        // Four polls give the failed lookup time to show its error; the positive button there
        // leads to the recovery screen.
        polls(4);
        assertEquals("خطأ في البريد الإلكتروني أو كلمة المرور!", title());
        answer(BUTTON_POSITIVE);
        next(main, recup.class);
    }
}
