/*
 * Shows a list of zones with their available, occupied and total counts, loaded by one POST to the
 * zones endpoint when the screen is created. A handler loop refreshes the internet and GPS icons
 * every 7 seconds until the activity is destroyed. The menu icon and the menu panel both open
 * MenuPrincipal and close this screen, while back dismisses a pending load and cancels its
 * requests.
 */
package net.cydevex.megatur.taxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import net.cydevex.megatur.adapter.ZonaAdapter;
import net.cydevex.megatur.model.Zona;
import net.cydevex.megatur.util.ConnectionDetector;
import net.cydevex.megatur.util.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zonas extends Activity {

    private String TAG = this.getClass().getSimpleName();
    private ImageView iv_menu, iv_wifi, iv_gps, iv_logout;
    private ImageView iv_wifi_off, iv_gps_off;
    private ConnectionDetector cd;
    private Handler handler;
    /**
     * Milliseconds between icon refreshes after the first one at one second.
     */
    private int DELAY_RUNN = 7000;
    private LinearLayout ll_menu;
    private Typeface cfont, cfontn;
    private ProgressDialog progressDialog;
    private TextView tv_nohay;
    private ListView lv_lista;
    /**
     * The same list object is passed to ZonaAdapter, and cargarZonas fills it in place and then
     * calls notifyDataSetChanged.
     */
    private List<Zona> zonaList = new ArrayList<>();
    private ZonaAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_zonas);
        cfont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        cfontn = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Condensed.ttf");
        cd = new ConnectionDetector(this);
        handler = new Handler();
        // Started here and removed only in onDestroy, so the loop keeps running while the activity
        // is paused.
        handler.postDelayed(loopCheckarInterGPS, 1000);

        iv_menu = (ImageView) findViewById(R.id.iv_menu);
        iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Zonas.this, MenuPrincipal.class);
                startActivity(intent);
                finish();
            }
        });
        ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
        ll_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Zonas.this, MenuPrincipal.class);
                startActivity(intent);
                finish();
            }
        });

        iv_wifi = (ImageView) findViewById(R.id.iv_wifi);
        iv_gps = (ImageView) findViewById(R.id.iv_gps);
        iv_wifi_off = (ImageView) findViewById(R.id.iv_wifi_off);
        iv_gps_off = (ImageView) findViewById(R.id.iv_gps_off);

        loadUI();
    }

    private void loadUI() {
        tv_nohay = (TextView) findViewById(R.id.tv_nohay);
        tv_nohay.setTypeface(cfont);
        lv_lista = (ListView) findViewById(R.id.lv_lista);
        adapter = new ZonaAdapter(Zonas.this, zonaList);
        lv_lista.setAdapter(adapter);
        // Tapping a zone only logs its name and counts.
        lv_lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Zona zona = zonaList.get(position);
                Log.i(TAG, "nombre: " + zona.getZona());
                Log.i(TAG, "dispo: " + zona.getDispo());
                Log.i(TAG, "ocu: " + zona.getOcu());
            }
        });
        cargarZonas();
    }

    Runnable loopCheckarInterGPS = new Runnable() {
        @Override
        public void run() {
            if (cd.hasInternet()) {
                iv_wifi.setVisibility(View.VISIBLE);
                iv_wifi_off.setVisibility(View.GONE);
            } else {
                iv_wifi.setVisibility(View.GONE);
                iv_wifi_off.setVisibility(View.VISIBLE);
            }
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                iv_gps.setVisibility(View.GONE);
                iv_gps_off.setVisibility(View.VISIBLE);
            } else {
                iv_gps.setVisibility(View.VISIBLE);
                iv_gps_off.setVisibility(View.GONE);
            }
            handler.removeCallbacks(this);
            handler.postDelayed(this, DELAY_RUNN);
        }
    };

    /**
     * Posts with no parameters; onStart clears zonaList, so a reload replaces the zones instead of
     * appending to them.
     */
    private void cargarZonas() {
        RestClient.post("http://backend.example/ws/ws_con_zonas.php", null, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                zonaList.clear();
                progressDialog = new ProgressDialog(Zonas.this);
                progressDialog.setMessage("Cargando zonas ...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.dismiss();
                Log.i(TAG, "zonas: " + response.toString());
                try {
                    Boolean success = response.getBoolean("success");
                    if (success) {
                        lv_lista.setVisibility(View.VISIBLE);
                        tv_nohay.setVisibility(View.GONE);
                        // The zonas value is read as a string and parsed again into an array, so
                        // it can be sent either as a JSON array or as a string holding array text.
                        JSONArray zonas = new JSONArray(response.getString("zonas"));
                        for (int i = 0; i < zonas.length(); i++) {
                            JSONObject obj = zonas.getJSONObject(i);
                            Log.i(TAG, "obj: " + obj.toString());
                            Zona model = new Zona();
                            // Each element needs all four keys. A missing key throws
                            // JSONException, which stops the loop, leaves the zones parsed so far
                            // in zonaList and skips notifyDataSetChanged.
                            model.setZona(obj.getString("zona_nombre"));
                            model.setDispo(obj.getString("disponibles"));
                            model.setOcu(obj.getString("ocupados"));
                            model.setTotal(obj.getString("total"));
                            zonaList.add(model);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // When success is false, the no-zones text replaces the list.
                        lv_lista.setVisibility(View.GONE);
                        tv_nohay.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                RestClient.dialogTimeout(Zonas.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The String failure variant forwards to the JSON variant with a null body.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the icon loop so it does not touch views after the activity is gone.
        handler.removeCallbacks(loopCheckarInterGPS);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            RestClient.cancelAll();
        }
    }
}
