/*
 * Shows the codes saved for the account under "mmise/<email>/cob", inside the database node named
 * by the "histem" preference. Each card read by addCard is added to the list and also mirrored
 * into preferences as "cob<index>" plus "nc", which the item click uses to find the tapped code.
 * Tapping an item offers to copy the code to the clipboard or to delete it from the list, the
 * database and the preference mirror, shifting the later entries down.
 */
package com.dorsavik.mobilealg;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.Iterator;

public class his extends AppCompatActivity {
        SharedPreferences prefs ;
        ListView lst_his;

        /// accounts ///
        private String email,name,lstcob,code,type,rootKey;
        /**
         * count is the next free mirror index, savedCount is the "nc" value read on each tap, and
         * index walks the mirror while entries are shifted.
         */
        int index,count,savedCount;
        ArrayList<select> list;
        his_adapter adapter;
        TextView txt_his;

        private DatabaseReference root;
        private ChildEventListener cardsListener;

        private ClipboardManager clip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /// connect the java that is the logic of everything with the xml which is the desighn and shapes

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_his);
        /// to block the elements conflict in the mobile screen
        /// Allow to cancel auto rotation screen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /////Initialization//////////////
        /////////////////////////////////
        /////////////////////////////////
        //email of the account, used as its key in the database
        email = getIntent().getStringExtra("email");
        /////////////////////////////////
        //name of the client
        name = getIntent().getStringExtra("name");
        /////////////////////////////////
        prefs = getSharedPreferences("savefile",MODE_PRIVATE);
        // All database paths below hang under this key, which is "non" when nothing is saved.
        rootKey = prefs.getString("histem", "non");
        /////////////////////////////////
        root = FirebaseDatabase.getInstance().getReference();
        ////////////////////////////////
        // name of the client
        txt_his = findViewById(R.id.txt_his);
        //////////////////////////////////////////////
        //////////////////////////////////////////////
        //////////////////////////////////////////////
        lst_his = findViewById(R.id.lst_his);
        clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        /// this affect the name of the client on the first page
        txt_his.setText(name);

        root = root.child(rootKey);

        ///Initialization of the array
        count = 0;
        // With count reset to 0, the list and the mirror are rebuilt from index 0 as cards arrive
        // on each opening.
        list = new ArrayList<>();
        adapter = new his_adapter(this,R.layout.item,list);
        lst_his.setAdapter(adapter);

        cardsListener = root.child("mmise").child(email).child("cob").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            // onChildAdded fires once for each existing card when the listener attaches, then
            // again for each new one.
            addCard(dataSnapshot);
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

        lst_his.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The code is taken from the mirror by list position, so list and mirror indexes
                // must stay in step; a missing entry yields "n".
                lstcob = prefs.getString("cob"+Integer.toString(position),"n");
                // nc holds the index that addCard wrote last, not the number of cards: with three
                // cards it is "2".
                savedCount = Integer.parseInt(prefs.getString("nc","0"));
            AlertDialog.Builder confirm = new AlertDialog.Builder(his.this);
            confirm.setTitle(lstcob)

                    .setPositiveButton("نسخ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipData cob_num = ClipData.newPlainText("l",lstcob);
                            clip.setPrimaryClip(cob_num);
                            Toast.makeText(his.this, "تم نسخ الرقم", Toast.LENGTH_LONG).show();

                        }
                    }).setNegativeButton("حذف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // When offline, nothing is deleted and a toast is shown.
                    if(new check(getApplicationContext()).isconnecting()){
                    index = position;

                    // The row is removed locally at once, then removeValue deletes the database
                    // child whose key is the code.
                    list.remove(position);
                    adapter.notifyDataSetChanged();
                    count--;

                    /// delete the code from the database
                    root.child("mmise").child(email).child("cob").child(lstcob).removeValue();


                    // For three cards (nc "2") with position 0 tapped, index 0 takes cob1, index 1
                    // takes cob2, the loop stops at 2 and nc becomes "1". With nc at 0 nothing is
                    // shifted and nc is left unchanged.
                    if (savedCount > 0){

                        // shift the saved codes after the removed one down by one
                        while (index < savedCount) {
                            // Each step copies the next entry down one slot; apply writes to disk
                            // in the background, but later reads through the same preferences
                            // object already see the new value.
                            lstcob = prefs.getString("cob"+Integer.toString(index+1),"n");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("cob"+Integer.toString(index),lstcob);
                            editor.apply();
                            index ++;
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("nc",Integer.toString(savedCount-1));
                        editor.apply();


                    }}else {Toast.makeText(his.this, "لا يوجد اتصال بالإنترنت !" , Toast.LENGTH_LONG).show();}
                }
            }).show();
        }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        root.child("mmise").child(email).child("cob").removeEventListener(cardsListener);
    }

    private void addCard(DataSnapshot ds){

    // Each card's children are read in pairs by position, the code first and then the type.
    Iterator iterator = ds.getChildren().iterator();

        while (iterator.hasNext()){
            code = (String) ((DataSnapshot)iterator.next()).getValue();
            type = (String) ((DataSnapshot)iterator.next()).getValue();

            // Entries with an empty type are neither listed nor mirrored.
            if (!type.isEmpty()){

                SharedPreferences.Editor editor = prefs.edit();
                // nc is written before count is incremented, so it ends up as the last index used.
                editor.putString("nc",Integer.toString(count));
                editor.putString("cob"+Integer.toString(count),code);
                editor.apply();

                /// add the item to the list
                list.add(new select(type,code));
                adapter.notifyDataSetChanged();

                count ++;
            }




        }

    }
}
