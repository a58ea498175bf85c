/*
 * Sends an amount of balance from the signed-in account to another account in the Firebase
 * Realtime Database, below a root child chosen by the stored "grs" preference. The click handler
 * checks the input, turns the typed email into the recipient's node key and attaches a listener on
 * that node. poll then checks, every 1.5 s for up to four tries, the flags that readRecipient
 * sets. After the user confirms, a listener on the sender's own node passes the account to
 * completeTransfer, which debits the sender, credits the recipient and logs the transfer. All
 * steps share state through the fields, and onDestroy cancels pending checks and detaches the
 * listeners.
 */
package com.dorsavik.mobilealg;

import android.content.Context;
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
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class bsend extends AppCompatActivity {
    /**
     * The recipient email field and the amount field; both must be non-empty before a send starts.
     */
    private EditText edt_besend,edt_bssend;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bsend);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //definitions
        userEmail=getIntent().getStringExtra("email");
        // userEmail is used unchanged as the sender's node key under mmise, so it is in the same
        // form as the key the click handler builds for the recipient.
        root= FirebaseDatabase.getInstance().getReference();
        prefs=getSharedPreferences("savefile", Context.MODE_PRIVATE);
        txt_bnsend=findViewById(R.id.txt_bnsend);
        // The root child comes from the "grs" preference, or the literal "non" when it was never
        // saved; every later path hangs below it.
        rootKey=prefs.getString("grs","non");
        txtbs_sold=findViewById(R.id.txtbs_sold);
        root=root.child(rootKey);
        edt_besend=findViewById(R.id.edt_besend);
        edt_bssend=findViewById(R.id.edt_bssend);
        btn_bsend=findViewById(R.id.btn_bsend);
        // Keeps the sender's name and balance on screen: showAccount runs for each child of cou
        // when the listener attaches, and again whenever one changes.
        accountListener = root.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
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
        btn_bsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the per-send state so that flags left by an earlier send cannot carry
                // over. attempts=4 gives poll four checks, about 6 s in all.
                recipientKey="";
                senderName="";
                confirmacount=0;
                recipientFound=0;
                recipientActive=0;
                attempts=4;
                if (!edt_besend.getText().toString().isEmpty()&&!edt_bssend.getText().toString().isEmpty()) {
                    typedEmail = edt_besend.getText().toString();
                    amountstr=edt_bssend.getText().toString();
                    try {
                        amount=Integer.parseInt(amountstr);
                    } catch (NumberFormatException e) {
                        // more than an int holds, so more than any balance
                        amount=Integer.MAX_VALUE;
                    }
                    // Zero and negative amounts stop here with a toast. Integer.MAX_VALUE from the
                    // overflow case passes on and fails the balance check in completeTransfer.
                    if (amount>0) {
                        // The recipient's key is the email without dots and spaces, in lower case
                        for (int i = 0; i < typedEmail.length(); i++) {
                            if (typedEmail.charAt(i) != '.' && typedEmail.charAt(i) != ' ') {
                                recipientKey = recipientKey + typedEmail.charAt(i);
                            }
                        }
                        recipientKey = recipientKey.toLowerCase();
                        check c = new check(getApplicationContext());
                        // When isconnecting() returns false, nothing is read or written and only a
                        // toast is shown.
                        if (c.isconnecting()) {
                            if (!userEmail.equals(recipientKey)) {
                                // The button stays disabled until poll or a later dialog ends this
                                // send, so a second tap cannot start parallel lookups.
                                btn_bsend.setEnabled(false);
                                // A listener from an earlier send is detached first; otherwise an
                                // old recipient node could still set the shared flags.
                                if (recipientListener != null) recipientRef.removeEventListener(recipientListener);
                                // If no node exists at this key, no child is ever added and
                                // recipientFound stays 0. poll then reports a wrong email after
                                // its last try.
                                recipientRef = root.child("mmise").child(recipientKey).child("cou");
                                recipientListener = recipientRef.addChildEventListener(new ChildEventListener() {
                                    @Override
                                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                        readRecipient(dataSnapshot);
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
                                // poll is started only after the listener is attached. It never
                                // waits on the listener directly and only reads the flags.
                                poll();
                            } else {
                                // Sending to the user's own key is refused with a dialog. The
                                // button is not disabled in this branch.
                                new AlertDialog.Builder(bsend.this).setTitle("هذا الإيميل خاص بحسابك !")
                                        .setNeutralButton("إعادة المحاولة", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        }).show();
                            }
                        } else {
                            Toast.makeText(bsend.this, "لا يوجد اتصال بالإنترنت !", Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Toast.makeText(bsend.this, "حدد المبلغ المراد إرساله !", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(bsend.this, "أدخل البريد الإلكتروني و المبلغ !", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Checks every 1.5 s whether the recipient lookup has answered, until the attempts run out
    private void poll() {
        // The toast is shown on every repeat, so a user who waits sees it up to four times.
        Toast.makeText(this, "الرجاء الانتظار...", Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // attempts counts down from 4, so the checks run with 3, 2, 1 and 0 left, and the
                // check that reaches 0 is the last one.
                attempts--;
                if (recipientFound==1){
                    // readRecipient sets recipientActive only together with recipientFound, so it
                    // is checked only after the recipient exists.
                    if (recipientActive==1){
                        new AlertDialog.Builder(bsend.this).setMessage("هل تريد بالتأكيد إرسال المبلغ ؟")
                                .setPositiveButton("تأكيد", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        check c = new check(getApplicationContext());
                                        if (c.isconnecting()) {
                                            Random r=new Random();
                                            // nextInt(9999999) gives 0 to 9999998. The string form
                                            // is appended to the recipient key to name this
                                            // transfer's log entry under snd.
                                            rand=r.nextInt(9999999);
                                            srand=Integer.toString(rand);
                                            // Replacing the listener on each confirmation keeps
                                            // one balance reader at a time. Attaching it delivers
                                            // the current children of the sender's cou, which
                                            // gives completeTransfer a fresh balance.
                                            if (balanceListener != null) root.child("mmise").child(userEmail).child("cou").removeEventListener(balanceListener);
                                            balanceListener = root.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
                                                @Override
                                                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                                    completeTransfer(dataSnapshot);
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
                                                    // A failed read enables the button again so that the
                                                    // user can retry.
                                                    btn_bsend.setEnabled(true);
                                                }
                                            });
                                        } else {
                                            Toast.makeText(bsend.this, "لا يوجد اتصال بالإنترنت !", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .setNegativeButton("إلغاء الأمر", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancelling ends this send, so the button is enabled
                                        // again.
                                        btn_bsend.setEnabled(true);
                                    }
                                }).show();
                    }else{
                        new AlertDialog.Builder(bsend.this).setTitle("حساب المرسل إليه غير مفعل !")
                                .setMessage("معذرة،الحساب المسجل بالإيميل: "+" "+typedEmail+"  غير مفعل.")
                                .setNeutralButton("حسنا", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                        // An inactive recipient ends the send without writing anything.
                        btn_bsend.setEnabled(true);
                     }
                }else{
                    // attempts reaches 0 only on the fourth check, about 6 s after the tap.
                    if (attempts==0){
                        new AlertDialog.Builder(bsend.this).setTitle("البريد الإلكتروني خاطئ !")
                                .setMessage("معذرة، لا يوجد حساب مسجل بالإيميل: "+" "+typedEmail)
                                .setNeutralButton("اعادة المحاولة", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                        btn_bsend.setEnabled(true);

                    }else{
                        again();
                    }
                }
                    }
        },1500);

    }

    /**
     * Starts poll again. Each call posts a single runnable, so the checks never overlap.
     */
    private void again() {
    poll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending runnable stops poll from showing dialogs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // All three listeners are detached here; otherwise they would keep calling into this
        // activity after it is gone.
        root.child("mmise").child(userEmail).child("cou").removeEventListener(accountListener);
        if (recipientListener != null) recipientRef.removeEventListener(recipientListener);
        if (balanceListener != null) root.child("mmise").child(userEmail).child("cou").removeEventListener(balanceListener);
    }

    private TextView txt_bnsend,txtbs_sold;
    /**
     * recipientRef is kept alongside recipientListener because the listener must be removed from
     * the reference it was added to.
     */
    private DatabaseReference root, recipientRef;
    private ChildEventListener accountListener, recipientListener, balanceListener;
    private final Handler handler = new Handler();
    private String senderName,recipientName,name1,typedEmail,userEmail,rootKey;
    private String recipientKey,amountstr,senderSold,recipientSold,sold1;
    private String senderEmail,senderPass,senderPaysera,email1,pass1,paysera1,recipientEmail,srand;
    private String recipientPass,recipientPaysera;
    /**
     * recipientActive and recipientFound hold 0 or 1; readRecipient writes them and poll reads
     * them. attempts is poll's countdown, and amount is the parsed amountstr.
     */
    private int recipientActive,recipientFound,attempts,amount,confirmacount,rand;
    private Button btn_bsend;
    SharedPreferences prefs;

/**
 * Runs once for each child the balance listener reports. It reads five values in order (email,
 * name, pass, a status value, balance) and expects every child to hold all five.
 */
private void completeTransfer(DataSnapshot dataSnapshot) {
    Iterator i=dataSnapshot.getChildren().iterator();
    if (i.hasNext()) {
        senderEmail = (String) ((DataSnapshot) i.next()).getValue();
        senderName = (String) ((DataSnapshot) i.next()).getValue();
        senderPass = (String) ((DataSnapshot) i.next()).getValue();
        senderPaysera = (String) ((DataSnapshot) i.next()).getValue();
        senderSold = (String) ((DataSnapshot) i.next()).getValue();

        // This check uses the snapshot just read and stops an obvious shortfall before anything is
        // written. The debit transaction is what actually applies the amount.
        int balance = Integer.parseInt(senderSold);
        if (balance >= amount) {

            // Each balance changes in a transaction on its value as it stands then, and nothing else is written
            root.child("mmise").child(userEmail).child("cou").child("inf").child("sold").runTransaction(new debit(amount) {
                @Override
                public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot snapshot) {
                    // If the debit did not commit, nothing else is written: the recipient is not
                    // credited and no log entry is made.
                    if (!committed) {
                        new AlertDialog.Builder(bsend.this).setTitle("رصيدك غير كاف !").setNeutralButton("إعادة المحاولة", null).show();
                        return;
                    }
            // The credit starts only after the sender's debit has committed.
            root.child("mmise").child(recipientKey).child("cou").child("inf").child("sold").runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData sold) {
                    // If the value seen is null, the transaction aborts, so no balance node is
                    // created for the recipient.
                    if (sold.getValue() == null) {
                        return Transaction.abort();
                    }
                    // Balances are stored as decimal strings, so the value is parsed, raised by
                    // amount and stored back as a string. For example, "40" with amount 15 becomes
                    // "55".
                    sold.setValue(Integer.toString(Integer.parseInt((String) sold.getValue()) + amount));
                    return Transaction.success(sold);
                }

                @Override
                public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot snapshot) {
                }
            });
            // The log entry under snd/userEmail is keyed by the recipient key plus srand and holds
            // the amount as a string. It is written without waiting for the credit to finish.
            Map<String, Object> d = new HashMap<>();
            d.put("sol", Integer.toString(amount));
            root.child("snd").child(userEmail).child(recipientKey+srand).updateChildren(d);
            Toast.makeText(bsend.this, " تم إرسال المبلغ ", Toast.LENGTH_LONG).show();
                }
            });

        } else {
            new AlertDialog.Builder(bsend.this).setTitle("رصيدك غير كاف !")
                    .setNeutralButton("إعادة المحاولة", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        }
        // The button is enabled again as soon as the debit is started or refused; the transaction
        // callbacks arrive later.
        btn_bsend.setEnabled(true);
    }
    }

/**
 * Shows the sender's name and balance from a child's five values, read in order. A child with an
 * empty name leaves the screen unchanged.
 */
private void showAccount(DataSnapshot dataSnapshot) {
    Iterator i=dataSnapshot.getChildren().iterator();
    DataSnapshot d=(DataSnapshot) i.next();
    email1=(String) d.getValue();
    name1=((String) ((DataSnapshot) i.next()).getValue());
    pass1=((String) ((DataSnapshot) i.next()).getValue());
    paysera1=((String) ((DataSnapshot) i.next()).getValue());
    sold1=((String) ((DataSnapshot) i.next()).getValue());
    if (!name1.isEmpty()) {
        txt_bnsend.setText(name1);
        txtbs_sold.setText(sold1);
    }
}

    /**
     * Stores the recipient's five values from a child of their cou and sets the flags that poll
     * waits for. A child with no children is skipped.
     */
    private void readRecipient(DataSnapshot dataSnapshot) {
        Iterator i=dataSnapshot.getChildren().iterator();
        if (i.hasNext()) {
           recipientEmail = (String) ((DataSnapshot) i.next()).getValue();
            recipientName = (String) ((DataSnapshot) i.next()).getValue();
            recipientPass = (String) ((DataSnapshot) i.next()).getValue();
            recipientPaysera = (String) ((DataSnapshot) i.next()).getValue();
            recipientSold = (String) ((DataSnapshot) i.next()).getValue();
            recipientFound = 1;
            // "non" marks an account that is not activated
            if (!recipientPaysera.equals("non")) {
               recipientActive = 1;
            }
        }
    }
}
