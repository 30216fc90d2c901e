/*
 * Splash screen: it goes fullscreen, makes sure phone-state and storage permissions are held, and
 * then opens MainActivity, first showing a locally stored ad image if one exists. Control reaches
 * gotoActivity either straight from onCreate or from the permission callback, and gotoMainActivity
 * is where it leaves.
 */
package com.cylalia.fantasy.app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cylalia.fantasy.FantasyApplication;
import com.cylalia.fantasy.R;
import com.cylalia.fantasy.app.manager.AdManager;

public class StartActivity extends Activity {
    private static final int REQUEST_CODE = 100;
    @BindView(R.id.imagev_ad)
    ImageView imagevAd;
    @BindView(R.id.root)
    FrameLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);
        // Fills imagevAd and root from the layout just set; it must run after setContentView or
        // the lookups find nothing.
        ButterKnife.bind(this);

        // Below API 23 permissions are granted at install, so the check is skipped there. Location
        // is requested as well but is not required to continue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (!hasPermission(Manifest.permission.READ_PHONE_STATE)
                || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE);
        } else {
            gotoActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Decides from the live permission state rather than grantResults. If the user denies, a
        // toast asks for phone and storage permission and the screen stays open with no further
        // request.
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)
                && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            gotoActivity();
        } else {
            Toast.makeText(this, "请授予电话权限和存储权限才能使用本应用", Toast.LENGTH_SHORT)
                    .show();
        }
    }


    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void gotoActivity() {
        String path = AdManager.getAdLocalPath();

        // A null or empty path means there is no cached ad, so the ad step is skipped.
        if (TextUtils.isEmpty(path)) {
            gotoMainActivity();
        } else {
            // After the image loads, MainActivity opens 2000 ms later so the ad stays visible; a
            // load error moves on at once.
            Picasso.with(this).load(path).into(imagevAd, new Callback() {
                @Override
                public void onSuccess() {
                    FantasyApplication.application.postTaskInUIThread(() -> {
                        gotoMainActivity();
                    }, 2000);
                }

                @Override
                public void onError() {
                    gotoMainActivity();
                }
            });
        }
    }

    /**
     * Finishing here drops the splash from the back stack.
     */
    private void gotoMainActivity() {
        MainActivity.launch(this);
        finish();
    }
}
