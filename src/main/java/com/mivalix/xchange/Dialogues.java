/*
 * Shows one chat between the stored user and another user, and sends new messages into it.
 * onCreate reads the dialogue link and the other user's ID from the Intent, and reads the stored
 * ID and Name from the "Settings" preferences. When the link is not "0", it clears the stored
 * user's unread count and calls listen(), which fills the list from Xchange/<link>. Send pushes
 * each message under that link, then rewrites both users' Dialogues entries in a single update.
 * Those entries hold the shared link, the unread count and the time.
 */
package com.mivalix.xchange;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Chat with the user whose ID arrives as extra "idd" and Name as "name". The messages are kept
 * under Xchange/<link>; link "0" means the two have no dialogue yet, and the first message makes
 * one.
 */
public class Dialogues extends AppCompatActivity {

    FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Root node for every path in this class: message lists sit directly under it, and per-user
     * dialogue entries sit under Users.
     */
    DatabaseReference myRef = database.getReference("Xchange");

    /**
     * Backing list of the adapter; listen() appends to it and nothing else changes it.
     */
    ArrayList<String> messages = new ArrayList<>();
    ArrayAdapter<String> adapter;

    EditText text;

    /**
     * link is the message-list key, or "0" until one exists; idd is the other user's ID; id and
     * Name belong to the stored user and come from preferences.
     */
    String link, idd, id, Name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogues);

        Intent i = getIntent();
        link = i.getStringExtra("link");
        idd = i.getStringExtra("idd");
        ((TextView) findViewById(R.id.Name)).setText(i.getStringExtra("name"));

        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
        // With no stored ID, "0" is used as the ID in every path below.
        id = pref.getString("ID", "0");
        Name = pref.getString("Name", "");

        text = findViewById(R.id.Text);
        adapter = new ArrayAdapter<String>(this, R.layout.listview, messages);
        ((ListView) findViewById(R.id.List)).setAdapter(adapter);

        // With link "0" there is nothing to read and no count to clear; Send attaches the listener
        // once it has made a link.
        if (!link.equals("0")) {
            // Opening the dialogue reads its new messages.
            myRef.child("Users").child(id).child("Dialogues").child(idd).child("messages").setValue("0");
            // listen() runs at most once per screen: either here, or in Send when the first
            // message creates the link.
            listen();
        }
    }

    /**
     * Shows each message as "<sender's Name>: <text>", in the order sent, and each new one as it
     * comes.
     */
    private void listen() {
        // A child listener reports every child already present once, then each child added later,
        // so old and new messages arrive through the same callback.
        myRef.child(link).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // A message without "name" or "text" shows the word null in that place, because
                // Java string concatenation renders null that way.
                messages.add(snapshot.child("name").getValue(String.class) + ": " + snapshot.child("text").getValue(String.class));
                // The adapter is told after each add so the list redraws with the new row.
                adapter.notifyDataSetChanged();
            }

            // Edited, removed and moved messages, and cancelled reads, leave the shown list
            // unchanged.
            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    public void Send(View v) {
        // Trimming makes whitespace-only input count as empty; " " gets the toast and sends
        // nothing.
        String s = text.getText().toString().trim();
        if (s.equals("")) {
            Toast.makeText(this, "Введите сообщение!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The first send in a new dialogue makes the link: push().getKey() generates a unique key
        // on the client without writing anything. The listener is attached before the message is
        // written.
        if (link.equals("0")) {
            link = myRef.push().getKey();
            listen();
        }

        Map<String, Object> message = new HashMap<>();
        message.put("name", Name);
        message.put("text", s);
        // push() gives each message its own generated key under the link, so listen() shows the
        // messages in the order they were sent.
        myRef.child(link).push().setValue(message);
        text.setText("");

        // Both entries are written in one update, after the other's count is read, so that the
        // send adds one to it.
        myRef.child("Users").child(idd).child("Dialogues").child(id).child("messages").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The count is stored as a String. It is null when the receiver has no entry yet,
                // which makes it 1; "1" becomes "2".
                String count = snapshot.getValue(String.class);
                // Both entries get the same time, so each user's list puts this dialogue first.
                long time = System.currentTimeMillis();

                Map<String, Object> map = new HashMap<>();
                map.put("Users/" + id + "/Dialogues/" + idd + "/link", link);
                // The sender's own count is "0" because the sender has seen every message in the
                // dialogue.
                map.put("Users/" + id + "/Dialogues/" + idd + "/messages", "0");
                map.put("Users/" + id + "/Dialogues/" + idd + "/time", time);
                map.put("Users/" + idd + "/Dialogues/" + id + "/link", link);
                map.put("Users/" + idd + "/Dialogues/" + id + "/messages", String.valueOf(count == null ? 1 : Long.parseLong(count) + 1));
                map.put("Users/" + idd + "/Dialogues/" + id + "/time", time);
                // updateChildren writes all six paths as one multi-path update, so the two entries
                // never disagree on the link.
                myRef.updateChildren(map);
            }

            // If the read is cancelled, the message is already written but neither entry is
            // updated.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
