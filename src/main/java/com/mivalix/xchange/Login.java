/*
 * Runs the sign-in, registration, tag-choice and email-verification screens of one Activity, using
 * Firebase Auth for accounts, the Realtime Database under "Xchange" for profiles, and the
 * "Settings" shared preferences to carry the name and tag between steps. Buttons start async
 * Firebase calls, but all navigation goes through one auth state listener. With no user it shows
 * the login panel. With an unverified user it shows the tag or verification panel. With a verified
 * user it either writes the profile or loads it and checks for updates, then starts MainActivity.
 * Registration must go create account, then Apply a tag, then verification, so the listener finds
 * both Name and ID stored when it writes the profile.
 */
package com.mivalix.xchange;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Login extends AppCompatActivity implements View.OnClickListener {
    /**
     * Listener registered in onCreate and removed in onDestroy; verification also calls it
     * directly to re-evaluate the reloaded user.
     */
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    Button Sign_in, Reg;
    TextView text;
    EditText login, password, name, surname, tag;
    /**
     * isVerifying is true only between a verification button press and the profile write, and it
     * picks which branch the auth listener takes for a signed-in user.
     */
    private boolean isVerifying = false, signedOut = false;
    /**
     * id and Name hold the chosen tag and the "name surname" string while registration is in
     * progress.
     */
    private String id, Name, link;
    /**
     * Local update level compared with the server's Update/value; the update dialog appears only
     * when the server number is larger.
     */
    final long Upd_const = 3;

    /**
     * dialog is the non-cancelable spinner shown around every async call; update is the update
     * prompt built when the server reports a newer level.
     */
    AlertDialog dialog, update;
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Starts at Xchange/IDs, where Apply checks whether a tag is taken; the auth listener can
     * later reassign this field to a per-user path.
     */
    DatabaseReference myRef = database.getReference("Xchange").child("IDs");
    DatabaseReference UpRef = database.getReference("Xchange").child("Update");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //инициализируем экземпляр аутентификации
        mAuth = FirebaseAuth.getInstance();

        //это крутилка загрузки
        View Indialog = getLayoutInflater().inflate(R.layout.progressbar, findViewById(R.id.Bar));

        // Spinner dialog: the layout's button is hidden and canceling is disabled, so only code
        // can close it via hide().
        AlertDialog.Builder bu = new AlertDialog.Builder(this);
        Button bar = Indialog.findViewById(R.id.buttonBar);
        bar.setVisibility(View.GONE);
        bu.setView(Indialog);
        bu.setCancelable(false);
        dialog = bu.create();

        // Single decision point for navigation; it runs on every auth state change and on demand
        // from verification, and reads isVerifying to tell a fresh verification apart from an
        // ordinary sign-in or start-up.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
                   @Override
                   public void onAuthStateChanged(@NonNull final FirebaseAuth firebaseAuth) {
                       FirebaseUser user = firebaseAuth.getCurrentUser();//получаем текущего пользователя
                       if (user != null) {//юзер есть, то есть авторизован
                           if (user.isEmailVerified()) {//если он подтвержден, то идем к нужному месту
                               if (isVerifying) {
                                   // Verifying branch: registration data is taken from
                                   // preferences, so Apply must already have stored ID and
                                   // verification must have set isVerifying.
                                   final SharedPreferences sharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE);

                                   final FirebaseDatabase database = FirebaseDatabase.getInstance();
                                   final DatabaseReference myRef = database.getReference("Xchange");


                                   Map<String, Object> map = new HashMap<>();

                                   // Example: with ID "alex", Name "Ivan Petrov" and uid U, this
                                   // writes ID/U/id="alex", ID/U/name, IDs/alex/Name and
                                   // Users/alex/Name. The IDs entry is what makes Apply report the
                                   // tag as taken for later users.
                                   map.put("ID/" + user.getUid() + "/id", sharedPreferences.getString("ID", ""));
                                   map.put("ID/" + user.getUid() + "/name", sharedPreferences.getString("Name", ""));
                                   map.put("IDs/" + sharedPreferences.getString("ID", "") + "/Name", sharedPreferences.getString("Name", ""));
                                   map.put("Users/" + sharedPreferences.getString("ID", "") + "/Name", sharedPreferences.getString("Name", ""));


                                   // updateChildren applies all four paths in one multi-path
                                   // update, so the uid mapping and the tag entries are written
                                   // together.
                                   myRef.updateChildren(map);

                                   // Blanks the stored login and password; login was saved during
                                   // registration.
                                   SharedPreferences.Editor ed = sharedPreferences.edit();
                                   ed.putString("login", "");
                                   ed.putString("password", "");
                                   ed.apply();

                                   // Reset before leaving, so a later listener call in this
                                   // instance takes the ordinary sign-in branch.
                                   isVerifying = false;
                                   Intent intent = new Intent(Login.this, MainActivity.class);
                                   // NEW_TASK with CLEAR_TASK removes Login from the back stack,
                                   // so Back from MainActivity does not return here.
                                   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                   startActivity(intent);
                               } else {
                                   // Reassigns the shared myRef field, not a local, to
                                   // Xchange/ID/<uid>; Apply reads this same field for tag
                                   // lookups.
                                   myRef = database.getReference("Xchange").child("ID").child(user.getUid());
                                   // This read, the id read and the Update read below are not
                                   // chained, so these preference writes may finish before or
                                   // after the Update check starts MainActivity.
                                   myRef.child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                                       @Override
                                       public void onDataChange(@NonNull DataSnapshot snapshot) {
                                           SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
                                           SharedPreferences.Editor ed = sharedPref.edit();
                                           ed.putString("Name", snapshot.getValue(String.class));
                                           ed.apply();
                                       }

                                       // A failed read leaves the stored Name as it was.
                                       @Override
                                       public void onCancelled(@NonNull DatabaseError error) {

                                       }
                                   });

                                   // Copies the user's tag from ID/<uid>/id into the ID
                                   // preference, the key that the unverified branch and the
                                   // profile write both read.
                                   myRef.child("id").addListenerForSingleValueEvent(new ValueEventListener() {
                                       @Override
                                       public void onDataChange(@NonNull DataSnapshot snapshot) {
                                           SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
                                           SharedPreferences.Editor ed = sharedPref.edit();
                                           ed.putString("ID", snapshot.getValue(String.class));
                                           ed.apply();
                                       }

                                       @Override
                                       public void onCancelled(@NonNull DatabaseError error) {

                                       }
                                   });

                                   //проверка на обновы
                                   UpRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                       @Override
                                       public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                           // Example: Update/value of 4 exceeds Upd_const 3 and
                                           // shows the update dialog; 3 or less goes straight to
                                           // MainActivity through the else branch.
                                           long value = (long) dataSnapshot.child("value").getValue();
                                           if (value > Upd_const) {
                                               // The spinner is hidden so it does not sit under the
                                               // non-cancelable update dialog.
                                               dialog.hide();
                                               View updialog = getLayoutInflater().inflate(R.layout.update, findViewById(R.id.Upd));

                                               AlertDialog.Builder up = new AlertDialog.Builder(Login.this);
                                               Button Cance = updialog.findViewById(R.id.Cancel),
                                                       Updat = updialog.findViewById(R.id.Update);

                                               TextView txt = updialog.findViewById(R.id.textView24), txt2 = updialog.findViewById(R.id.textView23);

                                               // When nes2 is true, Cancel is hidden and the only
                                               // way on is the Update button.
                                               boolean required = (boolean) dataSnapshot.child("nes2").getValue();
                                               if (required)
                                                   Cance.setVisibility(View.GONE);

                                               // Cancel continues into the app the same way the
                                               // no-update branch and the show-failure path do: it
                                               // sets isOnRegister, then starts MainActivity with a
                                               // cleared task.
                                               Cance.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
                                                       SharedPreferences.Editor ed = sharedPref.edit();
                                                       ed.putBoolean("isOnRegister", true);
                                                       ed.apply();

                                                       Intent intent = new Intent(Login.this, MainActivity.class);
                                                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                       startActivity(intent);
                                                   }
                                               });

                                               Updat.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       // Opens the server-supplied link with ACTION_VIEW;
                                                       // the dialog stays open, so a required update still
                                                       // blocks the app when the user comes back.
                                                       Uri address = Uri.parse(dataSnapshot.child("link").getValue().toString());
                                                       Intent intent = new Intent(Intent.ACTION_VIEW, address);
                                                       startActivity(intent);
                                                   }
                                               });

                                               // Shows the fixed local version label beside the
                                               // server's version string, and the server's info2
                                               // text below it.
                                               txt.setText("Ваша версия: beta 1.2 | Новая версия: " + dataSnapshot.child("version").getValue().toString());
                                               txt2.setText(dataSnapshot.child("info2").getValue().toString());

                                               up.setView(updialog);
                                               up.setCancelable(false);

                                               update = up.create();
                                               // If show() throws, the user is sent to MainActivity
                                               // exactly as Cancel would do, instead of staying
                                               // stuck behind the spinner.
                                               try {
                                                   update.show();
                                               } catch (Exception e) {
                                                   SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
                                                   SharedPreferences.Editor ed = sharedPref.edit();
                                                   ed.putBoolean("isOnRegister", true);
                                                   ed.apply();

                                                   Intent intent = new Intent(Login.this, MainActivity.class);
                                                   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                   startActivity(intent);
                                               }
                                           } else {
                                               SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
                                               SharedPreferences.Editor ed = sharedPref.edit();
                                               ed.putBoolean("isOnRegister", true);
                                               ed.apply();

                                               Intent intent = new Intent(Login.this, MainActivity.class);
                                               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                               startActivity(intent);
                                           }
                                       }

                                       // A failed Update read hides the spinner and shows an
                                       // error, and the user stays on the current screen without
                                       // navigating.
                                       @Override
                                       public void onCancelled(@NonNull DatabaseError error) {
                                           dialog.hide();
                                           Toast.makeText(Login.this, "Ошибка!", Toast.LENGTH_LONG).show();
                                       }
                                   });
                               }
                           } else {//если он не подтвержден, то уведомляем его об этом.Подтверждение производится через
                               //почтовую ссылку письма.
                               if (isVerifying) {
                                   dialog.hide();
                                   Toast.makeText(Login.this, "Ваш аккаунт не подтвержден, нажмите на ссылку в письме!", Toast.LENGTH_LONG).show();
                               } else {
                                   //check profile
                                   dialog.hide();
                                   // Picks the panel by whether a tag is stored: with an empty ID
                                   // (for example just after account creation) the tag panel is
                                   // shown, otherwise the verification panel is shown.
                                   SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
                                   if (sharedPref.getString("ID", "").equals("")) {
                                       findViewById(R.id.Label).setVisibility(View.GONE);
                                       findViewById(R.id.login).setVisibility(View.GONE);
                                       findViewById(R.id.password).setVisibility(View.GONE);
                                       findViewById(R.id.loginscr).setVisibility(View.GONE);
                                       findViewById(R.id.progressscr).setVisibility(View.GONE);
                                       findViewById(R.id.tagscr).setVisibility(View.VISIBLE);
                                       findViewById(R.id.Verscr).setVisibility(View.GONE);
                                   } else {
                                       findViewById(R.id.Label).setVisibility(View.GONE);
                                       findViewById(R.id.login).setVisibility(View.GONE);
                                       findViewById(R.id.password).setVisibility(View.GONE);
                                       findViewById(R.id.progressscr).setVisibility(View.GONE);
                                       findViewById(R.id.loginscr).setVisibility(View.GONE);
                                       findViewById(R.id.tagscr).setVisibility(View.GONE);
                                       findViewById(R.id.Verscr).setVisibility(View.VISIBLE);
                                   }
                               }
                           }
                       } else {
                           // Skipped while verifying so that verification, which runs with a user,
                           // is not undone. Otherwise the login form is shown and the stored Name
                           // and ID are blanked, so they cannot carry over to a later account.
                           if (!isVerifying) {//если он не авторизован, то идет на страницу авторизации.
                               findViewById(R.id.progressscr).setVisibility(View.GONE);
                               findViewById(R.id.Label).setVisibility(View.VISIBLE);

                               findViewById(R.id.login).setVisibility(View.VISIBLE);
                               findViewById(R.id.password).setVisibility(View.VISIBLE);
                               findViewById(R.id.loginscr).setVisibility(View.VISIBLE);

                               SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
                               SharedPreferences.Editor ed = sharedPref.edit();

                               ed.putString("Name", "");
                               ed.putString("ID", "");
                               ed.apply();

                               signedOut = true;
                           }
                       }
                   }
               };
        // Adding the listener makes Firebase call it with the current state, which opens the right
        // panel on launch. Its view lookups use login_layout, set further down in this method.
        mAuth.addAuthStateListener(mAuthListener);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        Sign_in = findViewById(R.id.button);
        Reg = findViewById(R.id.register);

        login = findViewById(R.id.login);
        password = findViewById(R.id.password);

        tag = findViewById(R.id.tag);
        name = findViewById(R.id.name);
        surname = findViewById(R.id.surname);

        Sign_in.setOnClickListener(this);
        Reg.setOnClickListener(this);

        text = findViewById(R.id.Label);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the listener does not keep a destroyed Activity alive or touch its views.
        mAuth.removeAuthStateListener(mAuthListener);
    }

    public void onClick(View v) {
        // Both buttons need a non-blank email (trimmed) and a non-empty password (not trimmed);
        // otherwise the shared empty-fields toast is shown.
        if (!(login.getText().toString().trim().isEmpty() || password.getText().toString().isEmpty())) {
            switch (v.getId()) {
                // Success is handled by the auth state listener, which fires on sign-in; this
                // callback only handles failure by hiding the spinner.
                case R.id.button:
                    //нажали на кнопку входа

                        dialog.show();
                        //логин и пароль не могут быть пустыми, поэтому авторизуем.
                        mAuth.signInWithEmailAndPassword(login.getText().toString().trim(), password.getText().toString())
                                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (!task.isSuccessful()) {
                                            dialog.hide();
                                            Toast.makeText(Login.this, "Ошибка. Проверьте правильность введенного e-mail и пароля!", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                    break;
                case R.id.register:
                    //нажали на кнопку регистрация
                    if (!testspace(name.getText().toString().trim()) && !testspace(surname.getText().toString().trim())) {
                        if (!name.getText().toString().trim().equals("") && !surname.getText().toString().trim().equals("")) {
                            if (password.getText().toString().length() > 5) {
                                dialog.show();
                                // Example: name "Ivan" and surname "Petrov" give "Ivan Petrov",
                                // the value later written to the profile paths.
                                Name = name.getText().toString().trim() + " " + surname.getText().toString().trim();

                                //Создаем нового пользователя
                                mAuth.createUserWithEmailAndPassword(login.getText().toString().trim(), password.getText().toString())
                                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (task.isSuccessful()) {
                                                    //Убираем view
                                                    findViewById(R.id.Label).setVisibility(View.GONE);
                                                    findViewById(R.id.login).setVisibility(View.GONE);
                                                    findViewById(R.id.password).setVisibility(View.GONE);
                                                    findViewById(R.id.registerscr).setVisibility(View.GONE);
                                                    findViewById(R.id.tagscr).setVisibility(View.VISIBLE);

                                                    // Name is stored here and ID is stored in Apply; the
                                                    // verified branch of the auth listener needs both.
                                                    SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
                                                    SharedPreferences.Editor ed = sharedPref.edit();
                                                    ed.putString("Name", Name);
                                                    ed.putString("login", login.getText().toString().trim());

                                                    ed.putBoolean("isOnRegister", true);
                                                    ed.apply();
                                                    dialog.hide();
                                                } else {
                                                    dialog.hide();
                                                    Toast.makeText(Login.this, "Ошибка. Проверьте правильность введенного e-mail!", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                            } else {
                                Toast.makeText(this, "Пароль должен содержать не менее 6 символов!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, "Не оставляйте пустых полей!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Имя и фамилия не должны содержать пробелов!", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } else {
            Toast.makeText(this, "Не оставляйте пустых полей!", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shows the registration panel in place of the login panel and retitles the header label.
     */
    public void reg(View v) {
        findViewById(R.id.registerscr).setVisibility(View.VISIBLE);
        findViewById(R.id.loginscr).setVisibility(View.GONE);
        text.setText("Регистрация");
    }
    /**
     * Reverse of reg: brings back the login panel and its header text.
     */
    public void log(View v) {
        findViewById(R.id.loginscr).setVisibility(View.VISIBLE);
        findViewById(R.id.registerscr).setVisibility(View.GONE);
        text.setText("Вход");
    }

    /**
     * The spinner is hidden later by the auth listener's branches or by the failure path below.
     */
    public void verification(View v) {
        dialog.show();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            dialog.hide();
            Toast.makeText(Login.this, "Ошибка!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before reload so the listener takes the verifying branches; if reload fails it stays
        // true.
        isVerifying = true;

        //Reloading the user's state
        user.reload()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // reload refreshes isEmailVerified but does not fire an auth state
                            // change, so the listener is invoked directly with the refreshed
                            // state.
                            mAuthListener.onAuthStateChanged(mAuth);
                        } else {
                            dialog.hide();
                            Toast.makeText(Login.this, "Ошибка!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    /**
     * Claims a tag: it looks up <tag>/Name under myRef, stores the tag if that Name is absent,
     * then sends the verification email.
     */
    public void Apply(View v) {
        dialog.show();
        if (!tag.getText().toString().trim().equals("")) {
            try {
                // Firebase rejects child keys containing '.', '#', '$', '[' or ']' by throwing,
                // which the catch below turns into a message; for example "a.b" ends there.
                myRef.child(tag.getText().toString().trim()).child("Name").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Any existing Name under the tag means another profile has already
                        // claimed it.
                        if (snapshot.getValue() != null) {
                            dialog.hide();
                            Toast.makeText(Login.this, "Этот тег уже занят!", Toast.LENGTH_LONG).show();
                        } else {
                            //Убираем view
                            findViewById(R.id.tagscr).setVisibility(View.GONE);
                            findViewById(R.id.Verscr).setVisibility(View.VISIBLE);
                            // The tag goes into the ID preference, which the verified branch of
                            // the auth listener later writes to ID, IDs and Users.
                            id = tag.getText().toString().trim();
                            SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
                            SharedPreferences.Editor ed = sharedPref.edit();
                            ed.putString("ID", id);
                            ed.apply();

                            Ver();
                            dialog.hide();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        dialog.hide();
                        Toast.makeText(Login.this, "Ошибка!", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                dialog.hide();
                Toast.makeText(this, "Тег не может содержать #,  $,  [,  ],  .", Toast.LENGTH_LONG).show();
            }
        } else {
            dialog.hide();
            Toast.makeText(this, "Введите тег!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The send button is disabled until the send completes, whether it succeeds or fails, so
     * repeated taps cannot queue duplicate emails.
     */
    public void Ver() {
        findViewById(R.id.button10).setEnabled(false);
        FirebaseUser user = mAuth.getCurrentUser();
        user.sendEmailVerification().addOnCompleteListener(this, new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful()) {
                    Toast.makeText(Login.this, "Подтверждающий email отправлен на " + user.getEmail(), Toast.LENGTH_LONG).show();
                    findViewById(R.id.button10).setEnabled(true);
                } else {
                    Toast.makeText(Login.this, "Провал попытки отправления подтверждающего email!", Toast.LENGTH_LONG).show();
                    findViewById(R.id.button10).setEnabled(true);
                }
            }
        });
    }

    /**
     * Resend button handler; it sends another verification email to the current user.
     */
    public void Mail(View v) {
        Ver();
    }

    /**
     * Returns true if the string has a space character (U+0020) anywhere; tabs and other
     * whitespace do not count. Callers trim first, so only inner spaces count: "Ivan" gives false,
     * "Ivan P" gives true.
     */
    public boolean testspace(String name2) {
        Pattern p1 = Pattern.compile(" ");
        Matcher m1 = p1.matcher(name2);
        return m1.find();
    }
}
