/*
 * Shows another user's profile, whose ID arrives as the "id" extra. Name and Description are read
 * once from Xchange/Users/<id> while a non-cancelable progress dialog is shown; the Description
 * read dismisses it, or its button closes the screen. The screen also reads the link of the
 * current user's dialogue with that user. Writel hands the id, name and link to Dialogues and
 * closes the profile.
 */
package com.mivalix.xchange;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Page extends AppCompatActivity {

    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference myRef = database.getReference("Xchange").child("Users");

    private ValueEventListener listener;

    /**
     * Keeps its initial value unless the dialogue entry has a link; Writel then sends "0" instead.
     */
    String link = "";

    TextView Name;
    TextView Description;
    String name;

    SharedPreferences pref;

    private String id;

    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        View view = getLayoutInflater().inflate(R.layout.progressbar, findViewById(R.id.Bar));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Button button = view.findViewById(R.id.buttonBar);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        builder.setView(view);
        // Back cannot dismiss the dialog; only the Description read or the button, which finishes
        // the activity, ends the wait.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();

        Name = findViewById(R.id.Name);
        Description = findViewById(R.id.Description);

        pref = getSharedPreferences("Settings", MODE_PRIVATE);

        Intent i = getIntent();
        // All three reads below are built on this ID.
        id = i.getStringExtra("id");

        final DatabaseReference ref1 = myRef.child(id).child("Name");

        ref1.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Name.setText(snapshot.getValue(String.class));
                // Kept for Writel, which passes null if tapped before this read returns.
                name = snapshot.getValue(String.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        DatabaseReference ref = myRef.child(id).child("Description");

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Description.setText(snapshot.getValue(String.class));
                // Only the Description load dismisses the dialog, so Name may still fill in
                // afterwards.
                dialog.dismiss();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // myRef now points to the current user's dialogue with this profile instead of the Users
        // node; with no stored ID the path uses "0".
        myRef = database.getReference("Xchange").child("Users").child(pref.getString("ID", "0")).child("Dialogues")
                .child(id);

        myRef.child("link").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.getValue()!=null){
                    link = snapshot.getValue(String.class);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    public void Writel(View v){
        Intent i = new Intent(Page.this, Dialogues.class);
        i.putExtra("idd", id);
        i.putExtra("name", name);
        // A missing link, whether there is no dialogue yet or the read is still pending, reaches
        // Dialogues as "0".
        if(!link.equals("")) i.putExtra("link", link);
        else i.putExtra("link", "0");
        startActivity(i);
        // Finished so that going back from Dialogues skips this profile.
        finish();
    }
}
