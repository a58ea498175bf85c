/*
 * Runs the login screen: it prefills saved credentials, caches an interstitial ad unit id from the
 * ad7 node into preferences, shows an ad consent form, and checks the typed email and password
 * against the database. A login tap asks whether to remember the password. Then log() turns the
 * email into a key, attaches a child listener under mmise/<key>/cou that lets readAccount set
 * loginSuccess, and starts poll(). poll checks that flag every 1500 ms for up to four rounds, then
 * either opens Main2Activity with the key and the remember flag or shows a failure dialog.
 */
package com.dorsavik.mobilealg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;




public class MainActivity extends AppCompatActivity {


    /**
     * emailKey is rebuilt character by character in log(), so the button handler resets it to ""
     * before each attempt. email, name, pass, paysera and sold hold the last record read by
     * readAccount.
     */
    private String emailKey, email, name, pass, typedPass, paysera, sold, typedEmail, rememberFlag;
    /**
     * Login state shared between readAccount and the poll runnable; index serves only as the loop
     * counter in log().
     */
    private int loginSuccess, confirmed, attempts, index;
    private EditText edt_em, edt_pass;
    SharedPreferences prefs;
    Button btn;
    private DatabaseReference root;
    ConsentForm form;
    private String inter1,rootKey;
    /**
     * Kept together with loginListener so the previous listener can be detached from the path it
     * was added to.
     */
    private DatabaseReference loginRef;
    private ChildEventListener loginListener, adListener;
    /**
     * Created along with the activity, so its runnables run on the main thread, the same thread
     * that delivers database events to the listeners.
     */
    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        edt_em = findViewById(R.id.edt_em);
        edt_pass = findViewById(R.id.edt_pass);
        btn = findViewById(R.id.bttn);
        prefs = getSharedPreferences("savefile", Context.MODE_PRIVATE);
        inter1 = prefs.getString("inter1", "non");
        typedEmail = prefs.getString("shardem", "non");
        typedPass = prefs.getString("shardpass", "non");
        // Main2Activity narrows its root by the "inem" preference, while this screen uses "psh";
        // with no saved value, both fall back to the child "non".
        rootKey = prefs.getString("psh", "non");
        root = FirebaseDatabase.getInstance().getReference();
        // Only "non" means nothing is saved; the logout action in Main2Activity writes "non" back.
        if (!typedEmail.equals("non")) {
            edt_em.setText(typedEmail);
            edt_pass.setText(typedPass);
        }

