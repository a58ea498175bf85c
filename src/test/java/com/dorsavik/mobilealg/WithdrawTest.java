/*
 * Fills the withdrawal form with a fixed name and wil value, plus a CCP number, key and amount,
 * then taps send. The tests expect the amount rounded down to whole thousands with a 2000 minimum,
 * a 10-digit CCP and a 2-digit key. On confirmation the rounded amount is taken from sold and a
 * form entry is written under non/getm. A short balance, no network, a balance lowered after
 * confirming and leaving during the lookup all write no form.
 */
package com.dorsavik.mobilealg;

import org.junit.Test;

import java.util.Map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Withdraw to a CCP account, and its error paths
public class WithdrawTest extends AppTestBase {

    private static get withdraw(String ccp, String key, String amount) {
        get screen = open(get.class, "ali@mail.com");
        type(screen, R.id.edt_nameget, "Ali B");
        type(screen, R.id.edt_wilget, "Oran");
        type(screen, R.id.edt_ccp, ccp);
        type(screen, R.id.edt_key, key);
        type(screen, R.id.edt_bsget, amount);
        click(screen, R.id.btn_bget);
        return screen;
    }

    @Test
    public void withdrawsWholeThousands() {
        account("ali@mail.com", "Ali", "secret", "0", "3000");
        // Example: 2500 rounds down to 2000, and 3000 - 2000 leaves 1000; the form stores the
        // rounded 2000.
        withdraw("0012345678", "42", "2500");
        assertEquals("لمبلغ الذي سيتم سحبه : 2000 دج", message());
        answer(BUTTON_POSITIVE);
        polls(1);
        assertEquals("تم سحب المبلغ بنجاح !", title());
        assertEquals("1000", inf("ali@mail.com").get("sold"));
        Map<?, ?> form = (Map<?, ?>) children("non/getm").get(0);
        assertEquals("Ali B", form.get("name"));
        assertEquals("Oran", form.get("wil"));
        assertEquals("0012345678", form.get("ccp"));
        assertEquals("42", form.get("key"));
        assertEquals("2000", form.get("sold"));
    }

    @Test
    public void incompleteTooSmallAndBadCcp() {
        account("ali@mail.com", "Ali", "secret", "0", "3000");
        withdraw("0012345678", "", "2500");
        assertEquals("أكمل المعلومات !", toast());
        // 1999 is just under the minimum; the next case uses nine CCP digits to reach the format
        // check.
        withdraw("0012345678", "42", "1999");
        assertEquals("الحد الأدنى للسحب هو 2000 دج !", title());
        withdraw("001234567", "42", "2000");
        assertEquals("رقم ال CCP يتكون من 10 أرقام و المفتاح من رقمين !", message());
        offline();
        withdraw("0012345678", "42", "2000");
        assertEquals(OFFLINE, toast());
        assertTrue(children("non/getm").isEmpty());
    }

    @Test
    public void moreThanTheBalance() {
        account("ali@mail.com", "Ali", "secret", "0", "1999");
        withdraw("0012345678", "42", "2000");
        answer(BUTTON_POSITIVE);
        polls(4);
        assertEquals("رصيدك غير كاف !", title());
        // 99999999999 is past int range and must still read as a short balance.
        withdraw("0012345678", "42", "99999999999");
        answer(BUTTON_POSITIVE);
        polls(4);
        assertEquals("رصيدك غير كاف !", title());
        assertEquals("1999", inf("ali@mail.com").get("sold"));
        assertTrue(children("non/getm").isEmpty());
    }

    @Test
    public void leavingDuringTheWaitShowsNothing() {
        account("ali@mail.com", "Ali", "secret", "0", "0");
        // A zero balance would end in the low-balance dialog, so any dialog shown after leaving
        // would change the count.
        get screen = withdraw("0012345678", "42", "2000");
        answer(BUTTON_POSITIVE);
        leaveDuringTheWait(screen);
    }

    @Test
    public void balanceThatDropsBeforeTheWithdrawal() {
        account("ali@mail.com", "Ali", "secret", "0", "3000");
        withdraw("0012345678", "42", "2000");
        answer(BUTTON_POSITIVE);
        // Lowering sold after the confirmation means the balance has to be checked when the write
        // happens; 1500 is below 2000, so nothing is taken and no form is written.
        put("non/mmise/ali@mailcom/cou/inf", "sold", "1500");
        polls(1);
        assertEquals("رصيدك غير كاف !", title());
        assertEquals("1500", inf("ali@mail.com").get("sold"));
        assertTrue(children("non/getm").isEmpty());
    }
}
