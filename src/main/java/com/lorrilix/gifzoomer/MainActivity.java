/*
 * Turns one picked photo into an animated GIF that zooms toward a tapped point and ends on a
 * captioned frame, then shows it and can share it. Four boolean switches form a cycle of choose a
 * photo, tap the image, press zoom, press clear, and each button handler checks its switch before
 * acting. The picked photo is scaled to 600 pixels wide and becomes the first entry in bitmaps,
 * and the tap sets rateOfX and rateOfY. The zoom button starts a worker thread whose run builds
 * the remaining frames and encodes them into finalGif, and the main-thread handler then displays
 * the result.
 */
package com.lorrilix.gifzoomer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements Runnable so the zoom button can start a Thread on this activity, with run doing frame
 * building and encoding off the main thread.
 */
public class MainActivity extends AppCompatActivity implements Runnable{

    /**
     * Passed to startActivityForResult in pickImage and matched in onActivityResult, which ignores
     * results with any other code.
     */
    private int PICK_IMAGE_REQUEST = 1;//this is request number
    ImageView imageView;
    GlideDrawableImageViewTarget target;
    Button chooseButton;
    Button buttonZoom;
    Button buttonClear;
    RelativeLayout rLimageArea;
    EditText editTextTop;
    EditText editTextBottom;

    Bitmap selectedBitmap;
    Bitmap resizedBitmap;
    Bitmap refreshedSizeBitmap;
    Bitmap canvasBitmap, canvasBitmapForText;
    Bitmap zoomedBitmap;
    Bitmap newBitmap;

    Canvas canvas;
    Canvas newCanvas;

    Paint paint;
    Paint paintText;
    Paint paintTextEdge;
    Paint paintLogo;

    /**
     * Frames in GIF order: the scaled photo, ten zoom crops, then the captioned last frame ten
     * times. Only the clear button empties it.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    /**
     * Encoded GIF written by the worker thread; null until the first generation finishes.
     */
    byte[] finalGif = null;

    Typeface typeface;
    int defaultWidth, defaultHeight;
    int resizedWidth, resizedHeight;
    Double aspectRatio;
    double zoomLevelWidth;
    double zoomLevelHeight;
    double zoomedWidth, zoomedHeight;
    float touchedX, touchedY;
    String xPercent, yPercent;
    int startPositionX, startPositionY;
    double rateOfX, rateOfY;
    int actionbarHeight;

    /**
     * The methods below keep exactly one of the four switches true at a time, advancing from
     * choose to tap (imageViewSwitch) to zoom to clear and back to choose.
     */
    boolean chooseButtonSwitch = true;
    boolean zoomButtonSwitch = false;
    boolean clearButtonSwitch = false;

