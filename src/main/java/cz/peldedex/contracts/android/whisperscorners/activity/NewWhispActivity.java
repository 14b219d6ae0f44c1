/*
 * Composes a whisp, which is text plus an optional image, either as a new whisp in a corner or as
 * a reply to another whisp, and uploads it as a multipart request. The extras decide the mode: a
 * nonzero whisp id makes it a reply, and that id picks both the title and the endpoint. The image
 * comes from the camera, which writes to a fixed cache file, or from the gallery; onActivityResult
 * stores its Uri and shows a preview, and the second button clears it. Done disables itself and
 * shows progress. A background task then rescales the image into a cache JPEG and queues the
 * request with the user's location and token. This activity is also the response listener: success
 * toasts, sets RESULT_OK and finishes after a sound, while an error toasts the server's message
 * and re-enables done.
 */
package cz.peldedex.contracts.android.whisperscorners.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.clans.fab.FloatingActionButton;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import cz.peldedex.contracts.android.whisperscorners.R;
import cz.peldedex.contracts.android.whisperscorners.WhispersApplication;
import cz.peldedex.contracts.android.whisperscorners.service.MyRequestService;
import cz.peldedex.contracts.android.whisperscorners.utils.BitmapUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.NewWhispMultipartRequest;
import cz.peldedex.contracts.android.whisperscorners.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.whisperscorners.utils.SmartLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "unchecked"})
public class NewWhispActivity extends BaseActivity implements Response.ErrorListener, Response.Listener<JSONObject> {

    public static final int POSTED = 10;
    // Request codes that onActivityResult uses to tell camera results from gallery results.
    static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int SELECT_PHOTO = 100;
    // JPEG quality, on a scale of 0 to 100, used when prepareBitmap writes the upload file.
    private static final int IMAGE_JPEG_COMPRESS = 75;
    // Passed to scaleToFill as both the width and the height bound.
    private static final int IMAGE_DIMEN_LIMIT = 1024;
    // Separate names keep the camera's output apart from the compressed upload file that
    // prepareBitmap rewrites.
    public static final String TEMP_FILENAME_CAM = "whisp_image_tmp_cam.jpg";
    public static final String TEMP_FILENAME = "whisp_image_tmp.jpg";
    public static final String WHISP_ID = "whisp_id";

    private FloatingActionButton fab;
    private FloatingActionButton fab2;
    private ImageView image;
    private RelativeLayout progress;

    private WhispersApplication app;

    private EditText text;

    // 0 means a new whisp rather than a reply; it picks the toolbar title and the upload endpoint.
    private int whispId;
    private int cornerId;
    private Menu optionsMenu;

