/*
 * Opens the account screen with a database key as its "email" extra. The tests check that the
 * balance tracks later writes, that log-out resets the stored login and finishes the screen, and
 * that each button starts its own screen only while online.
 */
package com.dorsavik.mobilealg;

import android.content.Intent;

import org.junit.Test;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The account screen: live balance, log-out, and the way to the other screens
public class AccountTest extends AppTestBase {

    /**
     * The "shar" extra decides whether log-out is offered: with y the tests expect it enabled and
     * the stored login cleared, with n the button disabled.
     */
    private static Main2Activity account(String shar) {
        return open(Main2Activity.class, new Intent().putExtra("email", key("ali@mail.com")).putExtra("shar", shar));
    }

    @Test
    public void balanceFollowsDatabaseAndLogOutForgetsLogin() {
        account("ali@mail.com", "Ali", "secret", "3", "100");
        prefs().edit().putString("shardem", "ali@mail.com").putString("shardpass", "secret").apply();
        Main2Activity screen = account("y");
        assertEquals("100", text(screen, R.id.txt2_sold));
        // A new sold is written after the screen has opened, then the looper idles, so the shown
        // balance must follow a live listener rather than a single read.
        put("non/mmise/ali@mailcom/cou/inf", "sold", "250");
        idle();
        assertEquals("250", text(screen, R.id.txt2_sold));

        click(screen, R.id.btn_out);
        answer(BUTTON_POSITIVE);
        // The default x would show through if the key were gone, so log-out is expected to store
        // non rather than remove the entries.
        assertEquals("non", prefs().getString("shardem", "x"));
        assertEquals("non", prefs().getString("shardpass", "x"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logOutOnlyWhenRemembered() {
        account("ali@mail.com", "Ali", "secret", "3", "100");
        assertFalse(account("n").findViewById(R.id.btn_out).isEnabled());
    }

    @Test
    public void buttonsOpenTheirScreensOnlyOnline() {
        account("ali@mail.com", "Ali", "secret", "3", "100");
        Main2Activity screen = account("n");
        click(screen, R.id.btn_exch);
        // The exchange screen is expected to receive the same database key that the account screen
        // was given.
        assertEquals("ali@mailcom", next(screen, exchang.class).getIntent().getStringExtra("email"));
        click(screen, R.id.btn_bon);
        next(screen, bay.class);
        click(screen, R.id.btn_send);
        next(screen, bsend.class);
        click(screen, R.id.btn_get);
        next(screen, get.class);

        offline();
        click(screen, R.id.btn_get);
        assertEquals(OFFLINE, toast());
        // Offline, the toast is the only effect; no screen may start.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
