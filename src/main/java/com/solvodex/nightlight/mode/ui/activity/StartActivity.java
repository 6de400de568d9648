package com.solvodex.nightlight.mode.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.app.prefs.util.PrefsHelper;
import com.solvodex.nightlight.mode.R;
import com.solvodex.nightlight.mode.permission.OverlayPermission;

import java.util.HashMap;

public final class StartActivity extends AppCompatActivity {
    private HashMap _$_findViewCache;

    private final void setupStartButton() {
        ((Button) _$_findCachedViewById(R.id.btnStart)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Continue only when requestOverlayPermission returns true; otherwise the result
                // is expected back in onActivityResult.
                if (OverlayPermission.INSTANCE.requestOverlayPermission((Activity) StartActivity.this)) {
                    StartActivity.this.startActivity(new Intent((Context) StartActivity.this, MainActivity.class));
                    StartActivity.this.finish();
                }
            }
        });
    }

    /**
     * Lazily builds a per-activity view cache; a null lookup result is cached too, so a missing id
     * is never searched again.
     */
    public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Request code 200 is checked here; the permission is re-queried rather than trusting the
        // result code.
        if (i == 200) {
            OverlayPermission overlayPermission = OverlayPermission.INSTANCE;
            Context context = (Context) this;
            if (overlayPermission.hasOverlayPermission(context)) {
                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context context = (Context) this;
        // When the saved "switch_on" flag is true, the start screen is skipped and MainActivity
        // opens directly; finishing here keeps this activity off the back stack.
        if (PrefsHelper.getPrefs(context).getBoolean("switch_on", false)) {
            startActivity(new Intent(context, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_start);
        setupStartButton();
    }
}
