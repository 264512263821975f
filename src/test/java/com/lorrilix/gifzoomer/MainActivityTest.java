/*
 * Robolectric tests drive MainActivity through its whole flow: the start screen, choosing a photo
 * through a picker result, tapping a zoom point, building the GIF on a worker thread, drawing a
 * caption, sharing, and clearing. start() builds a fresh activity before each test. The helpers
 * must run in the order pick, tap, zoom, because Zoom needs both a photo and a tap point. The
 * ReadPickedFile shadow makes MediaStore decode the written file, so the test's pixels reach the
 * activity. The finished GIF bytes are decoded with ImageIO to check frame count, size, colour and
 * caption pixels.
 */
package com.lorrilix.gifzoomer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * NATIVE graphics mode makes Bitmap and Canvas do real pixel work, which pick() and every pixel
 * assertion rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.ReadPickedFile.class)
public class MainActivityTest {

    /** Robolectric's own getBitmap ignores the Uri; this one reads the picked file for real. */
    @Implements(MediaStore.Images.Media.class)
    public static class ReadPickedFile {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            // The @Direct call runs the framework's own getBitmap instead of this shadow, so it
            // opens the Uri through the resolver and decodes the file.
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }
    }

    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri);
    }

    MainActivity activity;
    ImageView gifView;

    @Before
    public void start() {
        // setup() takes the activity through creation to a resumed, visible state, so the options
        // menu and the permission request already exist when the tests check them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        gifView = activity.findViewById(R.id.gifView);
    }

    @Test
    public void startShowsTheScreenAndAsksForStorage() {
        assertEquals(0f, activity.getSupportActionBar().getElevation(), 0f);
        assertEquals("Share", shadowOf(activity).getOptionsMenu().findItem(R.id.menu_share).getTitle().toString());
        assertEquals(color(R.color.colorAccent), activity.chooseButton.getBackgroundTintList().getDefaultColor());
        assertEquals(Color.WHITE, activity.chooseButton.getCurrentTextColor());
        assertEquals(R.drawable.prezoomimage, shadowOf(gifView.getDrawable()).getCreatedFromResId());
        assertNotNull(activity.typeface);
        // The storage permission is requested during setup alone, before any button is pressed.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    @Test
    public void choosePicksAndScalesThePhoto() throws Exception {
        // With no photo chosen, Zoom only shows a toast.
        activity.buttonZoom.performClick();
        assertEquals("You need to choose photo first!", ShadowToast.getTextOfLatestToast());

        Intent picker = clickChoose();
        // The started intent is a chooser that wraps the real GET_CONTENT request in EXTRA_INTENT.
        Intent content = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        // A cancelled pick must leave the bitmap list empty and keep the placeholder image.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(activity.bitmaps.isEmpty());
        assertTrue(activity.chooseButtonSwitch);
        assertEquals(R.drawable.prezoomimage, shadowOf(gifView.getDrawable()).getCreatedFromResId());

        // A 1200 x 1600 photo is stored at 600 x 800, half size, so its quadrants meet at x = 300
        // and y = 400.
        pick(1200, 1600);
        assertEquals(1, activity.bitmaps.size());
        Bitmap frame = activity.bitmaps.get(0);
        assertEquals(600, frame.getWidth());
        assertEquals(800, frame.getHeight());
        // (10,10) lies in the red top-left quadrant and (590,790) in the yellow bottom-right one.
        assertEquals(Color.RED, frame.getPixel(10, 10));
        assertEquals(Color.YELLOW, frame.getPixel(590, 790));
        // assertSame shows that the view displays the stored bitmap object itself.
        assertSame(frame, ((BitmapDrawable) gifView.getDrawable()).getBitmap());
        assertEquals(R.drawable.layout_bg, shadowOf(activity.findViewById(R.id.imageArea).getBackground()).getCreatedFromResId());
        assertEquals(color(R.color.LIGHTGRAY), activity.chooseButton.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void tapRecordsTheZoomPoint() throws Exception {
        pick(1200, 1600);
        // A touch beside the photo is no tap on it, so Zoom still asks for one.
        tap(-0.1, 0.5);
        activity.buttonZoom.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is looked up with the appcompat alert title id because the dialog is an
        // appcompat AlertDialog.
        assertEquals("Choose the Object!", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // The tap is stored as fractions of the shown picture, so 0.8 and 0.9 come back within
        // 0.01.
        tap(0.8, 0.9);
        assertEquals(0.8, activity.rateOfX, 0.01);
        assertEquals(0.9, activity.rateOfY, 0.01);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("rate of X :"));
        assertEquals(color(R.color.colorAccent), activity.buttonZoom.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void zoomMakesTheGifTowardTheTap() throws Exception {
        pick(1200, 1600);
        tap(0.8, 0.9);
        zoom();
        assertFalse(activity.progressDialog.isShowing());
        assertEquals("You made a cool AniGif!!", ShadowToast.getTextOfLatestToast());
        assertEquals(color(R.color.LIGHTGRAY), activity.buttonZoom.getBackgroundTintList().getDefaultColor());
        assertEquals(color(R.color.colorAccent), activity.buttonClear.getBackgroundTintList().getDefaultColor());

        // The 21 frames all keep the scaled photo's 600 x 800 size.
        BufferedImage[] frames = frames(activity.finalGif);
        assertEquals(21, frames.length);
        for (BufferedImage frame : frames) {
            assertEquals(600, frame.getWidth());
            assertEquals(800, frame.getHeight());
        }
        assertNear(Color.RED, frames[0].getRGB(10, 10));
        assertNear(Color.YELLOW, frames[0].getRGB(590, 790));
        // The tap at (0.8, 0.9) lies in the yellow quadrant, so by frame 10 the crop has moved far
        // enough that even the top-left corner is yellow.
        assertNear(Color.YELLOW, frames[10].getRGB(10, 10));
        // An empty caption leaves the caption frames as the last crop.
        assertEquals(0, whitePixels(frames[20]));

        // Below API 21 the buttons keep their look, but Zoom is still used up once the GIF is made.
        activity.buttonClear.performClick();
        pick(1200, 1600);
        tap(0.5, 0.5);
        // Setting SDK_INT to KITKAT sends the activity down its pre-21 branch; the finally block
        // puts SDK_INT back even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            zoom();
            Thread made = activity.thread;
            activity.buttonZoom.performClick();
            // A second press starts no new worker, so activity.thread is still the same object.
            assertSame(made, activity.thread);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void captionIsDrawnOnTheLastFrames() throws Exception {
        pick(1200, 1600);
        tap(0.5, 0.5);
        activity.editTextBottom.setText("HOOH");
        zoom();
        BufferedImage[] frames = frames(activity.finalGif);
        for (int i = 0; i < frames.length; i++) {
            // The photo has no near-white pixels, so more than 500 of them in a frame means
            // caption text; frames 11 to 20 must have them and frames 0 to 10 must not.
            assertEquals("frame " + i, i > 10, whitePixels(frames[i]) > 500);
        }
        // The caption is centred near the bottom: its white fill lies in the lowest rows, around x = 300.
        assertEquals(0, whitePixels(frames[20].getSubimage(0, 0, 600, 650)));
        // The bottom 150 rows are split at x = 300, and the white counts on the two sides must
        // agree within 100.
        assertEquals(whitePixels(frames[20].getSubimage(0, 650, 300, 150)), whitePixels(frames[20].getSubimage(300, 650, 300, 150)), 100);
        // The four-letter caption gives text size 100 and stroke 5; the ten-letter one below gives
        // 70 and 2.
        assertEquals(100f, activity.paintText.getTextSize(), 0f);
        assertEquals(5f, activity.paintTextEdge.getStrokeWidth(), 0f);

        activity.putTextOnGif("TEN LETTER");
        assertEquals(70f, activity.paintText.getTextSize(), 0f);
        assertEquals(2f, activity.paintTextEdge.getStrokeWidth(), 0f);
    }

    @Test
    public void shareSendsTheGifFile() throws Exception {
        // Sharing before any GIF exists writes nothing and starts a permission request instead.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_share, 0);
        File file = new File(activity.getCacheDir(), "test.gif");
        // File.length() is 0 both for an empty file and for a missing one, so either passes.
        assertEquals(0, file.length());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        pick(1200, 1600);
        tap(0.5, 0.5);
        zoom();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_share, 0);
        // The cached test.gif holds exactly the bytes of finalGif.
        assertArrayEquals(activity.finalGif, Files.readAllBytes(file.toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        // The GIF is sent as a file Uri in EXTRA_STREAM.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void clearStartsAFreshGif() throws Exception {
        pick(1200, 1600);
        tap(0.5, 0.5);
        zoom();
        activity.buttonClear.performClick();
        assertTrue(activity.bitmaps.isEmpty());
        assertEquals(R.drawable.prezoomimage, shadowOf(gifView.getDrawable()).getCreatedFromResId());
        assertEquals(color(R.color.colorAccent), activity.chooseButton.getBackgroundTintList().getDefaultColor());
        assertEquals(color(R.color.LIGHTGRAY), activity.buttonZoom.getBackgroundTintList().getDefaultColor());
        assertEquals(color(R.color.LIGHTGRAY), activity.buttonClear.getBackgroundTintList().getDefaultColor());

        // A 1600 x 1200 photo keeps the 600-pixel width, so its height becomes 1200 x 600 / 1600 =
        // 450.
        pick(1600, 1200);
        tap(0.5, 0.5);
        zoom();
        BufferedImage[] frames = frames(activity.finalGif);
        assertEquals(21, frames.length);
        assertEquals(450, frames[0].getHeight());
    }

    /**
     * Returns and consumes the intent the activity last started for a result, which pick()
     * answers.
     */
    Intent clickChoose() {
        activity.chooseButton.performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Answers the picker with a picture of four colour blocks: red, green / blue, yellow. */
    void pick(int width, int height) throws Exception {
        // Each clipOutRect adds to the clip: red fills everything, green then fills all but the
        // top-left, blue all but the top half, and yellow only the bottom-right.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.RED);
        canvas.clipOutRect(0, 0, width / 2, height / 2);
        canvas.drawColor(Color.GREEN);
        canvas.clipOutRect(width / 2, 0, width, height / 2);
        canvas.drawColor(Color.BLUE);
        canvas.clipOutRect(0, height / 2, width / 2, height);
        canvas.drawColor(Color.YELLOW);
        // The picture is written as lossless PNG, so the decoded file has exactly these colours.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries the file's Uri, which the ReadPickedFile shadow decodes.
        shadowOf(activity).receiveResult(clickChoose(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling the main looper runs the work the result posted, so the bitmap is in place when
        // pick() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the shown picture at the given fractions of its width and height. */
    void tap(double x, double y) {
        int[] at = new int[2];
        // The view's offset in the window turns the given fractions into window coordinates, and a
        // negative fraction lands outside the picture.
        gifView.getLocationInWindow(at);
        // Only ACTION_DOWN is sent, through the activity, so the activity's own touch handling
        // sees it.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                (float) (at[0] + x * gifView.getWidth()), (float) (at[1] + y * gifView.getHeight()), 0));
    }

    /** Presses Zoom and waits for the worker thread, then for Glide to show the GIF. */
    void zoom() throws Exception {
        activity.buttonZoom.performClick();
        // join() waits until the worker has finished building finalGif.
        activity.thread.join();
        // Glide shows the GIF through main-looper work, so the loop idles the looper up to 100
        // times with 50 ms sleeps, about 5 seconds at most.
        for (int i = 0; i < 100 && !(gifView.getDrawable() instanceof GifDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(gifView.getDrawable() instanceof GifDrawable);
    }

    static BufferedImage[] frames(byte[] gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        // getNumImages(true) reads the whole stream to count the frames.
        BufferedImage[] frames = new BufferedImage[reader.getNumImages(true)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = reader.read(i);
        }
        return frames;
    }

    static int whitePixels(BufferedImage image) {
        int white = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The mask keeps the top three bits of each colour channel, so a pixel counts only
                // when red, green and blue are all at least 0xE0 (224); yellow fails on blue, and
                // alpha is ignored.
                if ((image.getRGB(x, y) & 0xE0E0E0) == 0xE0E0E0) white++;
            }
        }
        return white;
    }

    /** GIF colours are quantised, so each channel may be a little off. */
    static void assertNear(int expected, int actual) {
        // The shifts 0, 8 and 16 check blue, green and red, each within 40; alpha is skipped.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 40);
        }
    }

    int color(int id) {
        // Resolves a colour resource to the ARGB int that the tint and text-colour assertions
        // compare against.
        return activity.getResources().getColor(id);
    }
}
