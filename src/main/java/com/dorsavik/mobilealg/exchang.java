/*
 * Exchanges points of the signed-in account for balance in the Firebase Realtime Database, below a
 * root child chosen by the stored "bgem" preference, and shows a banner ad. showAccount keeps the
 * name, balance and points on screen, and sets enoughPoints when the account holds at least 10
 * points. A tap clears that flag, attaches a fresh listener so that showAccount reads the account
 * again, and starts poll, which checks the flag every 1.5 s for up to four tries. Once the flag is
 * set, a transaction on the account's inf node converts the points, and the result is logged under
 * exch.
 */
package com.dorsavik.mobilealg;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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

public class exchang extends AppCompatActivity {
    private TextView txtxch_sold,txt_bnxch,txtxch_points;
    Button btn_xch;
    private DatabaseReference root;
    private String name1,email1,paysera1,pass1,srand,sold1,userEmail;
    /**
     * enoughPoints is a 0/1 flag that showAccount sets and poll reads; waitCounter is poll's
     * countdown. accountPoints, accountSold, gained and pointsUsed are shared by the transaction
     * and its completion callback.
     */
    int enoughPoints,waitCounter,accountPoints,accountSold,pointsUsed,gained,rand;
    SharedPreferences prefs;
    private String rootKey;
    private AdView advex;
    private ChildEventListener accountListener, pointsListener;
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchang);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        txtxch_points=findViewById(R.id.txtxch_points);
        prefs=getSharedPreferences("savefile",MODE_PRIVATE);
        userEmail = getIntent().getStringExtra("email");
        // The root child comes from the "bgem" preference, or the literal "non" when it was never
        // saved.
        rootKey=prefs.getString("bgem","non");

        root= FirebaseDatabase.getInstance().getReference();
        txtxch_sold=findViewById(R.id.txtxch_sold);
        txt_bnxch=findViewById(R.id.txt_bnxch);
        btn_xch=findViewById(R.id.btn_xch);
        root=root.child(rootKey);

        advex=findViewById(R.id.advex);
        AdRequest request=new AdRequest.Builder().build();
        advex.loadAd(request);

        // Keeps the displayed name, balance and points current. Each call to showAccount also
        // refreshes accountPoints and may set enoughPoints.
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
    btn_xch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            check c = new check(getApplicationContext());
            if (c.isconnecting()) {
                // Clearing the flag before the new listener attaches means only a read made for
                // this tap can set it again. waitCounter=4 gives poll four checks.
                enoughPoints=0;
                waitCounter=4;
                btn_xch.setEnabled(false);
                Random r=new Random();
                // srand, from 0 to 9999998, names this exchange's log entry under exch.
                rand=r.nextInt(9999999);
                srand=Integer.toString(rand);
                // The listener from an earlier tap is replaced. On attach it reports the existing
                // children, so showAccount reads the points again right away.
                if (pointsListener != null) root.child("mmise").child(userEmail).child("cou").removeEventListener(pointsListener);
                pointsListener = root.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        showAccount(dataSnapshot);
                    }
                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    }
                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) { }
                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) { }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) { }
                });
                poll();
            }else{
                Toast.makeText(exchang.this, "لا يوجد اتصال بالإنترنت !", Toast.LENGTH_LONG).show();
            }
        }
    });
    }

    // Checks every 1.5 s whether the account has enough points, until the attempts run out
    private void poll() {
        Toast.makeText(this, "الرجاء الانتظار...", Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // waitCounter goes 3, 2, 1, 0 over the four checks, and the check that leaves it
                // at 0 is the last.
                waitCounter--;
                if (enoughPoints==1){
                    // The points and the balance change in one transaction on the account as it stands then
                    root.child("mmise").child(userEmail).child("cou").child("inf").runTransaction(new Transaction.Handler() {
                        @NonNull
                        @Override
                        public Transaction.Result doTransaction(@NonNull MutableData inf) {
                            // The inf node is read as a map of its fields; a missing node counts
                            // as 0 points and aborts.
                            Map<String,Object> account=(Map<String,Object>) inf.getValue();
                            accountPoints=account == null ? 0 : points(account.get("paysera"));
                            // The transaction decides again on the values it sees, because
                            // enoughPoints came from an earlier read.
                            if (accountPoints<10) {
                                return Transaction.abort();
                            }
                            accountSold=Integer.parseInt((String) account.get("sold"));
                    // Every 10 points become 1 unit of balance; the remainder stays as points
                    gained=accountPoints/10;
                    // For example, 57 points give gained 5 and pointsUsed 50, which leaves 7
                    // points and adds 5 to the balance.
                    pointsUsed=gained*10;
                    accountPoints=accountPoints-pointsUsed;
                    accountSold=accountSold+gained;
                    // Both values are written back as strings, the same form showAccount parses.
                    account.put("paysera",(Integer.toString(accountPoints)));
                    account.put("sold",Integer.toString(accountSold));
                            inf.setValue(account);
                            return Transaction.success(inf);
                        }

                        @Override
                        public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot snapshot) {
                            // An abort for fewer than 10 points, or an error, ends here without a
                            // log entry.
                            if (!committed) {
                                new AlertDialog.Builder(exchang.this).setTitle("نقاطك غير كافية !").setNeutralButton("حسنا", null).show();
                                return;
                            }
                    // pointsUsed holds the value from the doTransaction run that committed. It is
                    // logged as a string under exch/userEmail/srand.
                    Map<String,Object> f3=new HashMap<>();
                    f3.put("points",Integer.toString(pointsUsed));
                    root.child("exch").child(userEmail).child(srand).updateChildren(f3);
                    Toast.makeText(exchang.this, "تم الإستبدال بنجاح !", Toast.LENGTH_LONG).show();
                        }
                    });
                    // The button is enabled once the transaction has started; its result arrives
                    // later through onComplete.
                    btn_xch.setEnabled(true);

                }else{
                    // If the flag is still unset after the fourth check, the tap ends with a
                    // dialog and the button is enabled again.
                    if (waitCounter==0){
                        new AlertDialog.Builder(exchang.this).setTitle("نقاطك غير كافية !")
                                .setMessage(" يجب أن يحتوي حسابك على 10 نقاط على الأقل. ")
                                .setNeutralButton("حسنا", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                }).show();
                        btn_xch.setEnabled(true);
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
        // Dropping pending runnables keeps poll from showing dialogs after the activity is gone;
        // both listeners are detached for the same reason.
        handler.removeCallbacksAndMessages(null);
        root.child("mmise").child(userEmail).child("cou").removeEventListener(accountListener);
        if (pointsListener != null) root.child("mmise").child(userEmail).child("cou").removeEventListener(pointsListener);
    }

    // "non" marks an account that is not activated: it has no points to exchange
    private static int points(Object paysera) {
        return "non".equals(paysera) ? 0 : Integer.parseInt((String) paysera);
    }

    /**
     * Reads a child's five values in order (email, name, pass, points, balance). Only a child with
     * a non-empty name updates the screen and the counters.
     */
    private void showAccount(DataSnapshot dataSnapshot) {
        Iterator i=dataSnapshot.getChildren().iterator();
        if (i.hasNext()) {
            email1 = (String) ((DataSnapshot) i.next()).getValue();
            name1 = ((String) ((DataSnapshot) i.next()).getValue());
            pass1 = ((String) ((DataSnapshot) i.next()).getValue());
            paysera1 = ((String) ((DataSnapshot) i.next()).getValue());
            sold1 = ((String) ((DataSnapshot) i.next()).getValue());

            if (!name1.isEmpty()) {
                txt_bnxch.setText(name1);
                txtxch_sold.setText(sold1);
                txtxch_points.setText(paysera1);
                accountPoints=points(paysera1);
                accountSold=Integer.parseInt(sold1);
                    // enoughPoints is only ever set to 1 here; the click handler is what clears
                    // it.
                    if (accountPoints>=10){
                        enoughPoints=1;
                    }
            }
        }
    }
}
