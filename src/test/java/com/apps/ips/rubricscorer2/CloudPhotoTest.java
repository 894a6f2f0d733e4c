/*
 * Checks that PhotoView keeps cloud copies in step with local media files, once with a Dropbox
 * token and once with a Drive account. setUp gives class 0 one rubric and one student and creates
 * the app's media folders. open() walks from MainActivity to PhotoView for that student.
 * AsyncTasks run inline, so uploads and deletions are complete when the popup handler returns.
 */
package com.apps.ips.rubricscorer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.PopupMenu;

import cloud.CloudServer;
import cloud.CloudSignIn;
import cloud.DriveApi;
import cloud.DropboxApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** PhotoView uploads a new photo to the cloud and deletes the cloud copies with the local ones. */
@RunWith(RobolectricTestRunner.class)
public class CloudPhotoTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CloudServer.reset();
        FileProviders.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context.getSharedPreferences("UserDB", 0).edit()
                .putString("rubricNames0", " ,Quiz, ")
                .putString("classStudentNames0", " ,Ann,Lee,7, ")
                .commit();
        // Creates each folder in MainActivity.FOLDERS under the external files directory, so the
        // writes into RubricPhotos and RubricAudio below find their parent folders.
        for (String folder : MainActivity.FOLDERS) new File(context.getExternalFilesDir(null), folder).mkdirs();
    }

    /** Starts the app, taps the student to score, and opens photo and audio from the menu. */
    PhotoView open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.getWindow().getDecorView(), "Ann Lee").performClick();
        shadowOf(main).clickMenuItem(22);
        return Robolectric.buildActivity(PhotoView.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Calls the item's handler directly on the most recent popup menu. It then drains the main
     * looper so dialogs and posted work settle before the caller asserts.
     */
    static void clickPopupItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraPhotoGoesToDropboxAndIsDeletedThere() throws Exception {
        context.getSharedPreferences("UserDB", 0).edit().putString("dropboxToken", DropboxApi.issueToken("t@x.org")).commit();
        PhotoView screen = open();
        screen.addMediaView.performClick();
        clickPopupItem(R.id.Camera);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a real 40×30 JPEG at RubricPhotos/TempPhoto.jpg before the camera result is
        // delivered. The assertions then expect the photo under the student and rubric name.
        javax.imageio.ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(context.getExternalFilesDir(null), "RubricPhotos/TempPhoto.jpg"));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // Class index 0 appears as Class1 in media names. For example, student AnnLee7, class 0
        // and rubric Quiz give AnnLee7_Class1_Quiz.jpg.
        File local = new File(context.getExternalFilesDir(null), "RubricPhotos/AnnLee7_Class1_Quiz.jpg");
        assertArrayEquals(Files.readAllBytes(local.toPath()),
                Files.readAllBytes(DropboxApi.file("/RubricPhotos/AnnLee7_Class1_Quiz.jpg").toPath()));

        screen.photoView.performClick();
        // Popup item 2 on the photo deletes it, and both the local file and the Dropbox copy must
        // be gone afterwards.
        clickPopupItem(2);
        assertFalse(local.exists());
        assertFalse(DropboxApi.file("/RubricPhotos/AnnLee7_Class1_Quiz.jpg").exists());
    }

    @Test
    public void audioDeletedFromLabelMenuIsDeletedOnDrive() throws Exception {
        CloudSignIn.addDeviceAccount(context, "teacher@gmail.com");
        context.getSharedPreferences("UserDB", 0).edit().putString("driveAccountName", "teacher@gmail.com").commit();
        String audio = context.getExternalFilesDir(null) + "/RubricAudio/AnnLee7_Class1_Quiz.3gp";
        Files.write(new File(audio).toPath(), new byte[]{1, 2});
        // Robolectric's MediaPlayer shadow only prepares data sources that have registered media
        // info, here a 2000 ms clip, so the screen can load the audio file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(2000, 0));
        DriveApi.put("Rubric Scorer/RubricAudio", "AnnLee7_Class1_Quiz.3gp", "audio/3gpp", new byte[]{1, 2});
        // A second student's file in the same Drive folder must survive the delete, showing that
        // only the exact file name is matched.
        DriveApi.put("Rubric Scorer/RubricAudio", "BoRay_Class1_Quiz.3gp", "audio/3gpp", new byte[]{3});
        PhotoView screen = open();
        screen.audioLabel.performClick();
        clickPopupItem(0);
        assertEquals(List.of("BoRay_Class1_Quiz.3gp"), DriveApi.names("Rubric Scorer/RubricAudio"));
    }
}
