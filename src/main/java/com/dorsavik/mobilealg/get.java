/*
 * Lets the signed-in user ask for a withdrawal from the account balance stored in the Firebase
 * Realtime Database, under the node named by the saved "til" preference. A listener on the
 * account's "cou" node keeps the shown name and balance current through showAccount. When the
 * button is pressed, the form is checked, the amount is rounded down to whole thousands and the
 * user confirms it. A second listener then feeds checkBalance, which sets balanceOk, while poll
 * checks that flag every 1.5 s up to four times. When the flag is set, a transaction debits
 * "cou/inf/sold", and once it commits a request record with the form data is written under "getm".
 */
package com.dorsavik.mobilealg;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class get extends AppCompatActivity {

    SharedPreferences prefs ;
    ///  the email and the withdrawal form data    ///////
    String email , ident , wilaya , ccpNumber , key ,srand ,rootKey ,amountText ;
    /**
     * rand and srand build the random suffix of the request key, and waitCount counts the poll
     * checks left, reset to 4 on each click; amount is the rounded sum that is debited, and
     * parsedAmount is the typed one.
     */
    private int rand , waitCount, amount , parsedAmount;
    ////// account data read from the database ///////
    private String email1, pass1, name1, sold1,  paysera1;
    /**
     * Filled by checkBalance from the second listener's snapshots; only withdrawSold is compared,
     * against amount.
     */
    private String withdrawEmail, withdrawPass, withdrawName, withdrawSold, withdrawPaysera;
    /**
     * Set to 1 by checkBalance when a snapshot's balance covers amount, and reset to 0 on each
     * click; poll reads it as the go-ahead for the debit.
     */
    private int balanceOk;
    ////// and the last for DatabasReference///////
    private DatabaseReference root;
    /**
     * Kept so onDestroy can detach both listeners; balanceListener stays null until the first
     * confirmed withdrawal.
     */
    private ChildEventListener accountListener, balanceListener;
    /**
     * Schedules the delayed poll checks; onDestroy clears its queue.
     */
    private final Handler handler = new Handler();


    TextView txtbget_sold, txt_bnget;
    EditText edt_bsget,edt_wilget,edt_ccp,edt_key,edt_nameget;
    Button btn_bget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get);
        /// to block the elements conflict in the mobile screen
        /// Allow to cancel auto rotation screen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        prefs = getSharedPreferences("savefile",MODE_PRIVATE);
        // Every database path below hangs under this key, and with no saved value the default
        // "non" is used as the key.
        rootKey = prefs.getString("til", "non");
        ////////////////////////////////////////
        ////Initialization//////////////////
        //////////////
        root = FirebaseDatabase.getInstance().getReference();

        email = getIntent().getStringExtra("email");

        txtbget_sold = findViewById(R.id.txtbget_sold);
        txt_bnget = findViewById(R.id.txt_bnget);
        edt_bsget = findViewById(R.id.edt_bsget);

        edt_ccp = findViewById(R.id.edt_ccp);
        edt_key = findViewById(R.id.edt_key);

        // Must run before the listeners are attached, since they build their paths from this root.
        root = root.child(rootKey);


        edt_wilget = findViewById(R.id.edt_wilget);
        edt_nameget = findViewById(R.id.edt_nameget);
        btn_bget = findViewById(R.id.btn_bget);
        //////////////////////////////////////////
        //////////////////////////////////////////
        //////////////////////////////////////////

        accountListener = root.child("mmise").child(email).child("cou").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Firebase calls onChildAdded once for each existing child when the listener
                // attaches, so the name and balance show as soon as the screen opens, and
                // onChildChanged refreshes them on each later change.
                showAccount(dataSnapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                showAccount(dataSnapshot);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        //// button get money2 ///// ///// زر رفع الأموال
        btn_bget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Each attempt starts fresh: the flag is cleared so an earlier success can't
                    // carry over, and four checks are allowed.
                    balanceOk = 0;
                    waitCount = 4;
                    amountText = edt_bsget.getText().toString();
                    ident = edt_nameget.getText().toString();

                    wilaya = edt_wilget.getText().toString();
                    ccpNumber = edt_ccp.getText().toString();
                    key = edt_key.getText().toString();
                    // Every field must be non-empty before any parsing; otherwise only the toast
                    // is shown.
                    if (!ident.isEmpty() && !wilaya.isEmpty() && !ccpNumber.isEmpty() && !key.isEmpty() && !amountText.isEmpty()) {

                        try {
                            parsedAmount = Integer.parseInt(amountText);
                        } catch (NumberFormatException e) {
                            // more than an int holds, so more than any balance
                            parsedAmount = Integer.MAX_VALUE;
                        }

                        // The minimum is 2000, so 1999 and below get the minimum-amount alert.
                        if (parsedAmount > 1999) {

                            // round down to a multiple of 1000
                            amount = parsedAmount / 1000;
                            // With the integer division above, 2750 becomes 2 and then 2000, so
                            // 2000 is what is shown and debited; the Integer.MAX_VALUE fallback
                            // becomes 2147483000.
                            amount = amount * 1000;
                            // Connectivity is checked here, before the dialog, and again when the
                            // user confirms, since time passes in between.
                            if(new check(getApplicationContext()).isconnecting()) {
                            // The CCP number must be exactly 10 characters and the key exactly 2;
                            // only the lengths are checked.
                            if (ccpNumber.length() == 10 && key.length() == 2) {
                                AlertDialog.Builder confirm = new AlertDialog.Builder(get.this);
                                // The dialog shows the rounded amount, not the typed one.
                                confirm.setMessage("لمبلغ الذي سيتم سحبه : " + Integer.toString(amount) + " دج")
                                        .setPositiveButton("تأكيد", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(new check(getApplicationContext()).isconnecting()){

                                                Random random = new Random();
                                                // nextInt(9999999) gives 0 to 9999998; appended to
                                                // the email, it forms the key of the request record
                                                // under "getm".
                                                rand = random.nextInt(9999999);
                                                srand = Integer.toString(rand);

                                                // to disable the button for the first click and stop spamming
                                                btn_bget.setEnabled(false);

                                                // Detaching the listener from an earlier attempt
                                                // keeps repeated withdrawals from stacking up
                                                // listeners that would each call checkBalance.
                                                if (balanceListener != null) root.child("mmise").child(email).child("cou").removeEventListener(balanceListener);
                                                // On attaching, onChildAdded fires for each existing
                                                // child of "cou", so checkBalance runs on the
                                                // current data at once; only additions are handled.
                                                balanceListener = root.child("mmise").child(email).child("cou").addChildEventListener(new ChildEventListener() {
                                                    @Override
                                                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                                        checkBalance(dataSnapshot);
                                                    }

                                                    @Override
                                                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                                                    }

                                                    @Override
                                                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                                                    }

                                                    @Override
                                                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                    }
                                                });
                                                // Schedules the first check 1.5 s from now, and the
                                                // listener may set balanceOk in the meantime.
                                                poll();
                                                }else {Toast.makeText(get.this, "لا يوجد اتصال بالإنترنت !" , Toast.LENGTH_LONG).show();}
                                            }
                                        }).setNegativeButton("إلغاء الأمر", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                        .show();

                            } else {
                                AlertDialog.Builder alert = new AlertDialog.Builder(get.this);
                                alert.setMessage("رقم ال CCP يتكون من 10 أرقام و المفتاح من رقمين !")
                                        .setNeutralButton("إعادة المحاولة", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                            }}else {Toast.makeText(get.this, "لا يوجد اتصال بالإنترنت !" , Toast.LENGTH_LONG).show();}
                        } else {AlertDialog.Builder alert = new AlertDialog.Builder(get.this);
                            alert.setTitle("الحد الأدنى للسحب هو 2000 دج !")
                                    .setNeutralButton("حسنا", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                            }
                    } else {
                        Toast.makeText(get.this, "أكمل المعلومات !", Toast.LENGTH_LONG).show();
                    }
                }

        });
    }

    ////// polls every 1.5 s until the balance is confirmed or the attempts run out
    private void poll() {


        // The wait toast shows on every round, since again calls poll anew.
        Toast.makeText(this, "الرجاء الانتظار...", Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The count drops before the checks, so starting from 4 the fourth run
                        // reaches 0. That gives checks at 1.5, 3, 4.5 and 6 s after confirming,
                        // and a set flag still wins on the last run.
                        waitCount--;
                    if (balanceOk == 1){

                        // to subtract the selected amount from the generator, in a transaction on the balance as it stands then
                        root.child("mmise").child(email).child("cou").child("inf").child("sold").runTransaction(new debit(amount) {
                            @Override
                            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot snapshot) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(get.this);
                                // An uncommitted transaction ends here with the
                                // insufficient-balance alert, and no request record is written.
                                if (!committed) {
                                    alert.setTitle("رصيدك غير كاف !").setNeutralButton("حسنا", null).show();
                                    return;
                                }
                        // Built only after the debit has committed; the amount is stored as text,
                        // like the balance.
                        Map<String, Object> getMoney2 = new HashMap<>();
                        getMoney2.put("name", ident);
                        getMoney2.put("wil", wilaya);
                        getMoney2.put("ccp", ccpNumber);
                        getMoney2.put("key", key);
                        getMoney2.put("sold", Integer.toString(amount));
                        // updateChildren writes just these five keys under the email plus the
                        // random suffix.
                        root.child("getm").child(email + srand).updateChildren(getMoney2);

                        alert.setTitle("تم سحب المبلغ بنجاح !").setMessage("قد يستغرق المبلغ يومين حتى يتوفر في حساب ال CCP")
                                .setNeutralButton("حسنا", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                            }
                        });

                        // Runs right after the transaction is started; onComplete reports its
                        // outcome later.
                        btn_bget.setEnabled(true);


                    }else if (waitCount == 0){

                            // Reached on the fourth run without the flag, meaning no snapshot
                            // showed a balance covering the amount; the same alert is shown and
                            // the button is freed.
                            AlertDialog.Builder alert = new AlertDialog.Builder(get.this);
                            alert.setTitle("رصيدك غير كاف !")
                                    .setNeutralButton("حسنا", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                        btn_bget.setEnabled(true);


                    } else {again();}
                            }

                        }, 1500);
    }

    /**
     * Starts another round, with a fresh toast and a 1.5 s delay.
     */
    private void again() {
        poll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending poll run, so no dialog or database write starts after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // Both listeners stay attached to the database until they are removed here.
        root.child("mmise").child(email).child("cou").removeEventListener(accountListener);
        if (balanceListener != null) root.child("mmise").child(email).child("cou").removeEventListener(balanceListener);
    }

    /////////////////////////////////////////////////////////////////////////
    //The 2 metods are here to read the account info from the database
                                    /////////////////////// first one
    private void showAccount(DataSnapshot ds) {
        /// this to get the information
        Iterator iterator = ds.getChildren().iterator();
        // The first five children are read by position as email, name, password, paysera and
        // balance, so the node's children must come in that order; each value is cast to String.
        email1 = (String) ((DataSnapshot) iterator.next()).getValue();
        name1 = (String) ((DataSnapshot) iterator.next()).getValue();
        pass1 = (String) ((DataSnapshot) iterator.next()).getValue();
        paysera1 = (String) ((DataSnapshot) iterator.next()).getValue();
        sold1 = (String) ((DataSnapshot) iterator.next()).getValue();

        // The views are updated only when the name is non-empty.
        if (!name1.isEmpty()) {txt_bnget.setText(name1);txtbget_sold.setText(sold1);}
    }
                                    /////////////////////// second one
private void checkBalance(DataSnapshot ds) {
    /// this to get the information
    Iterator iterator = ds.getChildren().iterator();
    // An empty snapshot is skipped; otherwise five values are read in the same order as in
    // showAccount.
    if (iterator.hasNext()){
       withdrawEmail = (String) ((DataSnapshot) iterator.next()).getValue();

        withdrawName = (String) ((DataSnapshot) iterator.next()).getValue();
        withdrawPass = (String) ((DataSnapshot) iterator.next()).getValue();
        withdrawPaysera = (String) ((DataSnapshot) iterator.next()).getValue();
        withdrawSold = (String) ((DataSnapshot) iterator.next()).getValue();

        // The balance is parsed from text, and the flag is only ever set here, never cleared. A
        // stored "5000" against an amount of 3000 sets it, while against 6000 it is left
        // unchanged.
        if (Integer.parseInt(withdrawSold) >= amount) {
            balanceOk = 1;
        }

    }

    }
    }
