/*
 * Tests the ad download on MainActivityScreen, served by WebHost. It checks the files written to
 * the public Download folder, the ad list stored in CATPOSApplication, the progress dialog and
 * result popup, the prompt shown when files already exist, and the order the standby video view
 * plays the ads in. Setup creates the folder and remembers which folders it had to make, so that
 * teardown removes only those.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads: download from the ad service into the download folder, then the standby screen's rotation.
 * On a device the public Download folder is the folder the app plays from; the test makes it so.
 */
@RunWith(AppTestRunner.class)
public class AdsTest {
    /**
     * This is the Download folder under the public storage directory set in start.
     */
    private static final File FOLDER = new File("/storage/emulated/0/Download");
    /**
     * The names are in sorted order, to match the sorted folder listing in the first test.
     */
    private static final String[] FILES = {"cold_care.mp4", "cold_care.png", "spring_vitamin.mp4", "spring_vitamin.png"};
    private static final String AD_URL = "http://paysvc.example/mobile/ad/";
    /**
     * The title of the result popup after a successful download.
     */
    private static final String DONE = "다운로드 완료되었습니다.";
    private WebHost host;
    /**
     * The highest folder start had to create, or null when FOLDER was already there.
     */
    private File created;

    @Before
    public void start() throws Exception {
        host = new WebHost();
        // The loop walks up from FOLDER until the parent exists. If only /storage exists, created
        // ends at /storage/emulated.
        for (created = FOLDER; !created.getParentFile().exists(); created = created.getParentFile()) { }
        if (created.exists()) {
            created = null;
        }
        assertTrue(FOLDER.isDirectory() || FOLDER.mkdirs());
        // Files left by an earlier run are removed, so every test starts with an empty folder.
        removeFiles();
        ShadowEnvironment.setExternalStoragePublicDirectory(Path.of("/storage/emulated/0"));
    }

    @After
    public void stop() throws Exception {
        host.close();
        removeFiles();
        // Deletes FOLDER, then each parent up to created, and stops there. delete fails on a
        // folder that is not empty, which also ends the walk.
        for (File dir = FOLDER; created != null && dir.delete() && !dir.equals(created); dir = dir.getParentFile()) { }
    }

    private static void removeFiles() {
        // The nested folder goes first. Once it is gone, cold_care.png, a folder in one test, is
        // empty and the loop can delete it.
        new File(FOLDER, "cold_care.png/x").delete();
        for (String name : FILES) {
            new File(FOLDER, name).delete();
        }
    }

    private static String videoPath(MainActivityScreen main) {
        return shadowOf(main.videoView_one).getVideoPath();
    }

