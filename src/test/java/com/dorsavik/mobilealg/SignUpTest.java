/*
 * Reaches the sign-up screen from the login screen and fills it with a fixed name. Success is
 * expected to write an inf record with zero points and zero balance, plus an entry under non/conf,
 * and then open the account screen. A missing field, mismatched passwords, an e-mail already in
 * use (compared through key) and no network each leave the database as it was.
 */
package com.dorsavik.mobilealg;

import android.content.Intent;

import org.junit.Test;

import java.util.Map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Sign up from the login screen, and its error paths
public class SignUpTest extends AppTestBase {

    private static void fill(singup screen, String email, String pass1, String pass2) {
        type(screen, R.id.edtn_em, email);
        type(screen, R.id.edtn_name, "Sara");
        type(screen, R.id.edtn_pass1, pass1);
        type(screen, R.id.edtn_pass2, pass2);
        click(screen, R.id.btnn_sing);
    }

    @Test
    public void signUpWritesAccountAndOpensIt() {
        MainActivity main = open(MainActivity.class, new Intent());
        click(main, R.id.btn_req);
        singup screen = next(main, singup.class);
        // Four polls let the in-use lookup finish before the success title is read.
        fill(screen, "Sara.K@mail.com", "pw", "pw");
        polls(4);
        assertEquals("تم تسجيل حسابك بنجاح", title());

        Map<?, ?> inf = inf("Sara.K@mail.com");
        assertEquals("Sara.K@mail.com", inf.get("email"));
        assertEquals("Sara", inf.get("name"));
        assertEquals("pw", inf.get("pass"));
        assertEquals("0", inf.get("paysera"));
        assertEquals("0", inf.get("sold"));
        // non/conf is expected to receive the e-mail as typed, not its key.
        assertEquals("Sara.K@mail.com", ((Map<?, ?>) children("non/conf").get(0)).get("email"));

        answer(BUTTON_POSITIVE);
        Main2Activity account = next(screen, Main2Activity.class);
        assertEquals("Sara", text(account, R.id.txt2_name));
    }

    @Test
    public void emptyFieldAndDifferentPasswords() {
        singup screen = open(singup.class, new Intent());
        click(screen, R.id.btnn_sing);
        assertEquals("الرجاء إكمال معلومات التسجيل !", toast());

        fill(screen, "sara@mail.com", "pw", "other");
        assertEquals("كلمتا المرور غير متطابقتين !", toast());
        polls(4);
        // With mismatched passwords nothing at all may be written under non.
        assertTrue(children("non").isEmpty());
    }

    @Test
    public void emailInUse() {
        account("sara@mail.com", "Sara", "old", "0", "0");
        // This differs only in case from the stored account, so the lookup must find it by key;
        // the later polls show that the old password was not overwritten.
        fill(open(singup.class, new Intent()), "Sara@mail.com", "pw", "pw");
        polls(1);
        assertEquals("البريد الإلكتروني مستخدم !", title());
        polls(4);
        assertEquals("old", inf("sara@mail.com").get("pass"));
    }

    @Test
    public void offlineWritesNothing() {
        offline();
        fill(open(singup.class, new Intent()), "sara@mail.com", "pw", "pw");
        assertEquals(OFFLINE, toast());
        polls(4);
        assertTrue(children("non").isEmpty());
    }
}