    /**
     * Shown when zoom is pressed after a photo was chosen but before a touch inside it.
     */
    void tappedCheckDialog(){
        //notice to user
        new AlertDialog.Builder(this)
                .setTitle("Choose the Object!")
                .setMessage("You need to tap your photo")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * True only while waiting for a tap on the chosen photo; onTouchEvent ignores touches
     * otherwise.
     */
    boolean imageViewSwitch = false;
    int switchNumber = 0;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. Also loads
     * the caption font from assets/impact.ttf.
     */
    public void findElements(){
        //Tagging font
        typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "impact.ttf" );
        chooseButton = findViewById(R.id.button);
        buttonZoom = findViewById(R.id.buttonZoom);
        buttonClear = findViewById(R.id.buttonClear);
        imageView = findViewById(R.id.gifView);
        editTextBottom = findViewById(R.id.editTextBottom);
        rLimageArea = findViewById(R.id.imageArea);
    }
    /**
     * The caption paints are centered, so the x given to drawText is the text's midpoint;
     * putTextOnGif sets size, color and style on every call.
     */
    public void createPaints(){
        paint = new Paint();
        paintText = new Paint();
        paintText.setTextAlign(Paint.Align.CENTER);
        paintTextEdge = new Paint();
        paintTextEdge.setTextAlign(Paint.Align.CENTER);
        paintLogo = new Paint();
        paintLogo.setTextAlign(Paint.Align.RIGHT);
    }
    public void initializeButtonColor(){
        // setBackgroundTintList exists only from API 21, so older devices keep the default button
        // look here and in the push methods below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (chooseButtonSwitch){
                chooseButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                chooseButton.setTextColor(getResources().getColor(R.color.WHITE));
            }
        }
    }
    public void checkPermission(){
        // Requests storage access only when it is not granted and no rationale is due; if a
        // rationale should be shown, this returns without requesting.
        if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if ( !ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.READ_EXTERNAL_STORAGE ) ) {
                ActivityCompat.requestPermissions( this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0 );
            }
        }
    }
    // UI Initialization
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findElements();
        createPaints();
        initializeButtonColor();
        checkPermission();

        // Action bar height in pixels, used by onTouchEvent to shift the touch Y; stays 0 if the
        // theme does not resolve actionBarSize.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
            actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        getSupportActionBar().setElevation(0);


        //Picture choose button ACTION function
        chooseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (chooseButtonSwitch){
                    pickImage();
                }
            }
        });

        //Picture zoom button ACTION function
        buttonZoom.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The dialog stays up until handleMessage dismisses it after the worker finishes.
                // The other branches only give hints, and after generation, with only
                // clearButtonSwitch true, a press does nothing.
                if(zoomButtonSwitch){
                    //thread here
                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setTitle("Generating Zoom Gif!!");
                    progressDialog.setMessage("Wait a second! foo!!");

                    progressDialog.show();
                    thread = new Thread(MainActivity.this);
                    thread.start();

                }else if (chooseButtonSwitch){
                    Toast.makeText(MainActivity.this,"You need to choose photo first!", Toast.LENGTH_SHORT).show();
                }else if (imageViewSwitch){
                    tappedCheckDialog();
                }
            }
        });

        //Picture clear ACTION function
        buttonClear.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Emptying the list matters because onActivityResult appends to it; without this,
                // old frames would lead the next GIF.
                bitmaps.clear();
                imageView.setImageResource(R.drawable.prezoomimage);
                pushClearButton();
            }
        });
    }

    //this is activity response
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // picture chosen successfully
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null){
            // Get the Uri of data
            Uri uri = data.getData();
            try {
                //Set image to image view with resizing
                target = new GlideDrawableImageViewTarget(imageView);
                // Decodes the full-size image; an IOException is only printed, and since
                // pushChooseButton is skipped the choose button stays active.
                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                //define aspect ratio of the picture
                defaultWidth = selectedBitmap.getWidth();
                defaultHeight = selectedBitmap.getHeight();

                // Height over width, e.g. a 4000x3000 photo gives 0.75, so the scaled frame is
                // 600x450.
                aspectRatio = (double)defaultHeight / (double)defaultWidth;

                resizedWidth = 600;
                resizedHeight = (int)(resizedWidth * aspectRatio);

                resizedBitmap = Bitmap.createScaledBitmap(selectedBitmap, resizedWidth, resizedHeight, true);
                refreshedSizeBitmap = Bitmap.createScaledBitmap(selectedBitmap,resizedWidth , resizedHeight, true);

                //Draw resized bitmap onto canvas(canvasBitmap)
                canvasBitmap = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(canvasBitmap);
                canvas.drawBitmap(refreshedSizeBitmap, 0, 0, null);
                imageView.setImageBitmap(canvasBitmap);

                // Added as the first frame so the GIF starts on the unzoomed picture.
                bitmaps.add(canvasBitmap);
                pushChooseButton();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Activity-level touch handler; acts only while imageViewSwitch is set and returns true for
     * every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //this function respond to screen touch
        if (imageViewSwitch) {
            //touch event
            touchedX = event.getX();
            touchedY = event.getY();
            int topParam = imageView.getTop();
            int bottomParam = imageView.getBottom();
            int leftParam = imageView.getLeft();
            int rightParam = imageView.getRight();

            int imageViewWidth = imageView.getMeasuredWidth();
            int imageViewHeight = imageView.getMeasuredHeight();

            // Fractions of the view size, e.g. left 0, width 1080 and touch x 540 give 0.5; the Y
            // fraction also subtracts the action bar height, treating touch Y as measured from
            // above the action bar.
            rateOfX = (touchedX - leftParam) / imageViewWidth;
            rateOfY = (touchedY - topParam - actionbarHeight) / imageViewHeight;

            // Bounds are rebuilt from the measured size so the bottom edge includes the same
            // action bar offset used for rateOfY.
            bottomParam = topParam + imageViewHeight + actionbarHeight;
            rightParam = leftParam + imageViewWidth;

            // Only a touch inside the image bounds shows the toast and moves on to the zoom step.
            if (touchedX > leftParam && touchedX < rightParam && touchedY > topParam && touchedY < bottomParam) {
                // Takes the first two characters of the coordinate times ten, e.g. x 345.5 gives
                // "3455.0" and then "34"; a float string has at least three characters, so
                // substring cannot fail.
                xPercent = String.valueOf(touchedX * 10).substring(0, 2);
                yPercent = String.valueOf(touchedY * 10).substring(0, 2);

                Toast.makeText(this, "rate of X :" + xPercent + "%" + "\n" + "rate of Y :" + yPercent + "%", Toast.LENGTH_SHORT).show();
                tapImageView();
            }
        }
        return true;
    }

    // Thread and Handler Handling
    //this is progression dialog
    ProgressDialog progressDialog;
    /**
     * Built during construction on the main thread with no Looper given, so it binds to the main
     * looper and handleMessage runs on the UI thread. finalGif is assigned before the message is
     * sent, so it is set when read here.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();

            pushZoomButton();

            //show the generated gif
            Glide.with(MainActivity.this).load(finalGif).into(target);

            //Toast when process is finished
            Toast.makeText(getApplicationContext(), "You made a cool AniGif!!", Toast.LENGTH_SHORT).show();

        }
    };
    //this thread run the code with handler
    Thread thread;

    /**
     * Builds a spinner progress dialog into progressDialog, the same field the handler dismisses.
     */
    public void showDialog(){
        //dialog creation
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Generating Zoom GIF!!");
        progressDialog.setMessage("wait a second...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        //activate dialog
        progressDialog.show();
    }
    //image process zoom on the gif
    public ArrayList<Bitmap> zoom(){
        //zoom the frame to make gif
        zoomLevelWidth = 0.9;
        zoomLevelHeight = 0.9;

        //Reuse zoomedWidth, zoomedHeight variable
        zoomedWidth = (int)(resizedWidth * zoomLevelWidth);
        zoomedHeight = (int)(resizedHeight * zoomLevelHeight);

        // Only these reset values feed the loop, so the first crop is 90% of the full frame.
        zoomedWidth = resizedWidth;
        zoomedHeight = resizedHeight;

        // For a 600x450 frame the crops go 540x405, 486x364.5 and so on, down to about 209x157 on
        // the tenth pass, roughly 2.9 times enlarged.
        for (int i = 0; i < 10; i++) {
            zoomedWidth = zoomedWidth * zoomLevelWidth;
            zoomedHeight = zoomedHeight * zoomLevelHeight;
            // The offset (full minus crop) times rate keeps the tapped point at the same fraction
            // of every crop, e.g. rateOfX 0.5 with a 540 wide crop starts at x 30. rateOfX and
            // rateOfY must stay within 0..1, or createBitmap throws IllegalArgumentException for a
            // crop outside canvasBitmap.
            zoomedBitmap = Bitmap.createBitmap(canvasBitmap, (int)((resizedWidth - zoomedWidth)*rateOfX), (int)((resizedHeight - zoomedHeight)*rateOfY), (int)zoomedWidth, (int)zoomedHeight); //(bitmap: source, x: int, y: int, width: int, height: int)

            //Scale the cropped bitmap back to full size
            refreshedSizeBitmap = Bitmap.createScaledBitmap(zoomedBitmap, resizedWidth, resizedHeight, false);
            bitmaps.add(refreshedSizeBitmap);
        }
        //add bitmap to newGif and add text to it
        newBitmap = Bitmap.createBitmap(resizedWidth, resizedHeight, Bitmap.Config.ARGB_8888);
        newCanvas = new Canvas(newBitmap);
        newCanvas.drawBitmap(refreshedSizeBitmap, 0, 0, null);
        // The same newBitmap object is added ten times, holding the captioned frame for ten GIF
        // frames; each pass draws the identical caption again at the same spot.
        for (int j = 0; j < 10; j++) {
            putTextOnGif(editTextBottom.getText().toString());
            bitmaps.add(newBitmap);
        }
        return bitmaps;
    }

    //Text Handling
    public void putTextOnGif(String message) {
        //function for adding text on gif
        //message must be short string
        startPositionX = (newCanvas.getWidth()/2);
        startPositionY = resizedHeight - 30;

        float edgeSize = 5;
        int textSize = 100;
        // More than 9 characters drops to size 70 with a 2 px outline, otherwise 100 with 5 px;
        // the text is not wrapped here.
        if (message.length() > 9){
            textSize = 70;
            edgeSize = 2;
        }

        paintText.setTypeface(typeface);
        paintText.setTextSize(textSize);
        paintText.setColor(Color.WHITE);
        newCanvas.drawText(message, startPositionX, startPositionY, paintText);

        // The white fill is drawn first and this black stroke on top of it, giving outlined text.
        paintTextEdge.setTypeface(typeface);
        paintTextEdge.setStrokeWidth(edgeSize);
        paintTextEdge.setTextSize(textSize);
        paintTextEdge.setColor(Color.BLACK);
        paintTextEdge.setStyle(Paint.Style.STROKE);
        newCanvas.drawText(message, startPositionX, startPositionY, paintTextEdge);
    }

    //select the image on the phone
    public void pickImage(){
        //this fragment choose the picture
        Intent intent = new Intent();
        // Any image MIME type via GET_CONTENT; the choice returns to onActivityResult under
        // PICK_IMAGE_REQUEST.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE_REQUEST);

    }

    //gif init
    public byte[] generateGIF(ArrayList<Bitmap> bitmaps){
        // Encodes in memory: start binds the stream, each addFrame appends one frame in list
        // order, finish completes the GIF, and the bytes are returned.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(os);
        for(Bitmap bp : bitmaps){
            encoder.addFrame(bp);
        }
        encoder.finish();
        return os.toByteArray();
    }

    //Share gif on SNS
    private void shareGif(byte[] bytes, String fileName) {
        try {
            // Writes to the app cache as fileName.gif, overwriting any earlier file of that name,
            // and marks it world-readable for the receiving app. If finalGif is still null the
            // write throws, the catch only prints it, and nothing is shared.
            File file = new File(getApplicationContext().getCacheDir(), fileName + ".gif");
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                fOut.write(bytes);
            }
            file.setReadable(true, false);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("image/gif");
            startActivity(Intent.createChooser(intent, "Send image using.."));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_share){
            // Shares the most recent generation as test.gif.
            shareGif(finalGif, "test");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves from the choose state to the tap state, greying the choose button on API 21 and later.
     */
    public void pushChooseButton(){
        if (chooseButtonSwitch){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //androidL
                chooseButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.LIGHTGRAY)));
                chooseButton.setTextColor(getResources().getColor(R.color.BLACK));
                rLimageArea.setBackground(getResources().getDrawable(R.drawable.layout_bg));

            }
            chooseButtonSwitch = false;
            imageViewSwitch = true;
        }
    }
    /**
     * Called from the handler after generation, leaving clear as the only highlighted button.
     */
    public void pushZoomButton(){
        if (zoomButtonSwitch) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //Androidl
                buttonZoom.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.LIGHTGRAY)));
                buttonZoom.setTextColor(getResources().getColor(R.color.BLACK));
                buttonClear.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                buttonClear.setTextColor(getResources().getColor(R.color.WHITE));
            }
            zoomButtonSwitch = false;
            clearButtonSwitch = true;
        }
    }
    /**
     * Resets to the choose state whatever the switches held before.
     */
    public void pushClearButton(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Androidl
            buttonClear.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.LIGHTGRAY)));
            buttonClear.setTextColor(getResources().getColor(R.color.BLACK));
            chooseButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            chooseButton.setTextColor(getResources().getColor(R.color.WHITE));
            buttonZoom.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.LIGHTGRAY)));
            buttonZoom.setTextColor(getResources().getColor(R.color.BLACK));
            rLimageArea.setBackgroundColor(getResources().getColor(R.color.WHITE));
        }
        clearButtonSwitch = false;
        imageViewSwitch = false;
        zoomButtonSwitch = false;
        chooseButtonSwitch = true;
    }
    /**
     * Called only after a touch inside the image; setting zoomButtonSwitch enables generation.
     */
    public void tapImageView(){
        if (imageViewSwitch){
            rLimageArea.setBackgroundColor(getResources().getColor(R.color.WHITE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //Androidl
                buttonZoom.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                buttonZoom.setTextColor(getResources().getColor(R.color.WHITE));
            }
            imageViewSwitch = false;
            zoomButtonSwitch = true;
        }
    }


    /**
     * The message carries no data; the result travels to the handler in finalGif.
     */
    @Override
    public void run() {
        finalGif = generateGIF(zoom());
        handler.sendEmptyMessage(0);
    }
}
