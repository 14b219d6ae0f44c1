/*
 * Shows one image loaded from a URL with a caption, both taken from the intent extras stored under
 * TEXT and IMAGE_URL, with the action bar hidden.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.peldedex.contracts.android.whisperscorners.R;

public class ViewImageActivity extends BaseActivity{

    public final static String TEXT = "text";
    public final static String IMAGE_URL = "image_url";

    private String textString;
    private String imageUrl;

    private TextView text;
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_activity);

        textString = getIntent().getExtras().getString(TEXT);
        imageUrl = getIntent().getExtras().getString(IMAGE_URL);

        getUI();
        setupUI();
    }

    private void getUI(){
        text = (TextView) findViewById(R.id.text);
        image = (ImageView) findViewById(R.id.image);
    }

    private void setupUI(){
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        text.setText(textString);
        // Picasso fetches the image in the background and sets it on the view once loaded, so the
        // caption can appear before the image.
        Picasso.with(getApplicationContext()).load(imageUrl).into(image);
    }
}
