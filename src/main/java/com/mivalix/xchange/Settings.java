/*
 * Lets the stored user edit the profile Description, and signs the user out. onCreate builds the
 * reference from the stored ID and fills the field with one read. Save writes the trimmed text to
 * that same reference. Exit signs out of Firebase Auth and starts Login as the only activity in a
 * new task.
 */
package com.mivalix.xchange;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * The stored user's Description, which Page shows, kept at Xchange/Users/<ID>/Description, and
 * signing out.
 */
public class Settings extends AppCompatActivity {

    FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Set in onCreate because the path needs the stored ID, which defaults to "0".
     */
    DatabaseReference myRef;

    EditText Description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Description = findViewById(R.id.Description);

        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
        myRef = database.getReference("Xchange").child("Users").child(pref.getString("ID", "0")).child("Description");

        // One read, not a listener, so later edits made elsewhere do not overwrite what the user
        // is typing.
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Description.setText(snapshot.getValue(String.class));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    public void Save(View v) {
        // The toast is shown at once and does not wait for the write to finish.
        myRef.setValue(Description.getText().toString().trim());
        Toast.makeText(this, "Сохранено!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Login, started anew, hears that no user is signed in and clears the stored profile.
     */
    public void Exit(View v) {
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(Settings.this, Login.class);
        // NEW_TASK with CLEAR_TASK removes the signed-in screens, so Back from Login cannot return
        // to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
