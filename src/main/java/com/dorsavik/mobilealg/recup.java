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

    private int i,nr,ir;
    private String vemr,femr,nemr,namer,passr,payserar,soldr,emailr;

    private DatabaseReference rootr, lookupRef;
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

                rootr= FirebaseDatabase.getInstance().getReference();

                femr="";
                nemr="";
                namer="";
                ir=0;
                nr=0;
                i=4;

                nemr+="n";
                if (!edt_rec.getText().toString().isEmpty()){
                    nemr+="o";
                    vemr=edt_rec.getText().toString();
                    for (ir=0;ir < vemr.length();ir++){
                        if (!((vemr.charAt(ir)=='.')||(vemr.charAt(ir)==' '))) {
                            femr += vemr.charAt(ir);
                        }
                    }
                    nemr+="n";
                    femr=femr.toLowerCase();
                    rootr=rootr.child(nemr);
                    check ch=new check(getApplicationContext());
                    if (ch.isconnecting()){
                        btn_rec.setEnabled(false);
                        if (lookupListener != null) lookupRef.removeEventListener(lookupListener);
                        lookupRef = rootr.child("mmise").child(femr).child("cou");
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


    private void poll(){
        Toast.makeText(recup.this,"الرجاء الانتظار...",Toast.LENGTH_SHORT).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                i--;
                if(nr==1){

                    Map<String,Object> join2=new HashMap<String, Object>();
                    join2.put("email",emailr);
                    join2.put("pass",passr);
                    rootr.child("recup").child(femr).child("inf").updateChildren(join2);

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
                    if (i==0) {
                        new AlertDialog.Builder(recup.this)
                                .setTitle("البريد الإلكتروني خاطئ !")
                                .setMessage("معذرة، لا يوجد حساب مسجل بالإيميل:  " + vemr)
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
        handler.removeCallbacksAndMessages(null);
        if (lookupListener != null) lookupRef.removeEventListener(lookupListener);
    }


    private void readAccount(DataSnapshot dataSnapshot) {
        Iterator i = dataSnapshot.getChildren().iterator();
        if(i.hasNext()){
            emailr = (String) ((DataSnapshot)i.next()).getValue();
            namer = (String) ((DataSnapshot)i.next()).getValue();
            passr = (String) ((DataSnapshot)i.next()).getValue();
            payserar = (String) ((DataSnapshot)i.next()).getValue();
            soldr = (String) ((DataSnapshot)i.next()).getValue();
            if (!namer.isEmpty()){
                nr=1;
            }
        }
    }
}
