/*
 * Displays the file at MainActivity.savedImagePath and, when the share button is tapped, offers it
 * to other apps as a JPEG stream through the system chooser. The path is read from that static
 * field when the screen is built and again on each tap, so it must be set before this activity
 * starts.
 */
package jsk.studio.photoblender.Activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import jsk.studio.photoblender.R;

/**
 * Shows the picture that the editor saved last and shares it.
 */
public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        ImageView savedImage = findViewById(R.id.imgSaved);
        // The file is decoded whole, at the size it was saved.
        savedImage.setImageBitmap(BitmapFactory.decodeFile(MainActivity.savedImagePath));

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                // The type tells receiving apps to expect a JPEG in EXTRA_STREAM.
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(MainActivity.savedImagePath)));
                startActivity(Intent.createChooser(share, "Share image"));
            }
        });
    }
}
