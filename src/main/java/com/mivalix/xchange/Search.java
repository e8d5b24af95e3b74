/*
 * Searches users listed under Xchange/IDs by compiling the typed text as a case-insensitive
 * regular expression and testing it against each entry's Name and its key, shown as a tag. find()
 * clears the results, detaches any earlier listener and attaches a child listener that delivers
 * every entry, so filtering happens on the device. results and ids stay parallel. Tapping a result
 * opens Page with that entry's key, and all() lists every entry.
 */
package com.mivalix.xchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Search extends AppCompatActivity {

    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference myRef = database.getReference("Xchange").child("IDs");

    /**
     * Set after the first find so the next one detaches the earlier listener before the lists are
     * cleared; otherwise old callbacks would keep appending to the new results.
     */
    boolean listening = false;

    Query ref;
    Query ref2;

    private ChildEventListener listener2;
    private ChildEventListener listener;

    ArrayAdapter<String> adapter;

    /**
     * Display strings and keys are kept at the same positions; the click handler reads ids by
     * position.
     */
    ArrayList<String> results = new ArrayList<>();
    ArrayList<String> ids = new ArrayList<>();

    EditText text;

    ListView list;

    LinearLayout search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ref = myRef;
        ref2 = ref;

        adapter = new ArrayAdapter<String>(this, R.layout.listview_white, results);

        text = findViewById(R.id.Text);
        list = findViewById(R.id.List);
        search = findViewById(R.id.Searching);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(Search.this, Page.class);
                i.putExtra("id", ids.get(position));
                startActivity(i);
            }
        });
    }

    public void find(View v){

        // Empty input does nothing, not even detaching the current listener.
        if(!text.getText().toString().equals("")) {
            if(listening) ref.removeEventListener(listener);

            // Input starting with a digit is rejected with a toast and no listener is attached,
            // though the previous one has already been detached.
            if(Character.isDigit(text.getText().toString().charAt(0))) Toast.makeText(this, "Нельзя начинать с цифры!", Toast.LENGTH_SHORT).show();
            else{

                list.setVisibility(View.GONE);
                search.setVisibility(View.VISIBLE);

                findViewById(R.id.textView17).setVisibility(View.GONE);

                results.clear();
                adapter.notifyDataSetChanged();
                ids.clear();

            // onChildAdded fires once for every existing child in key order, and again for entries
            // added later, until the listener is removed.
            listener = ref.orderByKey().addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

                    // "Nothing found" shows until a first entry matches.
                    if(results.isEmpty()) findViewById(R.id.textView17).setVisibility(View.VISIBLE);

                    String name = snapshot.child("Name").getValue(String.class);
                    String id = snapshot.getKey();

                    // Keeps an entry whose name and tag both match from being added twice.
                    boolean matched = false;

                    try{
                        // The pattern is read from the field at each callback, so text edited
                        // after find() is what later children are tested against.
                        if(test(name, text.getText().toString().trim()) ){

                            results.add(name + " (тег: " + id + ")");
                            adapter.notifyDataSetChanged();
                            ids.add(id);

                            matched = true;

                            findViewById(R.id.textView17).setVisibility(View.GONE);
                            list.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception e){
                        // An invalid pattern such as an unclosed "[" makes Pattern.compile throw;
                        // the listener is then detached, so later children are not tested.
                        Toast.makeText(Search.this, "Нельзя вводить +, {, }, /, [", Toast.LENGTH_SHORT).show();
                        ref.removeEventListener(listener);
                    }

                    // The tag is tested only when it differs from the name, which was already
                    // tested above.
                    if(!name.equals(id))
                        try{
                            if(test(id, text.getText().toString().trim())&&!matched){

                                results.add(name + " (тег: " + id + ")");
                                adapter.notifyDataSetChanged();
                                ids.add(id);

                                findViewById(R.id.textView17).setVisibility(View.GONE);
                                list.setVisibility(View.VISIBLE);
                            }
                        }catch (Exception e){
                            Toast.makeText(Search.this, "Нельзя вводить +, {, }, /, [", Toast.LENGTH_SHORT).show();
                            ref.removeEventListener(listener);
                        }

                    // Hides the searching indicator as soon as the first entry is processed,
                    // whether it matched or not.
                    search.setVisibility(View.GONE);

                }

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

            listening = true;
        }

    }

    /**
     * find() accepts a match anywhere in str, ignoring case, Cyrillic included. For example,
     * pattern "ch" matches "Xchange".
     */
    public boolean test(String str, String pattern){
        // The user text is compiled unescaped, so metacharacters apply: "a.n" matches "Ann".
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher m = p.matcher(str);
        return m.find();
    }

    public void all(View v){
        // "$" matches at the end of every string, so it passes the empty and digit checks and
        // matches each Name.
        text.setText("$");
        find(null);
        // Cleared right after find() returns, while the listener keeps reading the field as each
        // entry arrives.
        text.setText("");
    }

}
