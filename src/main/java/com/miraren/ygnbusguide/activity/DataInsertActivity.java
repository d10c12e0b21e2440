/*
 * Gives a form that links one bus stop to a comma-separated list of bus line ids and hands the
 * pair to BusGuideAPIClient.insertRelationships. Typing in the stop id field looks the stop up in
 * the local database and shows its title. Saving checks that both fields parse as integers, shows
 * a progress dialog during the request, and clears the form on success. A parse failure shows a
 * format error, and no request is made.
 */
package com.miraren.ygnbusguide.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.util.BusGuideAPIClient;

public class DataInsertActivity extends AppCompatActivity {

    EditText edtBusStopId;
    EditText edtBusLineIds;
    TextView tvBusStopName;

    DatabaseAdapter dbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_insert);

        dbAdapter = new DatabaseAdapter(getApplicationContext());

        edtBusStopId = (EditText) findViewById(R.id.edt_bus_stop_id);
        edtBusLineIds = (EditText) findViewById(R.id.edt_bus_line_ids);
        tvBusStopName = (TextView) findViewById(R.id.tv_bus_stop_name);

        edtBusStopId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int busStopId = Integer.parseInt(s.toString());
                    // Non-numeric text throws NumberFormatException, and if getBusStopById yields
                    // null, getTitle throws. Both cases land in the catch, which blanks the shown
                    // name.
                    tvBusStopName.setText(dbAdapter.getBusStopById(busStopId).getTitle());
                } catch (Exception e) {
                    e.printStackTrace();
                    tvBusStopName.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int busStopId = Integer.parseInt(edtBusStopId.getText().toString());
                    // The raw text is sent unchanged; the split only checks it. For example,
                    // "12,40" splits into "12" and "40", both parse, and insertRelationships
                    // receives "12,40". The -1 limit keeps a trailing empty part, so the loop can
                    // reject it.
                    String busLineIds = edtBusLineIds.getText().toString();
                    String[] ids = edtBusLineIds.getText().toString().split(",", -1);

                    for (String id : ids) {
                        // Each part must be a bare integer. Spaces or an empty part, as in "12,
                        // 40", "12,,40" or "12,40,", throw and fall to the format error.
                        Integer.parseInt(id);
                    }

                    final ProgressDialog progressDialog = new ProgressDialog(DataInsertActivity.this);
                    // The dialog cannot be cancelled by the user; it closes only in onSuccess or
                    // onError.
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Processing...");
                    progressDialog.show();
                    BusGuideAPIClient.getInstance(DataInsertActivity.this).insertRelationships(busStopId, busLineIds, new BusGuideAPIClient.OnRequestFinishedListener() {
                        @Override
                        public void onSuccess() {
                            progressDialog.dismiss();
                            Toast.makeText(DataInsertActivity.this, "Success", Toast.LENGTH_SHORT).show();
                            tvBusStopName.setText("");
                            // Clearing this field fires its watcher, whose parse of "" fails, so
                            // the name is blanked a second time.
                            edtBusStopId.setText("");
                            edtBusLineIds.setText("");
                        }

                        @Override
                        public void onError(int errorCode) {
                            progressDialog.dismiss();
                            Toast.makeText(DataInsertActivity.this, "Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // Reached when either parse step throws, before the dialog is shown or any
                    // request is sent.
                    e.printStackTrace();
                    Toast.makeText(DataInsertActivity.this, "Data format error", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
