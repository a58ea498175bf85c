/*
 * Lets a user ask for account recovery by email. A button click turns the typed address into a
 * database key, attaches a child listener on that key's account node and starts a polling loop.
 * The listener fills the email, name and password fields through readAccount and raises
 * accountFound, while poll checks that flag every 1.5 seconds for up to four rounds. On a match
 * the loop writes the email and password under a recovery node and closes the screen; after four
 * misses it reports that no account exists and re-enables the button.
 */
package com.dorsavik.mobilealg;

import android.content.DialogInterface;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class recup extends AppCompatActivity {

    private EditText edt_rec;
    private Button btn_rec;

    /**
     * attempts counts the polling rounds left (4 per click); accountFound is 0 or 1 and only
     * readAccount raises it; index is the cursor for building emailKey.
     */
    private int attempts,accountFound,index;
    private String typedEmail,emailKey,nemr,name,pass,paysera,sold,email;

    private DatabaseReference root, lookupRef;
    /**
     * Kept together with lookupRef so the same listener can be detached from the same reference on
     * a later click or in onDestroy.
     */
    private ChildEventListener lookupListener;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recup);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        edt_rec = findViewById(R.id.edt_rec);
        btn_rec = findViewById(R.id.btn_rec);


        btn_rec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                root= FirebaseDatabase.getInstance().getReference();

                // Reset on each click so a previous search's key and flag don't carry over.
                emailKey="";
                nemr="";
                name="";
                index=0;
                accountFound=0;
                attempts=4;

                // The top-level child name is built one letter at a time in nemr and gets its
                // later letters only on the non-empty path, so root.child(nemr) below sees the
                // full name.
                nemr+="n";
                if (!edt_rec.getText().toString().isEmpty()){
                    nemr+="o";
                    typedEmail=edt_rec.getText().toString();
                    for (index=0;index < typedEmail.length();index++){
                        if (!((typedEmail.charAt(index)=='.')||(typedEmail.charAt(index)==' '))) {
                            emailKey += typedEmail.charAt(index);
                        }
                    }
                    nemr+="n";
                    emailKey=emailKey.toLowerCase();
                    root=root.child(nemr);
                    check ch=new check(getApplicationContext());
                    if (ch.isconnecting()){
                        // The button stays disabled while rounds run and comes back only when the
                        // search gives up.
                        btn_rec.setEnabled(false);
                        // Detaches the listener from an earlier click so repeated searches don't
                        // stack listeners that all call readAccount.
                        if (lookupListener != null) lookupRef.removeEventListener(lookupListener);
                        lookupRef = root.child("mmise").child(emailKey).child("cou");
                        // onChildAdded fires for each existing child of the account node and for
                        // later additions; the other callbacks do nothing.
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
                        poll();
                    } else {
                        Toast.makeText(recup.this,"لا يوجد اتصال بالإنترنت !",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(recup.this,"أدخل البريد الإلكتروني لحسابك !",Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Shows a wait message and schedules one round 1500 ms later; a round with no match and rounds
     * left calls again, which calls poll, so attempts goes 3, 2, 1, 0 and the last round runs
     * about 6 seconds after the click.
     */
    private void poll(){
        Toast.makeText(recup.this,"الرجاء الانتظار...",Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attempts--;
                if(accountFound==1){

                    Map<String,Object> join2=new HashMap<String, Object>();
                    join2.put("email",email);
                    join2.put("pass",pass);
                    // Copies the email and password that readAccount read under
                    // recup/<emailKey>/inf, merging with any fields already there.
                    root.child("recup").child(emailKey).child("inf").updateChildren(join2);

                    // Both the button and cancelling close the activity, so success ends the
                    // screen with the button still disabled.
                    new AlertDialog.Builder(recup.this)
                            .setTitle("تم إرسال طلبك")
                            .setMessage("قم بتفقد بريدك الالكتروني في فترة 12 ساعة القادمة.")
                            .setNeutralButton("حسنا", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            }).show();

                }
                else {
                    // Reached on the fourth round without a match; the dialog's button only
                    // dismisses it.
                    if (attempts==0) {
                        new AlertDialog.Builder(recup.this)
                                .setTitle("البريد الإلكتروني خاطئ !")
                                .setMessage("معذرة، لا يوجد حساب مسجل بالإيميل:  " + typedEmail)
                                .setNeutralButton("إعادة المحاولة", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                        btn_rec.setEnabled(true);
                    }
                    else{again();}
                }
            }
        }, 1500);
    }

    private void again(){

        poll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending round from showing dialogs or touching views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (lookupListener != null) lookupRef.removeEventListener(lookupListener);
    }


    /**
     * Reads five values by position, relying on children arriving in key order; for the keys
     * singup writes (email, name, pass, paysera, sold) that order matches these assignments. The
     * snapshot needs at least five children, since next() throws once they run out, and only a
     * non-empty name marks the account found.
     */
    private void readAccount(DataSnapshot dataSnapshot) {
        Iterator i = dataSnapshot.getChildren().iterator();
        if(i.hasNext()){
            email = (String) ((DataSnapshot)i.next()).getValue();
            name = (String) ((DataSnapshot)i.next()).getValue();
            pass = (String) ((DataSnapshot)i.next()).getValue();
            paysera = (String) ((DataSnapshot)i.next()).getValue();
            sold = (String) ((DataSnapshot)i.next()).getValue();
            if (!name.isEmpty()){
                accountFound=1;
            }
        }
    }
}
