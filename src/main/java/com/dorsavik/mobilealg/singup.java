/*
 * Registers an account. A click validates the four fields, turns the email into a database key,
 * attaches a listener on that key's account node and starts polling. The listener raises
 * emailTaken through readAccount once the node has a child with content, and poll rechecks
 * connectivity and then the flag every 1.5 seconds for up to four rounds. If no account shows up
 * by the last round, a transaction writes the new account only while its node is still empty, then
 * a confirmation entry is written and the user may open Main2Activity.
 */
package com.dorsavik.mobilealg;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class singup extends AppCompatActivity {

    private EditText edtn_em,edtn_name,edtn_pass1,edtn_pass2;
    private Button btnn_sing;

    /**
     * attempts counts the rounds left (4 per valid click); emailTaken and offline are 0/1 flags,
     * the first raised by readAccount and the second by poll when connectivity is lost.
     */
    private int index,emailTaken,attempts,offline;
    private String typedEmail,typedName,typedPass,repeatedPass,emailKey,fsm;

    private DatabaseReference root, lookupRef;
    private ChildEventListener lookupListener;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singup);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        edtn_em = findViewById(R.id.edtn_em);
        edtn_name = findViewById(R.id.edtn_name);
        edtn_pass1 = findViewById(R.id.edtn_pass1);
        edtn_pass2 = findViewById(R.id.edtn_pass2);
        btnn_sing = findViewById(R.id.btnn_sing);

        btnn_sing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                root= FirebaseDatabase.getInstance().getReference();

                // Reset on each click so a previous attempt's key and flag don't carry over.
                emailKey="";
                fsm="";
                index=0;
                emailTaken=0;

                // The top-level child name is built one letter at a time in fsm and gets its later
                // letters only once all fields are filled and the passwords match, so
                // root.child(fsm) sees the full name.
                fsm+="n";
                if (!(edtn_em.getText().toString().isEmpty()||edtn_name.getText().toString().isEmpty()||
                        edtn_pass1.getText().toString().isEmpty()||edtn_pass2.getText().toString().isEmpty())){
                    typedEmail=edtn_em.getText().toString();
                    typedName=edtn_name.getText().toString();
                    typedPass=edtn_pass1.getText().toString();
                    repeatedPass=edtn_pass2.getText().toString();
                    fsm+="o";
                    // equals is case-sensitive, so the two password fields must match exactly.
                    if (typedPass.equals(repeatedPass)){

                        attempts=4;
                        offline=0;
                        for (index=0;index < typedEmail.length();index++){
                            if (!((typedEmail.charAt(index)=='.')||(typedEmail.charAt(index)==' '))){
                                emailKey+=typedEmail.charAt(index);
                            }
                        }
                        fsm+="n";
                        emailKey=emailKey.toLowerCase();
                        root=root.child(fsm);
                        check ch=new check(getApplicationContext());
                        if (ch.isconnecting()){

                            btnn_sing.setEnabled(false);
                            // Detaches the listener from an earlier click so repeated attempts
                            // don't stack listeners.
                            if (lookupListener != null) lookupRef.removeEventListener(lookupListener);
                            lookupRef = root.child("mmise").child(emailKey).child("cou");
                            // Each child added under the account node is handed to readAccount;
                            // the other callbacks do nothing.
                            lookupListener = lookupRef.addChildEventListener(new ChildEventListener() {
                                @Override
                                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                    readAccount(dataSnapshot);
                                }

                                @Override
                                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                                }

                                @Override
                                public void onChildRemoved(DataSnapshot dataSnapshot) {

                                }

                                @Override
                                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                            // The lookup answers asynchronously, so the result is read by polling
                            // the flag rather than by waiting on the listener.
                            poll();
                        } else {
                            Toast.makeText(singup.this,"لا يوجد اتصال بالإنترنت !",Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(singup.this,"كلمتا المرور غير متطابقتين !",Toast.LENGTH_LONG).show();
                    }
                } else{
                    Toast.makeText(singup.this,"الرجاء إكمال معلومات التسجيل !",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Rechecks connectivity before each round; when it is lost, no further round is scheduled,
     * attempts and offline are set so the account write can't run, and the button comes back.
     */
    private void poll(){

        check ch= new check(getApplicationContext());
        if (ch.isconnecting()){

            Toast.makeText(singup.this,"الرجاء الانتظار...",Toast.LENGTH_SHORT).show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rounds count down 3, 2, 1, 0; a round with no match and rounds left calls
                    // again, so the write runs on the fourth round, about 6 seconds after the
                    // click if connectivity holds.
                    attempts--;
                    // A match at any round ends the loop with a dialog whose button only dismisses
                    // it.
                    if (emailTaken==1){


                        new AlertDialog.Builder(singup.this)
                                .setTitle("البريد الإلكتروني مستخدم !")
                                .setMessage("معذرة، يوجد بالفعل حساب مسجل بالإيميل:  " + typedEmail)
                                .setNeutralButton("إعادة المحاولة", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();

                        btnn_sing.setEnabled(true);
                    }
                    else {
                        if (attempts == 0) {

                            if (offline==0) {

                                // The new account starts with paysera and sold set to the string
                                // "0", giving the five keys that recup's readAccount reads back by
                                // position.
                                Map<String, Object> join = new HashMap<String, Object>();
                                join.put("email", typedEmail);
                                join.put("name", typedName);
                                join.put("pass", typedPass);
                                join.put("paysera","0");
                                join.put("sold","0");
                                // Written only where no account stands, whether the lookup has answered or not
                                root.child("mmise").child(emailKey).child("cou").child("inf").runTransaction(new Transaction.Handler() {
                                    // The handler may run more than once, first on the locally
                                    // cached value and again if the server's value differs;
                                    // returning abort on any existing value keeps an existing
                                    // account from being overwritten.
                                    public Transaction.Result doTransaction(MutableData inf) {
                                        if (inf.getValue() != null) {
                                            return Transaction.abort();
                                        }
                                        inf.setValue(join);
                                        return Transaction.success(inf);
                                    }

                                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                                        // Without a commit, a null error means the handler aborted
                                        // because the node was filled, so the taken dialog is
                                        // shown; with an error only the button is re-enabled.
                                        if (!committed) {
                                            if (error == null) {
                                                new AlertDialog.Builder(singup.this).setTitle("البريد الإلكتروني مستخدم !")
                                                        .setMessage("معذرة، يوجد بالفعل حساب مسجل بالإيميل:  " + typedEmail)
                                                        .setNeutralButton("إعادة المحاولة", null).show();
                                            }
                                            btnn_sing.setEnabled(true);
                                            return;
                                        }
                                // Runs only after the commit and records the typed email under
                                // conf/<emailKey>.
                                Map<String, Object> join2 = new HashMap<String, Object>();
                                join2.put("email", typedEmail);
                                root.child("conf").child(emailKey).updateChildren(join2);

                                // Can't be cancelled, so the user must choose, and both choices
                                // finish this activity.
                                new AlertDialog.Builder(singup.this)
                                        .setTitle("تم تسجيل حسابك بنجاح")
                                        .setMessage("هل تريد الإنتقال إلى حسابك؟")
                                        .setCancelable(false)
                                        .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                Intent intent = new Intent(singup.this, Main2Activity.class);
                                                // Passes the stripped, lowercased key rather than
                                                // the typed address, with "shar" set to "n".
                                                intent.putExtra("email", emailKey);
                                                intent.putExtra("shar","n");
                                                startActivity(intent);
                                                finish();
                                            }
                                        }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                finish();
                                            }
                                        }).show();
                                    }
                                });

                            }
                        } else {
                            again();
                        }
                    }
                }
            }, 1500);
        }
        else{

            // attempts=0 and offline=1 mark this attempt as ended, so the account write is never
            // reached for this click.
            attempts=0;
            offline=1;
            btnn_sing.setEnabled(true);
            Toast.makeText(singup.this,"لا يوجد اتصال بالإنترنت !",Toast.LENGTH_LONG).show();
        }
    }

    private void again(){

        poll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending round from showing dialogs or starting a write after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        if (lookupListener != null) lookupRef.removeEventListener(lookupListener);
    }

    /**
     * A delivered child counts only if it has children of its own; a child holding just a plain
     * value leaves emailTaken at 0.
     */
    private void readAccount(DataSnapshot dataSnapshot) {
        Iterator i = dataSnapshot.getChildren().iterator();
        if(i.hasNext()){

            emailTaken=1;
        }
    }
}
