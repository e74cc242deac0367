/*
 * Shows one image full screen in a zoomable PhotoView, loaded through Glide. The image comes from
 * the "url" extra, or from the "uri" extra when url is missing or empty; with neither, nothing is
 * loaded. A back method lets a view trigger the usual back navigation.
 */
package cyralin.palette.photo;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import app.palette.util.PaletteUtils;

import cyralin.palette.R;

public class FullPhotoActivity extends AppCompatActivity {

    public void back(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_photo);

        PaletteUtils.logCustomEvent(this, "opened_full_photo_act", "FullPhotoActivity");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        PhotoView photoView = findViewById(R.id.photo_view);

        // Without extras the PhotoView stays empty and no load is started.
        if (getIntent().getExtras() != null) {
            // The "" default means a missing key acts like an empty value, so both reach the same
            // isEmpty check.
            String url = getIntent().getExtras().getString("url", "");
            String uri = getIntent().getExtras().getString("uri", "");
            // When both extras are set, url wins and uri is ignored.
            if (url != null && !url.isEmpty()) {
                Glide.with(this).load(url).into(photoView);
            } else if (uri != null && !uri.isEmpty()) {
                Glide.with(this).load(uri).into(photoView);
            }
        }
    }

}
