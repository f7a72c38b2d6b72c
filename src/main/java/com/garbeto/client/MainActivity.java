/*
 * Builds the connection screen from its layout and, when connect runs, copies the server IP, port,
 * chosen orientation and two checkbox states into an intent that starts DashActivity.
 */
package com.garbeto.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /** Opens the dash of the server entered on this screen */
    public void connect(View view) {
        Intent intent = new Intent(this, DashActivity.class);
        intent.putExtra("serverIP", ((EditText) findViewById(R.id.serverip)).getText().toString());
        intent.putExtra("serverPort", ((EditText) findViewById(R.id.serverport)).getText().toString());
        // The spinner's selected item is sent as its display text, so position 2 gives "Landscape
        // Reversed" and the dash receives a label, not an index.
        intent.putExtra("orientation", ((Spinner) findViewById(R.id.orientation)).getSelectedItem().toString());
        intent.putExtra("saveLast", ((CheckBox) findViewById(R.id.savelast)).isChecked());
        intent.putExtra("alwaysKeepOn", ((CheckBox) findViewById(R.id.alwayskeepon)).isChecked());
        startActivity(intent);
    }
}