    // The upload reads the image from this Uri; selectedImageBitmap serves only the preview.
    private Uri selectedImageUri;
    private Bitmap selectedImageBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_whisp);

        app = (WhispersApplication) getApplication();
        // getExtras is dereferenced directly, so callers must start this activity with extras that
        // carry the corner id.
        cornerId = getIntent().getExtras().getInt(CornerDetailActivity.CORNER_ID);

        // A missing WHISP_ID reads as 0, which leaves this a new whisp.
        if (getIntent().getExtras().getInt(WHISP_ID) != 0){
            whispId = getIntent().getExtras().getInt(WHISP_ID);
        }

        getUI();
        setupUI();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                break;
            case R.id.done:
                // Disabling done before the background work stops a second tap from queuing a
                // second upload; onErrorResponse enables it again.
                optionsMenu.findItem(R.id.done).setEnabled(false);
                progress.setVisibility(View.VISIBLE);


                // A one-element array lets the anonymous task assign the result from inside its
                // body.
                final Bitmap scaledBitmap[] = {null};

                // The text is read here on the UI thread, before the task starts.
                final String whispContent = text.getText().toString();
                    
                AsyncTask scaleBitmapAndCreateMultipart = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        // Decoding and compressing run off the main thread. With no image chosen,
                        // prepareBitmap fails inside its catch and writes no file, so decodeFile
                        // returns null and the request carries no bitmap.
                        scaledBitmap[0] = BitmapFactory.decodeFile(prepareBitmap(selectedImageUri));
                        if (whispId!=0){
                            String url = "https://murmur-board.example/api/v1/whisps/" + whispId + "/reply";
                            // The location sent is the user's current position, narrowed to float,
                            // not the corner's position.
                            NewWhispMultipartRequest whisp = new NewWhispMultipartRequest(getApplicationContext(), url, NewWhispActivity.this, NewWhispActivity.this, scaledBitmap[0], whispContent, (float) app.getUserLocation().getLatitude(), (float) app.getUserLocation().getLongitude(), SharedPrefUtils.getInstance(getApplicationContext()).loadToken());
                            MyRequestService.getRequestQueue().add(whisp);
                        } else {
                            String url = "https://murmur-board.example/api/v1/corners/" + cornerId + "/whisps/new";
                            NewWhispMultipartRequest whisp = new NewWhispMultipartRequest(getApplicationContext(), url, NewWhispActivity.this, NewWhispActivity.this, scaledBitmap[0], whispContent, (float) app.getUserLocation().getLatitude(), (float) app.getUserLocation().getLongitude(), SharedPrefUtils.getInstance(getApplicationContext()).loadToken());
                            MyRequestService.getRequestQueue().add(whisp);
                        }
                        return true;
                    }
                };
                // The thread-pool executor runs this at once instead of queuing it behind other
                // AsyncTasks on the default serial executor.
                scaleBitmapAndCreateMultipart.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.done, menu);
        // The button stays disabled until the text reaches 5 characters.
        optionsMenu.findItem(R.id.done).setEnabled(text.length() >= 5);

        return true;
    }

    private void getUI(){
        text = (EditText)findViewById(R.id.text);
        fab = (FloatingActionButton)findViewById(R.id.fab);
        image = (ImageView)findViewById(R.id.image);
        progress = (RelativeLayout)findViewById(R.id.progress);
        fab2 = (FloatingActionButton)findViewById(R.id.fab2);
    }

    private void setupUI(){
        // The support action bar can be null, so the title is set only when it exists.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (whispId == 0){
                getSupportActionBar().setTitle(getString(R.string.new_whisp));
            } else {
                getSupportActionBar().setTitle(getString(R.string.post_reply));
            }
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createImageSourceDialog().show();
            }
        });

        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three image fields are cleared, so the next upload goes without an image.
                image.setImageDrawable(null);
                selectedImageBitmap = null;
                selectedImageUri = null;

                image.setVisibility(View.GONE);
                fab2.setVisibility(View.GONE);
            }
        });

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // posting needs at least 5 characters; text restored after a recreation arrives
                // before the menu exists, which then follows the text itself
                if (optionsMenu == null) return;
                if (s.length() >= 5){
                    optionsMenu.findItem(R.id.done).setEnabled(true);
                } else {
                    optionsMenu.findItem(R.id.done).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private AlertDialog createImageSourceDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(NewWhispActivity.this).create();
        alertDialog.setMessage(getString(R.string.image_source_dialog));
        alertDialog.setIcon(R.drawable.image_photo);
        alertDialog.setButton(getString(R.string.take_picture), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dispatchTakePictureIntent();
            }
        });
        alertDialog.setButton2(getString(R.string.select_from_gallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectPhotoFromGallery();
            }
        });

        return alertDialog;
    }

    private String prepareBitmap(Uri selectedImage){
        // The same cache file is reused for each upload attempt.
        File image = new File(getExternalCacheDir(),TEMP_FILENAME);

        // Deleting first means a failed attempt leaves no file, so an image from an earlier
        // attempt is not sent by mistake.
        if (image.exists()){
            image.delete();
        }

        SmartLog.Log(SmartLog.LogLevel.INFO, "selectedImageUri", String.valueOf(selectedImage));

        try {
            Bitmap scaledBitmap = BitmapUtils.scaleToFill(MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage), IMAGE_DIMEN_LIMIT, IMAGE_DIMEN_LIMIT);
            FileOutputStream out = new FileOutputStream(image);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_JPEG_COMPRESS, out);
            out.flush();
            out.close();
            SmartLog.Log(SmartLog.LogLevel.INFO, "selectedImageUri", "image compressed");

        } catch (Exception e){
            e.printStackTrace();
            SmartLog.Log(SmartLog.LogLevel.ERROR, "image prepare error ", e.toString());
        }

        // The path is returned whether or not compression succeeded; callers find out only when
        // decoding it.
        return image.toString();
    }

    private File createImageFile(){
        // The camera app writes to this path through EXTRA_OUTPUT, and onActivityResult later
        // rebuilds the same path.
        return new File(getExternalCacheDir(), TEMP_FILENAME_CAM);
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File file = createImageFile();
                // Continue only if the File was successfully created
                if (file != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(file));
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
    }

    private void selectPhotoFromGallery(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The picked image comes back to onActivityResult under SELECT_PHOTO.
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    private void postSoundAndFinish(){
        // An android.resource Uri addresses the raw sound bundled in this package.
        Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.post);
        MediaPlayer mp = MediaPlayer.create(this, sound);
        mp.setLooping(false);
        mp.setVolume(0.3f, 0.3f);
        // finish waits until the sound ends, and the player is released first.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                finish();
            }
        });

        mp.start();
    }

    @Override
    public void onErrorResponse(VolleyError exception) {
        JSONObject jsonError = responseError(exception, this);
        SmartLog.Log(SmartLog.LogLevel.ERROR, "jsonError", String.valueOf(jsonError));

        String error = null;
        // Only the "error" key is read; without it the toast is created with null text.
        if (jsonError != null && jsonError.has("error")){
            try {
                error = jsonError.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SuperToast.create(getApplicationContext(), error, SuperToast.Duration.SHORT, Style.getStyle(Style.RED)).show();
        // Done is enabled again and the progress overlay is hidden, so the user can retry.
        optionsMenu.findItem(R.id.done).setEnabled(true);
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The gallery returns a content Uri, which is kept for the upload.
                    selectedImageUri = imageReturnedIntent.getData();
                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(selectedImageUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The full-size bitmap is decoded for the preview only; the upload reads the
                    // image again from the Uri.
                    selectedImageBitmap = BitmapFactory.decodeStream(imageStream);
                    Drawable drawable = new BitmapDrawable(selectedImageBitmap);
                    image.setVisibility(View.VISIBLE);

                    image.setImageDrawable(drawable);
                    fab2.setVisibility(View.VISIBLE);
                }
                break;

            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // The camera result carries no Uri here, so it is rebuilt from the cache path
                    // that createImageFile used.
                    selectedImageUri = Uri.parse("file://" + getExternalCacheDir() + "/" + TEMP_FILENAME_CAM);
                    SmartLog.Log(SmartLog.LogLevel.DEBUG, "selectedImageUri", String.valueOf(selectedImageUri));

                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(selectedImageUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    selectedImageBitmap = BitmapFactory.decodeStream(imageStream);
                    Drawable drawable = new BitmapDrawable(selectedImageBitmap);

                    image.setVisibility(View.VISIBLE);

                    image.setImageDrawable(drawable);
                    fab2.setVisibility(View.VISIBLE);
                }

        }
    }

    @Override
    public void onResponse(JSONObject response) {
        SuperToast.create(getApplicationContext(), getString(R.string.whisp_posted), SuperToast.Duration.SHORT, Style.getStyle(Style.GREEN)).show();

        // RESULT_OK tells the calling activity that a whisp was posted; the activity finishes only
        // once the sound ends.
        setResult(RESULT_OK);
        postSoundAndFinish();
    }
}
