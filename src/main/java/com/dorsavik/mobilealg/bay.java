/*
 * Sells card codes stored in a Firebase Realtime Database to the user whose email arrives in the
 * launching intent, and charges the price to that user's balance. onCreate keeps the shown balance
 * and name current through a listener on the account node, and gives each of twelve buttons a
 * type, display name and price. buyCard asks for confirmation, locks the buttons and listens for
 * cards of that type. poll then checks every 1.5 s for a code; once one arrives it listens on the
 * account so completePurchase can check the balance, claim the card and debit the price. All paths
 * sit under a root key read from shared preferences, and the steps share the purchasing flag,
 * cardCodeReceived and the button states.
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
import android.widget.TextView;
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

/**
 * Holds every step of a purchase in fields, so the button handlers, Firebase callbacks and poll
 * runnables all read the same voucherType, price and cardCode.
 */
public class bay extends AppCompatActivity {

    private TextView txtbay_sold, txtbay_name;
    private Button in50bay; //Internet 500
    private Button in100bay; //Internet 1000
    private Button in200bay; //Internet 2000
    private Button or10bay; //Ooredoo 100
    private Button or20bay; //Ooredoo 200
    private Button or50bay; //Ooredoo 500
    private Button mo10bay; //Mobilis 100
    private Button mo20bay; //Mobilis 200
    private Button mo50bay; //Mobilis 500
    private Button dj10bay; //Djezzy 100
    private Button dj20bay; //Djezzy 200
    private Button dj50bay; //Djezzy 500
    /**
     * Code of the card picked for the current purchase. readCardCode sets it, and completePurchase
     * uses it to key the claim, the buyer's cob entry and the bay history.
     */
    private String cardCode;
    /**
     * Five account values read by position in loadLinkedAccount. Only linkedName and linkedSold
     * reach the screen, and hbs passes linkedName on.
     */
    private String userEmail, linkedEmail, linkedName, linkedPass, linkedPaysera, linkedSold;
    /**
     * The same five values are read again when the purchase starts; only purchaseSold is used,
     * parsed as the integer balance.
     */
    private String purchaseEmail, purchaseName, purchasePass, purchasePaysera, purchaseSold;
    /**
     * Node read from the tve preference, falling back to "non"; every database path here hangs
     * under it.
     */
    private String rootKey;
    /**
     * Set to 1 once readCardCode has stored a code for the current purchase, 0 otherwise. buyCard
     * resets it and poll reads it.
     */
    private int cardCodeReceived;
    /**
     * Poll ticks left before the search for a card gives up; buyCard sets it to 4.
     */
    private int retriesLeft;
    /**
     * Set to 1 while a purchase is running and 0 otherwise; the card and purchase listeners ignore
     * their callbacks when it is 0.
     */
    private int purchasing;
    /**
     * Set by a button. voucherType is the child under cobons holding cards of that kind and is
     * also the type recorded for the buyer; voucherName only appears in dialogs.
     */
    private String voucherType, voucherName;

    /**
     * Compared with the integer balance and passed to debit, so it is in the same unit as the sold
     * value.
     */
    private int price;

