/*
 * Shows a result image, loaded from the "bg" intent extra, in a zoomable view. The action bar is
 * titled with the "header" extra, or the app name when that is empty. A progress dialog covers the
 * load, and the "audio" extra is played once loading ends, whether it succeeds or fails.
 * mLoadingDlg also serves as a liveness flag: onDestroy clears it, so loader callbacks that arrive
 * after destruction return early. Up and back both return to KinesiologyActivity with CLEAR_TOP
 * and finish this screen.
 */
package com.prirono.bio2.activities.kinesiology;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoUiCatalog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class KinesiologyResultActivity extends AppCompatActivity {
    /**
     * Non-null from InitUI until onDestroy; the loader callbacks check it before touching the UI.
     */
    private ProgressDialog mLoadingDlg;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppLocaleManager.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lr_second_layout);
        InitUI();
    }

    private void InitUI() {
        final Intent intent = getIntent();
        ActionBar actbar = getSupportActionBar();
        actbar.setDisplayHomeAsUpEnabled(true);

        String header = intent.getStringExtra("header");
        actbar.setTitle(TextUtils.isEmpty(header) ? getString(R.string.app_name) : header);

        final ProgressDialog dlg = ProgressDialog.show(this, null, "Loading Result...");
        mLoadingDlg = dlg;
        final ImageViewTouch imgView = (ImageViewTouch) findViewById(R.id.img_view);

        // Re-initializes the shared ImageLoader singleton with default settings before loading.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);
        ImageLoader.getInstance().loadImage(intent.getStringExtra("bg"), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (mLoadingDlg == null) return;
                // Dismisses through the captured dlg, which is the same dialog mLoadingDlg pointed
                // to.
                dlg.dismiss();
                Toast.makeText(KinesiologyResultActivity.this, PicoUiCatalog.text(KinesiologyResultActivity.this, "Loading result failed.",
                        "טעינת התוצאה נכשלה"), Toast.LENGTH_SHORT).show();
                G.PlayMusic(KinesiologyResultActivity.this, intent.getStringExtra("audio"));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (mLoadingDlg == null) return;
                // Shows the bitmap with an identity matrix, and zoom limited to between 1 and 3.
                imgView.setImageBitmap(loadedImage, new Matrix(), 1, 3);
                dlg.dismiss();
                G.PlayMusic(KinesiologyResultActivity.this, intent.getStringExtra("audio"));
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mLoadingDlg != null) {
            mLoadingDlg.dismiss();
            mLoadingDlg = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            Intent intent = new Intent(KinesiologyResultActivity.this, KinesiologyActivity.class);
            // If a KinesiologyActivity is already in the task, the activities above it are
            // cleared; otherwise a new one starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the up button rather than returning to whatever screen launched this
        // one.
        Intent intent = new Intent(KinesiologyResultActivity.this, KinesiologyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
