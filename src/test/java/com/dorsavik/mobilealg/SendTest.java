/*
 * Drives the send screen from one sender account. The recipient e-mail and the amount are checked
 * on the device, the recipient is looked up, and a confirmation is shown; on yes the amount moves
 * between the two sold values and is logged under non/snd/<sender key>. The tests cover each
 * check, unknown and not-activated recipients, amounts above the balance including one past int
 * range, and a recipient record that changes between lookup and confirmation.
 */
package com.dorsavik.mobilealg;

import org.junit.Test;

import java.util.Map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Send balance to another account, and its error paths
public class SendTest extends AppTestBase {

    private static void send(String to, String amount) {
        bsend screen = open(bsend.class, "ali@mail.com");
        type(screen, R.id.edt_besend, to);
        type(screen, R.id.edt_bssend, amount);
        click(screen, R.id.btn_bsend);
    }

    @Test
    public void amountMovesToRecipient() {
        account("ali@mail.com", "Ali", "secret", "0", "500");
        account("sara@mail.com", "Sara", "pw", "0", "10");
        // The capitalised recipient still matches through key. Example: the sender goes 500 - 200
        // = 300 and the recipient 10 + 200 = 210.
        send("Sara@mail.com", "200");
        polls(1);
        assertEquals("هل تريد بالتأكيد إرسال المبلغ ؟", message());
        answer(BUTTON_POSITIVE);
        assertEquals(" تم إرسال المبلغ ", toast());
        assertEquals("300", inf("ali@mail.com").get("sold"));
        assertEquals("210", inf("sara@mail.com").get("sold"));
        assertEquals("200", ((Map<?, ?>) children("non/snd/ali@mailcom").get(0)).get("sol"));
    }

    @Test
    public void checksBeforeTheLookup() {
        account("ali@mail.com", "Ali", "secret", "0", "500");
        send("", "");
        assertEquals("أدخل البريد الإلكتروني و المبلغ !", toast());
        // Zero is refused as an amount, and the sender's own e-mail in another case is recognised
        // as the same account.
        send("sara@mail.com", "0");
        assertEquals("حدد المبلغ المراد إرساله !", toast());
        send("Ali@mail.com", "10");
        assertEquals("هذا الإيميل خاص بحسابك !", title());
        offline();
        send("sara@mail.com", "10");
        assertEquals(OFFLINE, toast());
    }

    @Test
    public void unknownAndNotActivatedRecipients() {
        account("ali@mail.com", "Ali", "secret", "0", "500");
        // A paysera value of non marks the recipient as not activated in this test's expectations.
        account("sara@mail.com", "Sara", "pw", "non", "10");
        send("nobody@mail.com", "10");
        polls(4);
        assertEquals("البريد الإلكتروني خاطئ !", title());
        send("sara@mail.com", "10");
        polls(1);
        assertEquals("حساب المرسل إليه غير مفعل !", title());
        assertEquals("500", inf("ali@mail.com").get("sold"));
        assertTrue(children("non/snd").isEmpty());
    }

    @Test
    public void moreThanTheBalance() {
        account("ali@mail.com", "Ali", "secret", "0", "50");
        account("sara@mail.com", "Sara", "pw", "0", "10");
        send("sara@mail.com", "51");
        polls(1);
        answer(BUTTON_POSITIVE);
        assertEquals("رصيدك غير كاف !", title());
        // 99999999999 is past int range; it must give the same low-balance title, and neither
        // balance may change.
        send("sara@mail.com", "99999999999");
        polls(1);
        answer(BUTTON_POSITIVE);
        assertEquals("رصيدك غير كاف !", title());
        assertEquals("50", inf("ali@mail.com").get("sold"));
        assertEquals("10", inf("sara@mail.com").get("sold"));
    }

    @Test
    public void changesBetweenLookupAndConfirmationAreKept() {
        account("ali@mail.com", "Ali", "secret", "0", "500");
        account("sara@mail.com", "Sara", "pw", "0", "10");
        send("sara@mail.com", "200");
        polls(1);
        // The recipient's sold and pass change while the dialog waits. The transfer must add to
        // the new 110, giving 310, and keep the new pass rather than write back the looked-up
        // values.
        put("non/mmise/sara@mailcom/cou/inf", "pass", "new", "sold", "110");
        answer(BUTTON_POSITIVE);
        assertEquals("310", inf("sara@mail.com").get("sold"));
        assertEquals("new", inf("sara@mail.com").get("pass"));
    }
}