    private DatabaseReference rootRef, cardsRef;
    private ChildEventListener accountListener, cardsListener, purchaseListener;
    /**
     * Created on the main thread, so poll's runnables run there, one at a time alongside the
     * Firebase callbacks that change the same fields.
     */
    private final Handler handler = new Handler();
    /**
     * Value of the card node as last read inside the claim transaction, kept so it can be written
     * back if the debit does not commit.
     */
    private Object claimedCard;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bay);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        prefs = getSharedPreferences("savefile", Context.MODE_PRIVATE);
        // Used as a path segment in every account path, so the launching intent has to supply it.
        userEmail = getIntent().getStringExtra("email");
        rootKey = prefs.getString("tve", "non");
        rootRef = FirebaseDatabase.getInstance().getReference();
        txtbay_sold = findViewById(R.id.txtbay_sold);
        txtbay_name = findViewById(R.id.txtbay_name);
        in50bay = findViewById(R.id.btn_in50bay);
        in100bay = findViewById(R.id.btn_in100bay);
        in200bay = findViewById(R.id.btn_in200bay);
        // Rebased onto rootKey before any listener or path below is built from rootRef.
        rootRef = rootRef.child(rootKey);
        or10bay = findViewById(R.id.btn_or10bay);
        or20bay = findViewById(R.id.btn_or20bay);
        or50bay = findViewById(R.id.btn_or50bay);
        mo10bay = findViewById(R.id.btn_mo10bay);
        mo20bay = findViewById(R.id.btn_mo20bay);
        mo50bay = findViewById(R.id.btn_mo50bay);
        dj10bay = findViewById(R.id.btn_dj10bay);
        dj20bay = findViewById(R.id.btn_dj20bay);
        dj50bay = findViewById(R.id.btn_dj50bay);
        // Firebase calls onChildAdded for each existing child and again for later adds, so the
        // balance and name appear on opening. onChildChanged repeats the load, so a debit shows on
        // screen.
        accountListener = rootRef.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                loadLinkedAccount(dataSnapshot);
            }
            public void onChildChanged(DataSnapshot dataSnapshot, String s) { loadLinkedAccount(dataSnapshot); }
            public void onChildRemoved(DataSnapshot dataSnapshot) { }
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { }
            public void onCancelled(DatabaseError databaseError) { }
        });

        purchasing = 0;
        // Each button only fills voucherType, voucherName and price and then calls buyCard.
        // Example: this one looks for cards under cobons/in50b and needs a balance of at least
        // 500.
        in50bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //500 IN
                voucherType = "in50b";
                voucherName = "إدوم أنترنت 500";
                price = 500;

                buyCard();
            }
        });

        in100bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //1000 IN
                voucherType = "in100b";
                voucherName = "إدوم أنترنت 1000";
                price = 1000;

                buyCard();
            }
        });

        in200bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //2000 IN
                voucherType = "in200b";
                voucherName = "إدوم أنترنت 2000";
                price = 2000;

                buyCard();
            }
        });

        or10bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //100 OR
                voucherType = "or10b";
                voucherName = "أوريدو 100";
                price = 100;

                buyCard();
            }
        });

        or20bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //200 OR
                voucherType = "or20b";
                voucherName = "أوريدو 200";
                price = 200;

                buyCard();
            }
        });

        // Same price as in50bay but a different type node, so the two draw from separate card
        // stocks.
        or50bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //500 OR
                voucherType = "or50b";
                voucherName = "أوريدو 500";
                price = 500;

                buyCard();
            }
        });

        mo10bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //100 MO
                voucherType = "mo10b";
                voucherName = "موبيليس 100";
                price = 100;

                buyCard();
            }
        });

        mo20bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //200 MO
                voucherType = "mo20b";
                voucherName = "موبيليس 200";
                price = 200;

                buyCard();
            }
        });

        mo50bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //500 MO
                voucherType = "mo50b";
                voucherName = "موبيليس 500";
                price = 500;

                buyCard();
            }
        });

        dj10bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //100 DJ
                voucherType = "dj10b";
                voucherName = "جازي 100";
                price = 100;

                buyCard();
            }
        });

        dj20bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //200 DJ
                voucherType = "dj20b";
                voucherName = "جازي 200";
                price = 200;

                buyCard();
            }
        });

        dj50bay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //500 DJ
                voucherType = "dj50b";
                voucherName = "جازي 500";
                price = 500;

                buyCard();
            }
        });
    }

    /**
     * Reached from purchaseListener for an account child while purchasing is 1. It reads that
     * child's first five values by position, the fifth being the balance as a string, checks the
     * balance against price, then chains the claim transaction and, on commit, the debit
     * transaction. The card is recorded only when both commit. A child with fewer than five
     * children makes next() throw NoSuchElementException. A child with none skips everything,
     * leaving purchasing at 1 and the buttons disabled.
     */
    private void completePurchase(DataSnapshot dataSnapshot) {
        Iterator<DataSnapshot> itr = dataSnapshot.getChildren().iterator();
        if (itr.hasNext()) {
            purchaseEmail = (String) itr.next().getValue();
            purchaseName = (String) itr.next().getValue();
            purchasePass = (String) itr.next().getValue();
            purchasePaysera = (String) itr.next().getValue();
            purchaseSold = (String) itr.next().getValue();

            // Example: a balance of "1200" with price 1000 goes on to the claim, while price 2000
            // shows the low-balance dialog. A non-numeric balance makes parseInt throw.
            if(Integer.parseInt(purchaseSold) >= price) {

                // The card is taken, then the price paid, each in a transaction: no two buyers get one card, and no
                // other change of the balance is lost
                rootRef.child("cobons").child(voucherType).child(cardCode).runTransaction(new Transaction.Handler() {
                    // Firebase may run this more than once with the latest known value;
                    // claimedCard keeps the last value seen. A null value means the card is
                    // already gone, so the transaction aborts without writing; otherwise deleting
                    // the node is the claim.
                    public Transaction.Result doTransaction(MutableData card) {
                        claimedCard = card.getValue();
                        if (claimedCard == null) {
                            return Transaction.abort();
                        }
                        card.setValue(null);
                        return Transaction.success(card);
                    }

                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                        // Not committed means the claim aborted; the purchase ends with the
                        // out-of-stock dialog and no debit is tried.
                        if (!committed) {
                            new AlertDialog.Builder(bay.this).setTitle("بطاقات " + voucherName + " دج غير متوفرة حاليا ")
                                    .setNeutralButton("حسنا", null).show();
                            return;
                        }
                        // Reached only after the card node was deleted. The debit runs on the
                        // account's inf/sold node with the handler that debit builds from price.
                        rootRef.child("mmise").child(userEmail).child("cou").child("inf").child("sold").runTransaction(new debit(price) {
                            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                                if (!committed) {
                                    // Writes the claimed fields back under the same code, so a
                                    // failed debit leaves the stock as it was.
                                    rootRef.child("cobons").child(voucherType).child(cardCode).updateChildren((Map<String, Object>) claimedCard);
                                    new AlertDialog.Builder(bay.this).setTitle("رصيدك غير كاف !").setNeutralButton("حسنا", null).show();
                                    return;
                                }
                // These writes happen only after both the claim and the debit committed. Each
                // entry is keyed by the card code, so writing the same code again overwrites it
                // rather than adding a second entry.
                Map<String, Object> newcob = new HashMap<>();
                newcob.put("typ", voucherType);
                newcob.put("cob", cardCode);
                rootRef.child("mmise").child(userEmail).child("cob").child(cardCode).updateChildren(newcob);

                Map<String, Object> addHistory = new HashMap<>();
                addHistory.put("typ", voucherType);
                addHistory.put("cob", cardCode);
                rootRef.child("bay").child(userEmail).child(cardCode).updateChildren(addHistory);

                // Shows the bought code as the dialog title.
                new AlertDialog.Builder(bay.this)
                        .setTitle(cardCode)
                        .setMessage("تجد أرقام بطاقات التعبئة التي اشتريتها في قائمة المبيعات و المشتريات السابقة")
                        .setPositiveButton("حسنا", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                            }
                        });
                    }
                });

            } else {
                new AlertDialog.Builder(this)
                        .setTitle("رصيدك غير كاف !")
                        .setNeutralButton("حسنا", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }

            // Reached right after the claim transaction is started or the low-balance dialog is
            // shown, without waiting for the transactions. Setting purchasing to 0 makes later
            // onChildAdded calls from purchaseListener, one for each further account child, skip
            // completePurchase.
            in50bay.setEnabled(true);
            in100bay.setEnabled(true);
            in200bay.setEnabled(true);

            or10bay.setEnabled(true);
            or20bay.setEnabled(true);
            or50bay.setEnabled(true);
            mo10bay.setEnabled(true);
            mo20bay.setEnabled(true);
            mo50bay.setEnabled(true);
            dj10bay.setEnabled(true);
            dj20bay.setEnabled(true);
            dj50bay.setEnabled(true);
            purchasing = 0;
        }
    }

    /**
     * Starts a purchase for the voucher fields a button just set. check is asked about the
     * connection before the confirm dialog and again on confirm, since the user may stay in the
     * dialog for a while. Either failure shows a toast and leaves the state untouched.
     */
    private void buyCard(){

        if(new check(getApplicationContext()).isconnecting()) {

            new AlertDialog.Builder(bay.this)
                    .setMessage("هل تريد بالتأكيد شراء بطاقة تعبئة " + voucherName + "دج ؟")
                    .setPositiveButton("تأكيد", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if (new check(getApplicationContext()).isconnecting()) {
                                // Locking all twelve buttons keeps another click from changing
                                // voucherType and price while the purchase uses them.
                                in50bay.setEnabled(false);
                                in100bay.setEnabled(false);
                                in200bay.setEnabled(false);

                                or10bay.setEnabled(false);
                                or20bay.setEnabled(false);
                                or50bay.setEnabled(false);
                                mo10bay.setEnabled(false);
                                mo20bay.setEnabled(false);
                                mo50bay.setEnabled(false);
                                dj10bay.setEnabled(false);
                                dj20bay.setEnabled(false);
                                dj50bay.setEnabled(false);
                                // Resets the flags that poll and the listeners read. Four retries
                                // at 1.5 s give about 6 s for a card code to arrive.
                                purchasing = 1;
                                cardCodeReceived = 0;
                                retriesLeft = 4;

                                // The previous purchase's listener is removed, or cards of an old
                                // type would still overwrite cardCode.
                                if (cardsListener != null) cardsRef.removeEventListener(cardsListener);
                                cardsRef = rootRef.child("cobons").child(voucherType);
                                // Firebase delivers each existing card of this type through
                                // onChildAdded, then any later one. Each call while purchasing is
                                // 1 overwrites cardCode, so the code used is the latest delivered
                                // before completePurchase reads it.
                                cardsListener = cardsRef.addChildEventListener(new ChildEventListener() {
                                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                        if (purchasing == 1) {
                                            readCardCode(dataSnapshot);
                                        }
                                    }

                                    public void onChildChanged(DataSnapshot dataSnapshot, String s) { }
                                    public void onChildRemoved(DataSnapshot dataSnapshot) { }
                                    public void onChildMoved(DataSnapshot dataSnapshot, String s) { }
                                    public void onCancelled(DatabaseError databaseError) { }
                                });

                                // Polling starts at once; the listener fills cardCode in the
                                // meantime.
                                poll();
                            } else {
                                Toast.makeText(bay.this, "لا يوجد اتصال بالإنترنت !", Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton("إلغاء الأمر", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

        } else {
            Toast.makeText(bay.this, "لا يوجد اتصال بالإنترنت !", Toast.LENGTH_LONG).show();
        }
    }

    // Checks every 1.5 s whether a card code arrived, giving up when the retries run out
    private void poll() {
        Toast.makeText(this, "الرجاء الانتظار...", Toast.LENGTH_SHORT).show();

        // Trace with retriesLeft at 4: ticks at 1.5, 3, 4.5 and 6 s take it to 3, 2, 1 and 0. A
        // code seen at any tick stops polling; otherwise the fourth tick gives up.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Decremented before the checks, so a code seen on the last tick still wins over
                // giving up.
                retriesLeft--;
                if (cardCodeReceived == 1) {
                    // Replacing the old listener keeps one per purchase. The new one receives
                    // onChildAdded for each existing account child, and that first delivery is
                    // what reaches completePurchase.
                    if (purchaseListener != null) rootRef.child("mmise").child(userEmail).child("cou").removeEventListener(purchaseListener);
                    purchaseListener = rootRef.child("mmise").child(userEmail).child("cou").addChildEventListener(new ChildEventListener() {
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            if(purchasing == 1) {
                                completePurchase(dataSnapshot);
                            }
                        }
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) { }
                        public void onChildRemoved(DataSnapshot dataSnapshot) { }
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) { }
                        public void onCancelled(DatabaseError databaseError) { }
                    });
                } else if(retriesLeft == 0) {

                    // No card arrived within four ticks, so this ends the purchase and unlocks the
                    // buttons, as completePurchase does.
                    new AlertDialog.Builder(bay.this)
                            .setTitle("بطاقات " + voucherName + " دج غير متوفرة حاليا ")
                            .setNeutralButton("حسنا", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                    in50bay.setEnabled(true);
                    in100bay.setEnabled(true);
                    in200bay.setEnabled(true);

                    or10bay.setEnabled(true);
                    or20bay.setEnabled(true);
                    or50bay.setEnabled(true);
                    mo10bay.setEnabled(true);
                    mo20bay.setEnabled(true);
                    mo50bay.setEnabled(true);
                    dj10bay.setEnabled(true);
                    dj20bay.setEnabled(true);
                    dj50bay.setEnabled(true);
                    purchasing = 0;

                } else {
                    again();
                }
            }
        }, 1500);
    }

    /**
     * Schedules the next tick by calling poll again, which also shows the wait toast again.
     */
    private void again() { poll(); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending poll ticks so none touch the views after destroy, then detaches the
        // listeners. The last two are detached only if a purchase created them.
        handler.removeCallbacksAndMessages(null);
        rootRef.child("mmise").child(userEmail).child("cou").removeEventListener(accountListener);
        if (cardsListener != null) cardsRef.removeEventListener(cardsListener);
        if (purchaseListener != null) rootRef.child("mmise").child(userEmail).child("cou").removeEventListener(purchaseListener);
    }

    /**
     * Takes the first child value of a card node as its code. A card node with no children is
     * ignored and leaves cardCodeReceived unchanged.
     */
    private void readCardCode(DataSnapshot dataSnapshot) {
        Iterator<DataSnapshot> itr = dataSnapshot.getChildren().iterator();
        if (itr.hasNext()) {
            cardCode = (String) itr.next().getValue();
            cardCodeReceived = 1;
        }
    }

    /**
     * Reads five children strictly by position as email, name, pass, paysera and sold, in the
     * order Firebase returns them, which is sorted by key. Fewer than five children throws
     * NoSuchElementException, and any non-string value fails the cast.
     */
    private void loadLinkedAccount(DataSnapshot dataSnapshot) {
        Iterator<DataSnapshot> itr = dataSnapshot.getChildren().iterator();

        DataSnapshot dsEmail = itr.next();
        linkedEmail = (String) dsEmail.getValue();

        DataSnapshot dsName = itr.next();
        linkedName = (String) dsName.getValue();

        DataSnapshot dsPass = itr.next();
        linkedPass = (String) dsPass.getValue();

        DataSnapshot dsPaysera = itr.next();
        linkedPaysera = (String) dsPaysera.getValue();

        DataSnapshot dsSold = itr.next();
        linkedSold = (String) dsSold.getValue();

        // An empty name leaves both views unchanged, balance included.
        if(!linkedName.isEmpty()) {
            txtbay_sold.setText(linkedSold);
            txtbay_name.setText(linkedName);
        }
    }

    /**
     * Public with a single View argument, the form Android requires for a handler named in a
     * layout's onClick attribute. It opens his with the email and the linked name; the name is
     * null if the account listener has not delivered yet.
     */
    public void hbs(View view) {

        if(new check(getApplicationContext()).isconnecting()) {
            Intent hb = new Intent(this, his.class);
            hb.putExtra("email", userEmail);
            hb.putExtra("name", linkedName);
            startActivity(hb);
        } else {
            Toast.makeText(bay.this, "لا يوجد اتصال بالإنترنت !", Toast.LENGTH_LONG).show();
        }
    }
}