        // The ad unit id is fetched only while none is saved; once saveAdUnitId stores it, later
        // starts skip this listener. It is added to the top-level ad7 node before root is narrowed
        // below, which is why onDestroy removes it through a fresh top-level reference.
        if (inter1.equals("non")) {

            adListener = root.child("ad7").addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    saveAdUnitId(dataSnapshot);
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
        }




        ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
        // Both callbacks are empty, so the consent status result changes nothing here.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://policy.example/home");
        } catch (MalformedURLException e) {
            e.printStackTrace();

        }
        // form must be assigned before form.load() runs, because onConsentFormLoaded shows the
        // form through this field.
        form = new ConsentForm.Builder(MainActivity.this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();


        // From here on, all account paths sit under root/<rootKey>.
        root=root.child(rootKey);
        form.load();
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // log() appends to emailKey, so it starts empty on each tap; rememberFlag becomes
                // "y" only through the positive dialog button.
                emailKey = "";
                rememberFlag = "n";
                if (edt_em.getText().toString().isEmpty() || edt_pass.getText().toString().isEmpty()) {
                    Toast.makeText(MainActivity.this, "أدخل كلا من البريد الإلكتروني وكلمة المرور !",
                            Toast.LENGTH_LONG).show();
                } else {
                    typedEmail = edt_em.getText().toString();
                    typedPass = edt_pass.getText().toString();
                    // Connectivity is checked here and again in each dialog button, because the
                    // user may answer the dialog much later.
                    if (new check(getApplicationContext()).isconnecting()) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage("هل تريد حفظ كلمة المرور للدخول في المرة القادمة دون كتابتها؟")
                                .setPositiveButton("نعم", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (new check(getApplicationContext()).isconnecting()) {
                                            rememberFlag = "y";
                                            log();
                                        } else {
                                            Toast.makeText(MainActivity.this, "لا يوجد اتصال بالإنترنت !",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }).setNegativeButton("لا", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (new check(getApplicationContext()).isconnecting()) {
                                    log();
                                } else {
                                    Toast.makeText(MainActivity.this, "لا يوجد اتصال بالإنترنت !",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }).show();
                    } else {
                        Toast.makeText(MainActivity.this, "لا يوجد اتصال بالإنترنت !",
                                Toast.LENGTH_LONG).show();
                    }

                }
            }
        });

    }


    /**
     * Stores only the first child's value as the interstitial ad unit id, which Main2Activity
     * reads back from the same "inter1" key.
     */
    private void saveAdUnitId(DataSnapshot datas) {
        Iterator i = datas.getChildren().iterator();
        while (i.hasNext()) {

            SharedPreferences.Editor sh = prefs.edit();
            sh.putString("inter1", (String) ((DataSnapshot) i.next()).getValue());
            sh.apply();
            break;
        }
    }


    /**
     * Uses the same positional layout as Main2Activity.showAccount: email, name, password, paysera
     * and balance, in key order. A matching password sets loginSuccess; confirmed becomes 1 only
     * when paysera is also something other than "non".
     */
    private void readAccount(DataSnapshot datas) {
        Iterator i = datas.getChildren().iterator();
        while (i.hasNext()) {
            email = (String) ((DataSnapshot) i.next()).getValue();
            name = (String) ((DataSnapshot) i.next()).getValue();
            pass = (String) ((DataSnapshot) i.next()).getValue();
            paysera = (String) ((DataSnapshot) i.next()).getValue();
            sold = (String) ((DataSnapshot) i.next()).getValue();
            if (pass.equals(typedPass)) {
                loginSuccess = 1;
                if (!paysera.equals("non")) {
                    confirmed = 1;
                }
            }
            break;

        }
    }




    private void log() {
        if (new check(getApplicationContext()).isconnecting()) {
            for (index = 0; index < typedEmail.length(); index++) {
                if (typedEmail.charAt(index) != '.' && typedEmail.charAt(index) != ' ') {
                    emailKey += typedEmail.charAt(index);
                }
            }
            emailKey = emailKey.toLowerCase();
            // Four rounds of 1500 ms give the listener about six seconds to deliver the record
            // before the attempt counts as failed.
            attempts = 4;
            confirmed = 0;
            loginSuccess = 0;
            // The button stays disabled until poll reaches success or failure, so taps cannot
            // start overlapping attempts.
            btn.setEnabled(false);
            // Detaches the listener of a previous attempt so that repeated logins do not stack
            // listeners on old paths.
            if (loginListener != null) loginRef.removeEventListener(loginListener);
            loginRef = root.child("mmise").child(emailKey).child("cou");
            loginListener = loginRef.addChildEventListener(new ChildEventListener() {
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
            Toast.makeText(MainActivity.this, "لا يوجد اتصال بالإنترنت !",
                    Toast.LENGTH_LONG).show();
        }
    }
    private void poll() {
        Toast.makeText(MainActivity.this, "جاري البحث...", Toast.LENGTH_SHORT).show();
        // attempts is decremented before the check. Starting from 4, the rounds see 3, 2, 1 and 0,
        // and only a fourth round without success shows the failure dialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attempts--;
                if (loginSuccess == 1) {
                    // When remembering, the email read from the database is saved, not the typed
                    // one. Otherwise the saved pair is reset to "non" and both fields are cleared.
                    if (rememberFlag == "y") {
                        SharedPreferences.Editor sh = prefs.edit();
                        sh.putString("shardem", email);
                        sh.putString("shardpass", typedPass);
                        sh.apply();
                    } else {
                        SharedPreferences.Editor sh = prefs.edit();
                        sh.putString("shardem", "non");
                        sh.putString("shardpass", "non");
                        sh.apply();
                        edt_em.setText("");
                        edt_pass.setText("");
                    }
                    Intent intent = new Intent(MainActivity.this, Main2Activity.class);
                    // Main2Activity builds its listener path from this key and enables logout only
                    // when the flag is "y".
                    intent.putExtra("email", emailKey);
                    intent.putExtra("shar", rememberFlag);
                    startActivity(intent);
                    btn.setEnabled(true);
                } else if (attempts == 0) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("خطأ في البريد الإلكتروني أو كلمة المرور!")
                            .setMessage("إذا كنت نسيت كلمة المرور اضغط على (إستعادة الحساب).")
                            .setPositiveButton("إستعادة الحساب", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (new check(getApplicationContext()).isconnecting()) {
                                        Intent recoveryIntent = new Intent(MainActivity.this, recup.class);
                                        startActivity(recoveryIntent);
                                    } else {
                                        Toast.makeText(MainActivity.this, "لا يوجد اتصال بالإنترنت !",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).
                            setNeutralButton("إعادة المحاولة", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                    btn.setEnabled(true);

                } else {
                    again();


                }

            }
        }, 1500);
    }

    /**
     * Schedules the next round and returns at once; the check happens when the runnable fires.
     */
    private void again() {
        poll();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending poll round so it cannot touch views or start activities after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (loginListener != null) loginRef.removeEventListener(loginListener);
        // Uses a top-level reference because adListener was added before root was narrowed.
        if (adListener != null) FirebaseDatabase.getInstance().getReference().child("ad7").removeEventListener(adListener);
    }

    /**
     * Opens singup, guarded by the same connectivity check as the other actions.
     */
    public void req(View view) {
        if (new check(getApplicationContext()).isconnecting()) {
            Intent signupIntent = new Intent(MainActivity.this, singup.class);
            startActivity(signupIntent);
        } else {
            Toast.makeText(MainActivity.this, "لا يوجد اتصال بالإنترنت !",
                    Toast.LENGTH_LONG).show();
        }
    }


}
