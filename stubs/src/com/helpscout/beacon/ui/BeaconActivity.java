// Stand-in for the Help Scout Beacon SDK: its support screen, here a blank screen with a title.
package com.helpscout.beacon.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class BeaconActivity extends Activity {

    public static void open(Context context) {
        Intent intent = new Intent(context, BeaconActivity.class);
        // The app opens it from its application's base context, which is no activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Support");
        TextView title = new TextView(this);
        title.setText("Support");
        title.setTextSize(24);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        setContentView(title);
    }
}
