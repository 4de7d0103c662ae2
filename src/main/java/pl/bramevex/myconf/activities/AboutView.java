/*
 * Shows the about screen with the app icon in the title bar. Tapping the logo opens the URL from
 * the about_cas_url string resource in whatever app handles ACTION_VIEW.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import pl.bramevex.myconf.R;

public class AboutView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window w = getWindow();
        // Window features must be requested before setContentView, or the platform throws.
        w.requestFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.about);

        // The feature drawable can only be set once the feature is requested and the content view
        // exists.
        w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

        ImageView casLogo = (ImageView) findViewById(R.id.about_cas_logo);
        casLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without this catch, a device with no app able to view the URL would crash on
                // tap.
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_cas_url)));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            };
        });
    }
}
