/*
 * Shows the signed-in account's name, balance and points, and offers a logout action plus four
 * navigation actions. onCreate reads the account key and the remember flag from the launching
 * intent and narrows the database root by a key saved in preferences. It then attaches a child
 * listener under mmise/<email>/cou whose events feed showAccount. It also loads a banner and, when
 * an ad unit id has been saved, an interstitial. onDestroy removes that listener using the same
 * path, so root and userEmail must not change between the two.
 */
package com.dorsavik.mobilealg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Iterator;

public class Main2Activity extends AppCompatActivity {

    TextView txt2_name, txt2_sold, txt2_points;
    Button btn_out;
    /**
     * MainActivity passes "y" or "n" here, and only "y" enables the logout button.
     */
    private String rememberFlag;
    SharedPreferences prefs;
    private DatabaseReference root;
    private String name1, pass1, paysera1, sold1, email1, userEmail,inter1,rootKey;
    private InterstitialAd interstitial;
    private AdView adBanner;
    /**
     * Kept so onDestroy can detach exactly the listener that onCreate added.
     */
    private ChildEventListener accountListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        txt2_name = findViewById(R.id.txt2_name);
        txt2_sold = findViewById(R.id.txt2_sold);
        txt2_points = findViewById(R.id.txt2_points);
        btn_out = findViewById(R.id.btn_out);
        root = FirebaseDatabase.getInstance().getReference();

        adBanner =  findViewById(R.id.adv2);
        userEmail = getIntent().getStringExtra("email");
        rememberFlag=getIntent().getStringExtra("shar");

        prefs=getSharedPreferences("savefile", Context.MODE_PRIVATE);
        // The login screen stores this after reading the ad7 node; "non" means no interstitial ad
        // unit is known yet.
        inter1=prefs.getString("inter1","non");
        // When no "inem" value is saved, the default "non" becomes the child key, so every later
        // path sits under root/non.
        rootKey=prefs.getString("inem","non");

        // Logout stays disabled unless the login chose to remember credentials, since logging out
        // only clears the saved email and password.
        btn_out.setEnabled(false);
        root=root.child(rootKey);

        if (!inter1.equals("non")) {
           AdRequest adRequest = new AdRequest.Builder().build();
            interstitial = new InterstitialAd(Main2Activity.this);
            interstitial.setAdUnitId(inter1);
            interstitial.loadAd(adRequest);
            // The ad is shown as soon as it finishes loading, and displayInterstitial still checks
            // isLoaded before showing it.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    displayInterstitial();
                }
            });
        }

        if (rememberFlag.equals("y")) {
            btn_out.setEnabled(true);
            btn_out.setText("تسجيل الخروج");
        }

        AdRequest bannerRequest = new AdRequest.Builder()
                .build();
        adBanner.loadAd(bannerRequest);


        // Each child under cou is treated as one account record. Both added and changed events
        // redraw the screen, so edits in the database appear live, while removals and errors are
        // ignored and the last values stay visible.
        accountListener = root.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                showAccount(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                showAccount(dataSnapshot);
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

        btn_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(Main2Activity.this).setMessage("هل تريد بالتأكيد تسجيل الخروج ؟")
                        .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Writing "non" makes the login screen treat the credentials as
                                // unsaved, because it only prefills when the email is not "non".
                                // finish then returns to that screen, which was never finished and
                                // stays beneath this one.
                                SharedPreferences.Editor sh = prefs.edit();
                                sh.putString("shardem", "non");
                                sh.putString("shardpass", "non");
                                sh.apply();
                                finish();
                            }
                        }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Builds the same path as onCreate, because root and userEmail are set only there; the
        // reference therefore matches the one the listener was added to.
        root.child("mmise").child(userEmail).child("cou").removeEventListener(accountListener);
    }

 public void   displayInterstitial() {
        if(interstitial.isLoaded()) {
            interstitial.show();
        }
    }
    private void showAccount(DataSnapshot datas) {
        // Reads fields by position, not by key: the first five children in iteration order are
        // taken as email, name, password, paysera and balance. Firebase iterates children sorted
        // by key, so the record's keys must sort in that order. The break makes the body run once.
        Iterator i = datas.getChildren().iterator();
        while (i.hasNext()) {
            email1 = (String) ((DataSnapshot) i.next()).getValue();
            name1 = (String) ((DataSnapshot) i.next()).getValue();
            pass1 = (String) ((DataSnapshot) i.next()).getValue();
            paysera1 = (String) ((DataSnapshot) i.next()).getValue();
            sold1 = (String) ((DataSnapshot) i.next()).getValue();
            // An empty name leaves the views untouched, keeping whatever was shown before.
            if (!name1.isEmpty()) {
                txt2_name.setText(name1);
                txt2_sold.setText(sold1);
                txt2_points.setText(paysera1);
            }
            break;
        }
    }

    /**
     * Each go_ method takes a View so it can serve as a click handler. All four check connectivity
     * first and pass the account key on as "email".
     */
    public void go_exch(View view) {
        if (new check(getApplicationContext()).isconnecting()) {
            Intent intent = new Intent(Main2Activity.this, exchang.class);
            intent.putExtra("email", userEmail);
            startActivity(intent);
        } else {
            Toast.makeText(Main2Activity.this, "لا يوجد اتصال بالإنترنت !",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void go_bon(View view) {
        if (new check(getApplicationContext()).isconnecting()) {
            Intent intent = new Intent(Main2Activity.this, bay.class);
            intent.putExtra("email", userEmail);
            startActivity(intent);
        } else {
            Toast.makeText(Main2Activity.this, "لا يوجد اتصال بالإنترنت !",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void go_send(View view) {
        if (new check(getApplicationContext()).isconnecting()) {
            Intent intent = new Intent(Main2Activity.this, bsend.class);
            intent.putExtra("email", userEmail);
            startActivity(intent);
        } else {
            Toast.makeText(Main2Activity.this, "لا يوجد اتصال بالإنترنت !",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void go_get(View view) {
        if (new check(getApplicationContext()).isconnecting()) {
            Intent intent = new Intent(Main2Activity.this, get.class);
            intent.putExtra("email", userEmail);
            startActivity(intent);
        } else {
            Toast.makeText(Main2Activity.this, "لا يوجد اتصال بالإنترنت !",
                    Toast.LENGTH_LONG).show();
        }
    }
}