    /** Waits for the download task's result popup, checks its title and gives its text. */
    private static String downloadResult(String title) {
        // The popup is taken only once it has the message view. Other dialogs shown meanwhile,
        // such as the progress dialog, do not end the wait.
        assertTrue(AppHost.idleUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof BaseDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.dlgmessage_show_txt_message) != null));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) done.findViewById(R.id.dlgmessage_show_txt)).getText().toString());
        return ((TextView) done.findViewById(R.id.dlgmessage_show_txt_message)).getText().toString();
    }

    private static AlertDialog ask() {
        assertTrue(AppHost.idleUntil(10000, () -> AppHost.latestDialog() instanceof AlertDialog));
        AlertDialog ask = (AlertDialog) AppHost.latestDialog();
        assertEquals("이미 SD 카드에 존재합니다. 다시 다운로드 받을까요?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        return ask;
    }

    private static long progressDialogsShown() {
        // Counts every ProgressDialog shown so far, including closed ones. A new count means a
        // download ran.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    @Test
    public void downloadedAdsRotateOnTheStandbyScreen() {
        MainActivityScreen main = host.main(true);
        main.findViewById(R.id.main_menu_advertising_download).performClick();

        assertEquals("광고 : (2 / 2) 성공\n\n이미지 : (2 / 2) 성공", downloadResult(DONE));
        // The stored list is a count, then entries separated by '@'. Each entry is
        // size#video-url#size#image-url, with spring_vitamin first.
        assertEquals("2&1280*720#" + AD_URL + "spring_vitamin.mp4#640*360#" + AD_URL + "spring_vitamin.png@"
                + "1280*720#" + AD_URL + "cold_care.mp4#640*360#" + AD_URL + "cold_care.png", CATPOSApplication.getAD_DATA());
        String[] files = FOLDER.list();
        Arrays.sort(files);
        assertArrayEquals(FILES, files);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        // The progress dialog reached the second of two images and 100, and was dismissed.
        assertTrue(shadowOf(progress).getMessage().toString().contains("이미지 다운로드(2/2)"));
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        assertEquals("/storage/emulated/0/Download/spring_vitamin.mp4", videoPath(main));
        // Each completion moves to the next entry and wraps around: spring, cold, spring, and the
        // third call goes to cold.
        MediaPlayer.OnCompletionListener next = shadowOf(main.videoView_one).getOnCompletionListener();
        next.onCompletion(new MediaPlayer());
        assertEquals("/storage/emulated/0/Download/cold_care.mp4", videoPath(main));
        next.onCompletion(new MediaPlayer());
        assertEquals("/storage/emulated/0/Download/spring_vitamin.mp4", videoPath(main));
        next.onCompletion(new MediaPlayer());

        // Opening the standby screen after that starts again from the first entry, spring_vitamin.
        main.findViewById(R.id.main_menu_advertising).performClick();
        assertEquals("/storage/emulated/0/Download/spring_vitamin.mp4", videoPath(main));
        assertTrue(new File(videoPath(main)).length() > 0);
    }

    @Test
    public void existingFilesAreDownloadedAgainOnlyWhenConfirmed() throws Exception {
        MainActivityScreen main = host.main(true);
        main.findViewById(R.id.main_menu_advertising_download).performClick();
        downloadResult(DONE);
        File image = new File(FOLDER, "cold_care.png");
        byte[] downloaded = Files.readAllBytes(image.toPath());
        // The image is emptied so that a new download can be seen by comparing its bytes.
        Files.write(image.toPath(), new byte[0]);

        main.findViewById(R.id.main_menu_advertising_download).performClick();
        // Declining leaves the count at the one progress dialog from the first download, so
        // nothing was fetched.
        ask().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, progressDialogsShown());
        main.findViewById(R.id.main_menu_advertising_download).performClick();
        ask().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        downloadResult(DONE);
        // Confirming runs a second download, and the image gets its full bytes back.
        assertEquals(2, progressDialogsShown());
        assertArrayEquals(downloaded, Files.readAllBytes(image.toPath()));
    }

    @Test
    public void fileThatCannotBeWrittenEndsTheDownloadWithItsFailure() {
        MainActivityScreen main = host.main(true);
        assertTrue(new File(FOLDER, "cold_care.png/x").mkdirs()); // a folder where the last image goes
        main.findViewById(R.id.main_menu_advertising_download).performClick();

        // Writing onto a folder fails, and the popup shows the failure title and message.
        assertEquals("담당자에게 문의하세요!", downloadResult("다운로드 실패"));
    }

    @Test
    public void storedAdWhoseNameLeavesTheFolderIsDropped() {
        // The first entry's video name is "..", which would resolve outside Download. The screen
        // drops that entry and keeps only cold_care.
        CATPOSApplication.setAD_DATA("2&1280*720#" + AD_URL + "..#640*360#" + AD_URL + "x.png@"
                + "1280*720#" + AD_URL + "cold_care.mp4#640*360#" + AD_URL + "cold_care.png");
        MainActivityScreen main = host.main(true);

        assertEquals("/storage/emulated/0/Download/cold_care.mp4", videoPath(main));
        assertEquals(1, main.m_arry_AD_data.size());
    }

    @Test
    public void refusedRequestShowsItsFailure() {
        MainActivityScreen main = host.unservedMain();
        main.findViewById(R.id.main_menu_advertising_download).performClick();

        assertTrue(WebHost.messageShows(main, "서버 광고 정보를\n가져오는데 실패했습니다."));
        // After a refused request no ad list is stored.
        assertEquals("", CATPOSApplication.getAD_DATA());
    }
}
