/*
 * Runs in the background, following the user's Dialogues node ordered by time. It posts a
 * notification whenever an added, changed or removed dialogue has a messages count other than "0"
 * and its partner has a Name. Each notification's id is kept per dialogue link in the "Settings"
 * preferences, so later updates of the same dialogue replace its notification instead of stacking.
 * Tapping one opens Dialogues with the same link, idd and name extras that MainActivity passes.
 */
package com.mivalix.xchange;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class ServiceN extends Service {

    /**
     * Holds the last id worked out by notificate; it is reloaded from the preferences on every
     * call, so its value between calls is not relied on.
     */
    int notificationCount = 0;

    /**
     * Guards onStartCommand so that repeated startService calls, such as those from MainActivity
     * and MyReceiver, attach one listener per instance.
     */
    boolean listening = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!listening)
        listener();
        // START_STICKY has the system recreate the service after it is killed. The new instance
        // starts with listening false and attaches again.
        return START_STICKY;
    }

    public void listener(){
        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        SharedPreferences r = getSharedPreferences("Settings", MODE_PRIVATE);

        // The ID is read once here; the listener keeps watching this user's node for the life of
        // the instance, even if the stored ID changes.
        DatabaseReference myRef = database.getReference("Xchange").child("Users").child(r.getString("ID", "0")).child("Dialogues");

        Query query = myRef.orderByChild("time");

        query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull final DataSnapshot snapshot, @Nullable String previousChildName) {

                final DatabaseReference ref = database.getReference("Xchange").child("Users").child(snapshot.getKey()).child("Name");

                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot1) {

                        if(snapshot1.getValue()!=null){

                            // For partner "Ann" and count "2", the notification's title is Ann and
                            // its text ends with 2; a count of "0" posts nothing.
                            if(!snapshot.child("messages").getValue(String.class).equals("0")) notificate(snapshot1.getValue(String.class), snapshot.child("messages").getValue(String.class), snapshot.getKey(), snapshot.child("link").getValue(String.class));

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onChildChanged(@NonNull final DataSnapshot snapshot, @Nullable String previousChildName) {

                final DatabaseReference ref = database.getReference("Xchange").child("Users").child(snapshot.getKey()).child("Name");

                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot1) {

                        if(snapshot1.getValue()!=null){

                            if(!snapshot.child("messages").getValue(String.class).equals("0")) notificate(snapshot1.getValue(String.class), snapshot.child("messages").getValue(String.class), snapshot.getKey(), snapshot.child("link").getValue(String.class));

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

            }

            @Override
            public void onChildRemoved(@NonNull final DataSnapshot snapshot) {

                final DatabaseReference ref = database.getReference("Xchange").child("Users").child(snapshot.getKey()).child("Name");

                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot1) {

                        if(snapshot1.getValue()!=null){

                            if(!snapshot.child("messages").getValue(String.class).equals("0")) notificate(snapshot1.getValue(String.class), snapshot.child("messages").getValue(String.class), snapshot.getKey(), snapshot.child("link").getValue(String.class));

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        listening = true;

    }

    public void notificate(String Name, String count, String key, String link){
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(Name)
                .setContentText("Новые сообщения: " + count)
                .build();
        final SharedPreferences r = getSharedPreferences("Settings", MODE_PRIVATE);
        // The next id: one more than the last given, which "Settings" keeps, so that a new
        // instance goes on from there.
        notificationCount = r.getInt("notificationCount", 0) + 1;
        // each dialogue link keeps the notification id it was first given
        if(!r.contains(link)){
            // For link A seen for the first time, A and the counter both store 1. A second call
            // for A computes 2 but skips this block and reuses 1, and link B then gets 2.
            SharedPreferences.Editor e = r.edit();
            e.putInt(link, notificationCount);
            e.putInt("notificationCount", notificationCount);
            e.apply();
        }

        Intent i = new Intent(this, Dialogues.class);
        i.putExtra("link", link);
        i.putExtra("idd", key);
        i.putExtra("name", Name);
        // apply() updates the in-memory preferences at once, so this read already sees an id
        // stored just above. FLAG_CANCEL_CURRENT with that request code replaces the dialogue's
        // earlier PendingIntent, so a tap carries the latest extras.
        notification.contentIntent = PendingIntent.getActivity(this, r.getInt(link, notificationCount), i, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Posting under the dialogue's stored id replaces its previous notification rather than
        // adding another.
        notificationManager.notify(r.getInt(link, notificationCount), notification);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and runs only as a started service.
        return null;
    }
}
