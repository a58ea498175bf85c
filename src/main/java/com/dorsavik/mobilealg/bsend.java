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
    private EditText edt_besend,edt_bssend;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bsend);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //definitions
        userEmail=getIntent().getStringExtra("email");
        rootbs= FirebaseDatabase.getInstance().getReference();
        prefs=getSharedPreferences("savefile", Context.MODE_PRIVATE);
        txt_bnsend=findViewById(R.id.txt_bnsend);
        rootKey=prefs.getString("grs","non");
        txtbs_sold=findViewById(R.id.txtbs_sold);
        rootbs=rootbs.child(rootKey);
        edt_besend=findViewById(R.id.edt_besend);
        edt_bssend=findViewById(R.id.edt_bssend);
        btn_bsend=findViewById(R.id.btn_bsend);
        accountListener = rootbs.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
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
                fembs="";
                namech1="";
                confirmacount=0;
                f=0;
                k=0;
                sec=4;
                if (!edt_besend.getText().toString().isEmpty()&&!edt_bssend.getText().toString().isEmpty()) {
                    vembs = edt_besend.getText().toString();
                    amountstr=edt_bssend.getText().toString();
                    try {
                        amount1=Integer.parseInt(amountstr);
                    } catch (NumberFormatException e) {
                        // more than an int holds, so more than any balance
                        amount1=Integer.MAX_VALUE;
                    }
                    if (amount1>0) {
                        // The recipient's key is the email without dots and spaces, in lower case
                        for (int i = 0; i < vembs.length(); i++) {
                            if (vembs.charAt(i) != '.' && vembs.charAt(i) != ' ') {
                                fembs = fembs + vembs.charAt(i);
                            }
                        }
                        fembs = fembs.toLowerCase();
                        check c = new check(getApplicationContext());
                        if (c.isconnecting()) {
                            if (!userEmail.equals(fembs)) {
                                btn_bsend.setEnabled(false);
                                if (recipientListener != null) recipientRef.removeEventListener(recipientListener);
                                recipientRef = rootbs.child("mmise").child(fembs).child("cou");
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
                                poll();
                            } else {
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
        Toast.makeText(this, "الرجاء الانتظار...", Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sec--;
                if (f==1){
                    if (k==1){
                        new AlertDialog.Builder(bsend.this).setMessage("هل تريد بالتأكيد إرسال المبلغ ؟")
                                .setPositiveButton("تأكيد", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        check c = new check(getApplicationContext());
                                        if (c.isconnecting()) {
                                            Random r=new Random();
                                            rand=r.nextInt(9999999);
                                            srand=Integer.toString(rand);
                                            if (balanceListener != null) rootbs.child("mmise").child(userEmail).child("cou").removeEventListener(balanceListener);
                                            balanceListener = rootbs.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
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
                                        btn_bsend.setEnabled(true);
                                    }
                                }).show();
                    }else{
                        new AlertDialog.Builder(bsend.this).setTitle("حساب المرسل إليه غير مفعل !")
                                .setMessage("معذرة،الحساب المسجل بالإيميل: "+" "+vembs+"  غير مفعل.")
                                .setNeutralButton("حسنا", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                        btn_bsend.setEnabled(true);
                     }
                }else{
                    if (sec==0){
                        new AlertDialog.Builder(bsend.this).setTitle("البريد الإلكتروني خاطئ !")
                                .setMessage("معذرة، لا يوجد حساب مسجل بالإيميل: "+" "+vembs)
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

    private void again() {
    poll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        rootbs.child("mmise").child(userEmail).child("cou").removeEventListener(accountListener);
        if (recipientListener != null) recipientRef.removeEventListener(recipientListener);
        if (balanceListener != null) rootbs.child("mmise").child(userEmail).child("cou").removeEventListener(balanceListener);
    }

    private TextView txt_bnsend,txtbs_sold;
    private DatabaseReference rootbs, recipientRef;
    private ChildEventListener accountListener, recipientListener, balanceListener;
    private final Handler handler = new Handler();
    private String namech1,namech2,namebs1,vembs,userEmail,rootKey;
    private String fembs,amountstr,soldch1,soldch2,soldbs1;
    private String emailch1,passch1,payserach1,emailbs1,passbs1,payserabs1,emailch2,srand;
    private String passch2,payserach2;
    private int k,f,sec,amount1,confirmacount,rand;
    private Button btn_bsend;
    SharedPreferences prefs;

private void completeTransfer(DataSnapshot dataSnapshot) {
    Iterator i=dataSnapshot.getChildren().iterator();
    if (i.hasNext()) {
        emailch1 = (String) ((DataSnapshot) i.next()).getValue();
        namech1 = (String) ((DataSnapshot) i.next()).getValue();
        passch1 = (String) ((DataSnapshot) i.next()).getValue();
        payserach1 = (String) ((DataSnapshot) i.next()).getValue();
        soldch1 = (String) ((DataSnapshot) i.next()).getValue();

        int f = Integer.parseInt(soldch1);
        if (f >= amount1) {

            // Each balance changes in a transaction on its value as it stands then, and nothing else is written
            rootbs.child("mmise").child(userEmail).child("cou").child("inf").child("sold").runTransaction(new debit(amount1) {
                @Override
                public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot snapshot) {
                    if (!committed) {
                        new AlertDialog.Builder(bsend.this).setTitle("رصيدك غير كاف !").setNeutralButton("إعادة المحاولة", null).show();
                        return;
                    }
            rootbs.child("mmise").child(fembs).child("cou").child("inf").child("sold").runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData sold) {
                    if (sold.getValue() == null) {
                        return Transaction.abort();
                    }
                    sold.setValue(Integer.toString(Integer.parseInt((String) sold.getValue()) + amount1));
                    return Transaction.success(sold);
                }

                @Override
                public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot snapshot) {
                }
            });
            Map<String, Object> d = new HashMap<>();
            d.put("sol", Integer.toString(amount1));
            rootbs.child("snd").child(userEmail).child(fembs+srand).updateChildren(d);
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
        btn_bsend.setEnabled(true);
    }
    }

private void showAccount(DataSnapshot dataSnapshot) {
    Iterator i=dataSnapshot.getChildren().iterator();
    DataSnapshot d=(DataSnapshot) i.next();
    emailbs1=(String) d.getValue();
    namebs1=((String) ((DataSnapshot) i.next()).getValue());
    passbs1=((String) ((DataSnapshot) i.next()).getValue());
    payserabs1=((String) ((DataSnapshot) i.next()).getValue());
    soldbs1=((String) ((DataSnapshot) i.next()).getValue());
    if (!namebs1.isEmpty()) {
        txt_bnsend.setText(namebs1);
        txtbs_sold.setText(soldbs1);
    }
}

    private void readRecipient(DataSnapshot dataSnapshot) {
        Iterator i=dataSnapshot.getChildren().iterator();
        if (i.hasNext()) {
           emailch2 = (String) ((DataSnapshot) i.next()).getValue();
            namech2 = (String) ((DataSnapshot) i.next()).getValue();
            passch2 = (String) ((DataSnapshot) i.next()).getValue();
            payserach2 = (String) ((DataSnapshot) i.next()).getValue();
            soldch2 = (String) ((DataSnapshot) i.next()).getValue();
            f = 1;
            // "non" marks an account that is not activated
            if (!payserach2.equals("non")) {
               k = 1;
            }
        }
    }
}
