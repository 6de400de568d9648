/*
 * Entry screen that jumps straight to MainActivity when the stored "switch_on" preference is true,
 * and otherwise shows a start button. Both the button and a result for request code 200 check
 * overlay permission through OverlayPermission. When it is held, they open MainActivity and finish
 * this screen so Back skips it.
 */
package com.solvodex.nightlight.mode.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.app.prefs.util.PrefsHelper;
import com.solvodex.nightlight.mode.R;
import com.solvodex.nightlight.mode.permission.OverlayPermission;

public final class StartActivity extends AppCompatActivity {

    private void setupStartButton() {
        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a true return navigates; a false one leaves this screen showing.
                if (OverlayPermission.INSTANCE.requestOverlayPermission(StartActivity.this)) {
                    StartActivity.this.startActivity(new Intent(StartActivity.this, MainActivity.class));
                    StartActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            if (OverlayPermission.INSTANCE.hasOverlayPermission(this)) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The return after finish stops a layout from being inflated for an activity that is
        // already closing.
        if (PrefsHelper.getPrefs(this).getBoolean("switch_on", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_start);
        setupStartButton();
    }
}
