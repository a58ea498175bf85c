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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class exchang extends AppCompatActivity {
    private TextView txtxch_sold,txt_bnxch,txtxch_points;
    Button btn_xch;
    private DatabaseReference root;
    private String name1,email1,paysera1,pass1,srand,sold1,userEmail;
    int enoughPoints,waitCounter,gpoints,gsold,points,sold2,rand;
    SharedPreferences shard;
    private String rootKey;
    private AdView advex;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchang);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        txtxch_points=findViewById(R.id.txtxch_points);
        shard=getSharedPreferences("savefile",MODE_PRIVATE);
        userEmail = getIntent().getStringExtra("email");
        rootKey=shard.getString("bgem","non");

        root= FirebaseDatabase.getInstance().getReference();
        txtxch_sold=findViewById(R.id.txtxch_sold);
        txt_bnxch=findViewById(R.id.txt_bnxch);
        btn_xch=findViewById(R.id.btn_xch);
        root=root.child(rootKey);

        advex=(AdView)findViewById(R.id.advex);
        AdRequest request=new AdRequest.Builder().build();
        advex.loadAd(request);

        root.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getlink1(dataSnapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                getlink1(dataSnapshot);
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
                enoughPoints=0;
                waitCounter=4;
                btn_xch.setEnabled(false);
                Random r=new Random();
                rand=r.nextInt(9999999);
                srand=Integer.toString(rand);
                root.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                        getlink1(dataSnapshot);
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
                runn();
            }else{
                Toast.makeText(exchang.this, "لا يوجد اتصال بالإنترنت !", Toast.LENGTH_LONG).show();
            }
        }
    });
    }

    // Checks every 1.5 s whether the account has enough points, until the attempts run out
    private void runn() {
        Toast.makeText(this, "الرجاء الانتظار...", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                waitCounter--;
                if (enoughPoints==1){
                    // Every 10 points become 1 unit of balance; the remainder stays as points
                    sold2=gpoints/10;
                    points=sold2*10;
                    gpoints=gpoints-points;
                    gsold=gsold+sold2;
                    Map<String,Object> g=new HashMap<>();
                    g.put("email",email1);
                    g.put("name",name1);
                    g.put("pass",pass1);
                    g.put("paysera",(Integer.toString(gpoints)));
                    g.put("sold",Integer.toString(gsold));
                    root.child("mmise").child(userEmail).child("cou").child("inf").updateChildren(g);
                    Map<String,Object> f3=new HashMap<>();
                    f3.put("points",Integer.toString(points));
                    root.child("exch").child(userEmail).child(srand).updateChildren(f3);
                    Toast.makeText(exchang.this, "تم الإستبدال بنجاح !", Toast.LENGTH_LONG).show();
                    btn_xch.setEnabled(true);

                }else{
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

    private void again() {
    runn();
    }

    private void getlink1(DataSnapshot dataSnapchot) {
        Iterator i=dataSnapchot.getChildren().iterator();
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
                gpoints=Integer.parseInt(paysera1);
                gsold=Integer.parseInt(sold1);
                    if (gpoints>=10){
                        enoughPoints=1;
                    }
            }
        }
    }
}
