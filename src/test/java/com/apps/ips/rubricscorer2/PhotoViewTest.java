/*
 * Drives PhotoView end to end under Robolectric. Each test seeds the shared "UserDB" preferences
 * with two rubrics and two students, and may drop a picture or audio file into RubricPhotos or
 * RubricAudio. It then reaches PhotoView the way a user would, through MainActivity's menu. The
 * helpers act as the other side of each exchange: pick fires a popup menu item, answer acts as the
 * camera, gallery, crop or audio app, and shared hands files over through the app's FileProvider.
 * Assertions check saved files by name, size and bytes, and the visibility of PhotoView's views;
 * media files are named from student id, class and rubric, as in AnnLee7_Class1_Essay.jpg.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The photo and audio jobs of one student and rubric, opened from the main screen's scoring view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest {

    Context context;
    /**
     * Folders under the external files directory where PhotoView's media is expected; setUp
     * creates them for every test, and tests write into them directly to seed existing media.
     */
    File photos, audio;
    /**
     * Set only by open, so every test calls open before it touches any of PhotoView's views or
     * fields.
     */
    PhotoView photo;

    @After
    public void tearDown() throws Exception {
        // Paired with the FileProviders.reset call at the start of setUp, so the two calls bracket
        // each test.
        FileProviders.clear();
    }

    @Before
    public void setUp() throws Exception {
        FileProviders.reset();
        context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("UserDB", 0);
        // Lists are comma-joined with a blank entry at each end; students come as first name, last
        // name, number triples, which give the ids AnnLee7 and BoRay9 that appear in the media
        // file names.
        prefs.edit().putString("rubricNames0", " ,Essay,Lab, ")
                .putString("classStudentNames0", " ,Ann,Lee,7,Bo,Ray,9, ").commit();
        photos = new File(context.getExternalFilesDir(null), "RubricPhotos");
        audio = new File(context.getExternalFilesDir(null), "RubricAudio");
        photos.mkdirs();
        audio.mkdirs();
        // Reports a camera on the device; the camera test relies on the Camera choice being
        // visible, which pick asserts.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Every media source reports a 5000 ms duration and no preparation delay, so playback and
        // recording can start at once without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Starts the app, taps the student to score, and opens photo and audio from the menu. */
    void open(String student) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.getWindow().getDecorView(), student).performClick();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Menu item 22 must be the photo-and-audio entry; checking its title first catches a
        // renumbered menu before the click lands somewhere else.
        assertEquals(context.getString(R.string.PhotoAndAudio), menu.findItem(22).getTitle().toString());
        shadowOf(main).clickMenuItem(22);
        // The intent MainActivity started is reused to build PhotoView, so the screen gets exactly
        // the extras the main screen sends, including className Class1.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("Class1", started.getStringExtra("className"));
        photo = Robolectric.buildActivity(PhotoView.class, started).setup().get();
    }

    static void pick(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        // Fails when the screen hid this choice, so a test cannot pick an option the user would
        // not see.
        assertTrue(item.isVisible());
        // Invokes the popup's registered listener as a tap would, without going through the
        // popup's own views.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Matches on the shown title, for entries the tests know only by title, such as rubric
        // names and the photo actions.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        // Reached only when no entry has that exact title; the message names the missing entry.
        throw new AssertionError("no menu item " + title);
    }

    /** A JPEG (or PNG) picture of the given size, with an EXIF orientation when orientation is set. */
    static byte[] picture(File file, int width, int height, String orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One solid colour, because only the picture's size, format and EXIF tag matter to the
        // tests.
        bitmap.eraseColor(Color.rgb(200, 60, 20));
        try (OutputStream out = new FileOutputStream(file)) {
            // The format follows the file name: a .png name writes PNG, any other name writes JPEG
            // at quality 90.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            // The tag is added after compressing, since Bitmap.compress writes no EXIF data; "6"
            // in the camera test is the standard EXIF value for a picture turned 90 degrees.
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        // Returns the bytes on disk, tag included, so tests can feed them to answer or compare
        // them with a copy later.
        return Files.readAllBytes(file.toPath());
    }

    /** Another app answers the request the screen started last, writing bytes to the output it was given. */
    void answer(int requestCode, byte[] written, Intent data) throws Exception {
        // Takes the oldest request not yet consumed, so each call must match the request the
        // screen made most recently.
        ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        if (written != null) {
            // Camera and crop requests carry an EXTRA_OUTPUT URI to write to; written must be null
            // for gallery and audio picks, which return their result through data instead.
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
                out.write(written);
            }
        }
        // Delivered as a RESULT_OK result only after the output file is in place, as a real camera
        // or crop app would do.
        shadowOf(photo).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, so outWidth and outHeight are filled without loading pixels;
        // both stay -1 when the file is missing or is not an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    Uri shared(File file) {
        // Uses the app's FileProvider authority, so PhotoView reads the file through a content
        // URI, just as it would read one from another app.
        return FileProvider.getUriForFile(context, "com.apps.ips.rubricscorer2.provider", file);
    }

    /**
     * An 800x600 shot tagged with orientation 6 is expected back as 300x400: width and height swap
     * for the turn, and the picture is stored at a smaller size.
     */
    @Test
    public void takePhotoSavesItTurnedByItsExifOrientation() throws Exception {
        open("Ann Lee");
        photo.addMediaView.performClick();
        pick(R.id.Camera);
        // Request code 1 is the camera; the shot is written to the URI that PhotoView supplied.
        answer(1, picture(new File(context.getCacheDir(), "shot.jpg"), 800, 600, "6"), null);
        File saved = new File(photos, "AnnLee7_Class1_Essay.jpg");
        assertArrayEquals(new int[]{300, 400}, size(saved));
        assertEquals(View.VISIBLE, photo.photoContainer.getVisibility());
        // Once a photo exists, the add button is hidden and the photo container is shown.
        assertEquals(View.INVISIBLE, photo.addMediaView.getVisibility());
    }

    /**
     * The PNG sits in external files so that shared can serve it; 1200x2400 with no tag comes back
     * as a 500x1000 JPEG, the same 1:2 shape and not turned.
     */
    @Test
    public void galleryPickWithoutExifOrientationIsSavedAndShown() throws Exception {
        File picked = new File(context.getExternalFilesDir(null), "picked.png");
        picture(picked, 1200, 2400, null);
        open("Ann Lee");
        photo.addMediaView.performClick();
        pick(R.id.Gallery);
        // Request code 2 is the gallery; it returns the picked URI in data and writes nothing to
        // an output.
        answer(2, null, new Intent().setData(shared(picked)));
        assertArrayEquals(new int[]{500, 1000}, size(new File(photos, "AnnLee7_Class1_Essay.jpg")));
        assertEquals(View.VISIBLE, photo.photoContainer.getVisibility());
        assertTrue(photo.hasPhoto);
    }

    @Test
    public void cropReplacesThePhotoWithTheCroppedPicture() throws Exception {
        // Seeds an existing photo, so PhotoView opens with it shown and tapping it offers the
        // photo actions.
        picture(new File(photos, "AnnLee7_Class1_Essay.jpg"), 400, 300, null);
        open("Ann Lee");
        photo.photoView.performClick();
        pick(context.getString(R.string.CropPhoto));
        // Crop is request code 3; the 120x100 result replaces the stored photo at exactly that
        // size.
        answer(3, picture(new File(context.getCacheDir(), "crop.jpg"), 120, 100, null), null);
        assertArrayEquals(new int[]{120, 100}, size(new File(photos, "AnnLee7_Class1_Essay.jpg")));
        assertTrue(photo.hasPhoto);
    }

    @Test
    public void cropWithNoCropAppSaysSo() throws Exception {
        picture(new File(photos, "AnnLee7_Class1_Essay.jpg"), 400, 300, null);
        open("Ann Lee");
        // With activity checking on, starting an intent that no installed activity answers fails,
        // and PhotoView reports that with the toast checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        photo.photoView.performClick();
        pick(context.getString(R.string.CropPhoto));
        assertEquals("No app on this device can crop photos.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyPhotoToAnotherStudent() throws Exception {
        byte[] bytes = picture(new File(photos, "AnnLee7_Class1_Essay.jpg"), 400, 300, null);
        open("Ann Lee");
        photo.photoView.performClick();
        // In the student list that follows, position 0 is expected to be Bo Ray, and the copy
        // under his id must match the original byte for byte.
        pick(context.getString(R.string.CopyToAnotherStudent));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertArrayEquals(bytes, Files.readAllBytes(new File(photos, "BoRay9_Class1_Essay.jpg").toPath()));
    }

    @Test
    public void deletePhotoRemovesTheFileAndOffersToAddMedia() throws Exception {
        picture(new File(photos, "AnnLee7_Class1_Essay.jpg"), 400, 300, null);
        open("Ann Lee");
        photo.photoView.performClick();
        pick(context.getString(R.string.DeletePhoto));
        // Deleting removes the file itself, and the screen returns to offering new media.
        assertFalse(new File(photos, "AnnLee7_Class1_Essay.jpg").exists());
        assertEquals(View.GONE, photo.photoContainer.getVisibility());
        assertEquals(View.VISIBLE, photo.addMediaView.getVisibility());
    }

    @Test
    public void recordAudioAfterThePermissionIsGrantedWritesTheRecording() throws Exception {
        open("Bo Ray");
        photo.addMediaView.performClick();
        pick(R.id.RecordAudio);
        // Tapping record first asks for the microphone with request code 104; nothing is recorded
        // until the result comes back.
        photo.recordButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(photo).getLastRequestedPermission();
        assertEquals(104, request.requestCode);
        // Granting in the shadow application makes later permission checks pass; the result is
        // then delivered by hand, since no system dialog runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        photo.onRequestPermissionsResult(104, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, photo.recordingLabel.getVisibility());
        // Two seconds of looper time let the recording run before it is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        photo.stopButton.performClick();
        byte[] recorded = Files.readAllBytes(new File(audio, "BoRay9_Class1_Essay.3gp").toPath());
        // The test expects the 6-byte AMR header followed by 100 bytes, saved under the .3gp
        // extension that audioExtension records.
        assertEquals("#!AMR\n", new String(recorded, 0, 6, "US-ASCII"));
        assertEquals(6 + 100, recorded.length);
        assertEquals(View.GONE, photo.recordingLabel.getVisibility());
        assertEquals(View.VISIBLE, photo.audioLabel.getVisibility());
        assertEquals("3gp", photo.audioExtension);
    }

    /**
     * Android's rationale flag decides what a denial leads to, and the test walks both cases.
     */
    @Test
    public void deniedMicrophoneShowsTheSettingsDialogOnlyWhenAndroidNoLongerAsks() {
        open("Bo Ray");
        photo.addMediaView.performClick();
        pick(R.id.RecordAudio);
        photo.recordButton.performClick();
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        // While Android would still ask, a denial shows nothing; the next tap on record shows a
        // dialog before asking again.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        photo.onRequestPermissionsResult(104, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());
        photo.recordButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With the flag off, a denial means Android will not ask again, so the dialog shown points
        // the user to the app settings.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        // Closes the earlier dialog so the check below reads the dialog that the second denial
        // creates.
        ShadowDialog.getLatestDialog().dismiss();
        photo.onRequestPermissionsResult(104, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(TestViews.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(context.getString(R.string.AppSettings)));
    }

    @Test
    public void importAudioCopiesThePickedFileUnderTheStudentsName() throws Exception {
        // Registers the mp3 type so that the file's MIME type maps back to an extension for the
        // copy's name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        File song = new File(context.getExternalFilesDir(null), "note.mp3");
        // Arbitrary bytes; the test only compares the copy with them.
        Files.write(song.toPath(), new byte[]{'I', 'D', '3', 4, 0});
        open("Ann Lee");
        photo.addMediaView.performClick();
        pick(R.id.SelectAudio);
        answer(4, null, new Intent().setData(shared(song)));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(audio, "AnnLee7_Class1_Essay.mp3").toPath()));
        assertEquals(View.VISIBLE, photo.audioControls.getVisibility());
    }

    @Test
    public void importAudioWhoseTypeHasNoExtensionIsCopiedWithoutOne() throws Exception {
        // A content URI that has a stream but no known type, so no extension can be derived and
        // the copy is stored with none.
        Uri song = Uri.parse("content://recorder.example/audio/12");
        shadowOf(context.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        open("Ann Lee");
        photo.addMediaView.performClick();
        pick(R.id.SelectAudio);
        answer(4, null, new Intent().setData(song));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(audio, "AnnLee7_Class1_Essay").toPath()));
        assertEquals(View.VISIBLE, photo.audioControls.getVisibility());
    }

    @Test
    public void playPauseAndStopTheAudio() throws Exception {
        // An existing recording makes the audio controls available as soon as PhotoView opens.
        Files.write(new File(audio, "AnnLee7_Class1_Essay.3gp").toPath(), new byte[]{1, 2, 3});
        open("Ann Lee");
        photo.playButton.performClick();
        assertTrue(photo.mediaPlayer.isPlaying());
        // The shadow player advances its position with the main looper, so one idle second puts it
        // at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        photo.pauseButton.performClick();
        assertFalse(photo.mediaPlayer.isPlaying());
        // Pause stores the position, and the next play resumes from it rather than from zero.
        assertEquals(1000, photo.playbackPosition);
        photo.playButton.performClick();
        assertEquals(1000, photo.mediaPlayer.getCurrentPosition());
        photo.stopButton.performClick();
        assertFalse(photo.mediaPlayer.isPlaying());
        // Stop resets the stored position to 0, so the next play starts from the beginning.
        assertEquals(0, photo.playbackPosition);
    }

    @Test
    public void shareAudioSendsTheFileThroughTheFileProvider() throws Exception {
        byte[] bytes = {5, 6, 7};
        Files.write(new File(audio, "AnnLee7_Class1_Essay.3gp").toPath(), bytes);
        open("Ann Lee");
        photo.shareButton.performClick();
        Intent sent = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("audio/*", sent.getType());
        // Reading EXTRA_STREAM through the resolver shows that the shared URI serves the
        // recording's bytes.
        try (InputStream in = context.getContentResolver().openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void deleteAudioRemovesTheFile() throws Exception {
        Files.write(new File(audio, "AnnLee7_Class1_Essay.3gp").toPath(), new byte[]{1});
        open("Ann Lee");
        photo.deleteAudioButton.performClick();
        assertFalse(new File(audio, "AnnLee7_Class1_Essay.3gp").exists());
        // With the audio gone, its label is hidden and the add button comes back.
        assertEquals(View.GONE, photo.audioLabel.getVisibility());
        assertEquals(View.VISIBLE, photo.addMediaView.getVisibility());
    }

    @Test
    public void previousAndNextStudentAndAnotherRubricShowThatMedia() throws Exception {
        // Only Bo Ray has a Lab photo, so hasPhoto shows which student and rubric are on screen.
        picture(new File(photos, "BoRay9_Class1_Lab.jpg"), 400, 300, null);
        open("Ann Lee");
        ((View) photo.previousButton.getParent()).performClick();
        // The navigation clicks go to the buttons' parents; Previous on the first student only
        // shows a warning and stays put.
        assertEquals(context.getString(R.string.FirstStudentWarning),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((View) photo.nextButton.getParent()).performClick();
        // Next moves to Bo Ray, who has no Essay photo.
        assertEquals("Bo Ray", photo.studentNameView.getText().toString());
        assertFalse(photo.hasPhoto);
        photo.rubricNameView.performClick();
        // Choosing Lab from the rubric popup reloads the media for that rubric.
        pick("Lab");
        assertEquals("Lab", photo.rubricNameView.getText().toString());
        assertTrue(photo.hasPhoto);
        ((View) photo.previousButton.getParent()).performClick();
        // Ann Lee has no photo under either rubric, so hasPhoto drops back to false.
        assertEquals("Ann Lee", photo.studentNameView.getText().toString());
        assertFalse(photo.hasPhoto);
    }
}
