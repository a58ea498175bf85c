/*
 * Checks the recovery screen. An e-mail that matches an account through key writes the stored
 * e-mail and password under non/recup/<key>; empty input, an unknown e-mail and no network each
 * write nothing.
 */
package com.dorsavik.mobilealg;

import android.content.Intent;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Recover an account, and its error paths
public class RecoverTest extends AppTestBase {

    private static void ask(String email) {
        recup screen = open(recup.class, new Intent());
        type(screen, R.id.edt_rec, email);
        click(screen, R.id.btn_rec);
    }

    @Test
    public void knownEmailWritesRecoveryRequest() {
        account("Ali.B@mail.com", "Ali", "secret", "0", "0");
        // Lower-case input still finds the mixed-case account, since both reduce to the same key.
        ask("ali.b@mail.com");
        polls(1);
        assertEquals("تم إرسال طلبك", title());
        Map<?, ?> request = (Map<?, ?>) children("non/recup/alib@mailcom").get(0);
        assertEquals("Ali.B@mail.com", request.get("email"));
        assertEquals("secret", request.get("pass"));
    }

    @Test
    public void emptyUnknownAndOffline() {
        ask("");
        assertEquals("أدخل البريد الإلكتروني لحسابك !", toast());

        ask("nobody@mail.com");
        polls(4);
        assertEquals("البريد الإلكتروني خاطئ !", title());

        account("ali@mail.com", "Ali", "secret", "0", "0");
        // Going offline after seeding gives the toast, and after four polls non/recup is still
        // empty.
        offline();
        ask("ali@mail.com");
        assertEquals(OFFLINE, toast());
        polls(4);
        assertTrue(children("non/recup").isEmpty());
    }
}
