/*
 * Lists the signed-in user's dialogues, read from Xchange/Users/<ID>/Dialogues in Firebase
 * Realtime Database, with ID taken from the "Settings" preferences. Each child event first does a
 * one-shot read of the partner's Name at Xchange/Users/<key>/Name. Only then does it edit five
 * parallel lists, which the adapter shows through messages; partners with no Name never get a row.
 * onCreate also starts ServiceN and sets the isMainActivityOpened flag, while onDestroy clears the
 * flag and detaches the dialogue listener. Tapping a row opens Dialogues with that row's link, idd
 * and name extras.
 */
package com.mivalix.xchange;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    final int PICKFILE_RESULT_CODE = 1;

    /**
     * messages backs the adapter. Every insert puts one entry at index 0 of messages, names,
     * links, ids and counts, so a row position reads the same dialogue from each list.
     */
    ArrayList<String> messages = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ArrayList<String> links = new ArrayList<>();
    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> counts = new ArrayList<>();

    Button Upload;
    Button Download;

    View h1;
    View h2;
    View h3;

    TextView headerText1;
    TextView headerText2;
    TextView headerText3;

    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference myRef = database.getReference("Xchange");

    String Url;

    ListView chats;
    ArrayAdapter<String> adapter;

    /**
     * The dialogue list's query and its listener, removed in onDestroy.
     */
    Query query;
    ChildEventListener listener;

    private StorageReference mStorageRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        chats = findViewById(R.id.list_dialogues);

        mStorageRef = FirebaseStorage.getInstance().getReference();

        // Started on each onCreate; ServiceN attaches its dialogue listener only once per
        // instance, so repeated starts add no further listeners.
        startService(new Intent(this, ServiceN.class));

        h1 = findViewById(R.id.lay1);
        // Both headers include a layout with the same textView25 id, so the lookup is scoped to
        // each header view rather than to the activity.
        headerText1 = h1.findViewById(R.id.textView25);
        headerText1.setText("Диалоги");

        h2 = findViewById(R.id.lay2);
        headerText2 = h2.findViewById(R.id.textView25);
        headerText2.setText("Быстрый доступ");

        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);

        SharedPreferences.Editor ed = pref.edit();
        // Marks the activity as open; onDestroy writes false under the same key.
        ed.putBoolean("isMainActivityOpened", true);
        ed.apply();

        // The adapter renders only messages; the other four lists are read by position when a row
        // is clicked.
        adapter = new ArrayAdapter<String>(MainActivity.this, R.layout.listview, messages);

        chats.setAdapter(adapter);

        // Replaces the reference from the field initializer with the user's own Dialogues node;
        // with no stored ID the path uses "0".
        myRef = database.getReference("Xchange").child("Users").child(pref.getString("ID", "0")).child("Dialogues");

        // Children arrive ordered by their time value, but each becomes a row at index 0 only
        // after its Name read completes, so row order follows the order in which those reads
        // finish.
        query = myRef.orderByChild("time");

        listener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot snapshot, String previousChildName) {

                // A dialogue's key is the partner's user ID, so the partner's display name is read
                // from their own Users entry.
                final DatabaseReference ref = database.getReference("Xchange").child("Users").child(snapshot.getKey()).child("Name");

                // Every added child resets this, so the child added last decides whether the list
                // or the textView29 placeholder shows. For example, with two dialogues where the
                // last one has no link, the list is hidden.
                if(snapshot.child("link").getValue()!=null) {
                    chats.setVisibility(View.VISIBLE);
                    findViewById(R.id.textView29).setVisibility(View.GONE);
                }
                else {
                    chats.setVisibility(View.GONE);
                    findViewById(R.id.textView29).setVisibility(View.VISIBLE);
                }

                // The single-value listener fires once and does not follow the Name afterwards;
                // the change handler below re-reads it, so a rename appears once the dialogue
                // itself changes.
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot1) {

                        // A partner with no Name gets no row in any list, which is why the change,
                        // removal and move handlers allow indexOf to return -1.
                        if(snapshot1.getValue()!=null){

                            ids.add(0, snapshot.getKey());
                            // counts keeps the raw messages string, at the same index as the label
                            // built below.
                            counts.add(0, snapshot.child("messages").getValue(String.class));
                            links.add(0, snapshot.child("link").getValue(String.class));
                            names.add(0, snapshot1.getValue(String.class));
                            // This label rule is shared by all three handlers. A count of "0"
                            // shows the bare name; for name "Ann" with count "3", the row shows
                            // the name plus a suffix carrying 3.
                            if(snapshot.child("messages").getValue(String.class).equals("0")){
                                messages.add(0 ,snapshot1.getValue(String.class));
                            }else{
                                messages.add(0, snapshot1.getValue(String.class) + " (новые собщения: " + snapshot.child("messages").getValue() + ")");
                            }
                            // Notified only after all five lists hold the new row, so click
                            // positions match what is drawn.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onChildChanged(@NonNull final DataSnapshot snapshot, String previousChildName) {

                final DatabaseReference ref = database.getReference("Xchange").child("Users").child(snapshot.getKey()).child("Name");

                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot1) {

                        // When the partner has no Name, a changed dialogue keeps its old row and
                        // count.
                        if(snapshot1.getValue()!=null){

                            // The row index comes from ids before ids.remove shifts it, and is
                            // then used to drop the matching row of each list.
                            int i = ids.indexOf(snapshot.getKey());

                            // A dialogue with no row yet (its name came after it) has none to
                            // drop. Then all five get the dialogue re-added at index 0, moving it
                            // to the top.
                            if (i != -1) {
                                // ids is trimmed by value, dropping the first entry equal to the
                                // key, while the other lists drop index i.
                                ids.remove(snapshot.getKey());
                                counts.remove(i);
                                messages.remove(i);
                                links.remove(i);
                                names.remove(i);
                            }
                            // The count used here is the new one, so a counter set back to "0"
                            // drops the suffix from the row.
                            if(snapshot.child("messages").getValue(String.class).equals("0")){
                                messages.add(0 ,snapshot1.getValue(String.class));
                            }else{
                                messages.add(0, snapshot1.getValue(String.class) + " (новые собщения: " + snapshot.child("messages").getValue() + ")");
                            }

                            ids.add(0, snapshot.getKey());
                            counts.add(0, snapshot.child("messages").getValue(String.class));
                            links.add(0, snapshot.child("link").getValue(String.class));
                            names.add(0, snapshot1.getValue(String.class));

                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onChildRemoved(@NonNull final DataSnapshot snapshot) {

                DatabaseReference ref = database.getReference("Xchange").child("Users").child(snapshot.getKey()).child("Name");

                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot1) {

                        // Position is read once the lookup completes, as other lookups may have
                        // moved the row meanwhile; a dialogue that never got a row has none.
                        final int position = ids.indexOf(snapshot.getKey());

                        // If the partner's Name is gone by the time this read completes, the row
                        // stays in the lists.
                        if(snapshot1.getValue()!=null && position != -1){

                            messages.remove(position);
                            names.remove(position);
                            links.remove(position);
                            counts.remove(position);
                            ids.remove(snapshot.getKey());

                            adapter.notifyDataSetChanged();

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onChildMoved(@NonNull final DataSnapshot snapshot, String previousChildName) {

                // The dialogue is removed and re-inserted at index 0 once the lookup completes.
                DatabaseReference ref = database.getReference("Xchange").child("Users").child(snapshot.getKey()).child("Name");

                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot1) {

                        if(snapshot1.getValue()!=null){

                            // Position is read here, not when the event arrived: onChildChanged's
                            // lookup may have moved the row in between.
                            final int position = ids.indexOf(snapshot.getKey());
                            if (position != -1) {
                                ids.remove(snapshot.getKey());
                                counts.remove(position);
                                messages.remove(position);
                                links.remove(position);
                                names.remove(position);
                            }
                            ids.add(0, snapshot.getKey());
                            counts.add(0, snapshot.child("messages").getValue(String.class));
                            links.add(0, snapshot.child("link").getValue(String.class));
                            names.add(0, snapshot1.getValue(String.class));
                            if(snapshot.child("messages").getValue(String.class).equals("0")){
                                messages.add(0 ,snapshot1.getValue(String.class));
                            }else{
                                messages.add(0, snapshot1.getValue(String.class) + " (новые собщения: " + snapshot.child("messages").getValue() + ")");
                            }

                            adapter.notifyDataSetChanged();

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Shown when the database cancels the dialogue query, for example when reading the
                // node is refused; nothing retries the query.
                Toast.makeText(MainActivity.this, "Ошибка!", Toast.LENGTH_LONG).show();
            }
        });

        chats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These are the same three extras that ServiceN's notification and Page.Writel
                // pass to Dialogues. Position indexes links, ids and names together because every
                // update keeps them aligned.
                Intent i = new Intent(MainActivity.this, Dialogues.class);
                i.putExtra("link", links.get(position));
                i.putExtra("idd", ids.get(position));
                i.putExtra("name", names.get(position));
                startActivity(i);
            }
        });

    }

    /**
     * Takes a View only to fit the click-handler signature; the argument is not read.
     */
    public void Search(View v){
        Intent i = new Intent(MainActivity.this, Search.class);
        startActivity(i);
    }

    public void Set(View v){
        Intent i = new Intent(MainActivity.this, Settings.class);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("isMainActivityOpened", false);
        e.apply();

        // Detaches only the dialogue listener; one-shot Name reads already issued may still
        // complete and change the lists.
        query.removeEventListener(listener);
    }
}
