/*
 * Downloads one image from the site, named by the image-url extra, and shows it in an ImageView.
 * Each tap switches the view between its natural size and filling its parent. The fullscreen field
 * holds the current mode for the click listener.
 */
package cysavan.makeyourfunction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ImageViewActivity extends Activity {

    private boolean fullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras, the base address alone is requested.
        String imageUrl = "";
        if (extras != null) {
            imageUrl = extras.getString("image-url");
        }
        
        final String loadImageUrl = "http://www.eventhost.example/" + imageUrl;
        
        final ImageView imageView = findViewById(R.id.imageView);
        
        try {
             // The download runs synchronously in onCreate. A failure is only printed, which
             // leaves the view empty.
             Bitmap imageContent = WebUtils.downloadBitmap(loadImageUrl);
             imageView.setImageBitmap(imageContent);
        } catch ( Exception ee ) {
            ee.printStackTrace();
        }

        // Toggles between normal size and fullscreen on each tap
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This flag alone decides which mode comes next. LinearLayout params are used, so
                // the image is expected to sit in a LinearLayout.
                if (fullscreen == true) {
                    Toast.makeText(getApplicationContext(), "NORMAL SIZE!", Toast.LENGTH_LONG).show();
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    imageView.setAdjustViewBounds(true);
                    fullscreen = false;
                } else {
                    Toast.makeText(getApplicationContext(), "FULLSCREEN!", Toast.LENGTH_LONG).show();
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    fullscreen = true;
                }
            }
        });       
        
    }
    
}
