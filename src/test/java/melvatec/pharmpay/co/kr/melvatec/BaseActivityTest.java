/*
 * Tests BaseActivity's dialog helpers, its launch of the payment app through setTranData, and
 * ScreenShot, each on a freshly built activity. The shared listener records the 'which' value it
 * is called with, so a test can compare the exact sequence of buttons or list rows chosen.
 */
package melvatec.pharmpay.co.kr.melvatec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class BaseActivityTest {
    private BaseActivity activity;
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Appends the button code or row index, in call order.
     */
    private final DialogInterface.OnClickListener listener = (dialog, which) -> clicks.add(which);

    @Before
    public void open() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    private static AlertDialog shown() {
        // Shows are posted, so the main looper runs before the latest dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) AppHost.latestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void messageDialogHasButtonsOnlyWithAListenerAndClosesItselfAfterTheDelay() {
        // With a listener the dialog gets OK and Cancel buttons. A click passes BUTTON_POSITIVE,
        // closes the dialog and clears isShowingCustomDialog.
        activity.showMessageDialog("보내시겠습니까?", false, 0, listener);
        AlertDialog ask = shown();
        assertEquals("보내시겠습니까?", ((TextView) ask.findViewById(R.id.dialog_message_msg)).getText().toString());
        assertEquals("확인", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("취소", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AlertDialog.BUTTON_POSITIVE), clicks);
        assertFalse(ask.isShowing());
        assertFalse(activity.isShowingCustomDialog());

        // With a null listener both buttons are gone. The 3 closes the dialog after 3 seconds:
        // shown at 2.9 s, closed at 3.1 s.
        activity.showMessageDialog("저장되었습니다.", true, 3, null);
        AlertDialog note = shown();
        assertEquals(View.GONE, note.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, note.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // A second message while one is showing is not shown: the latest dialog and its text stay
        // those of the first.
        activity.showMessageDialog("second", true, 0, null);
        assertSame(note, AppHost.latestDialog());
        assertEquals("저장되었습니다.", ((TextView) note.findViewById(R.id.dialog_message_msg)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(activity.isShowingCustomDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(note.isShowing());
        assertFalse(activity.isShowingCustomDialog());
    }

    @Test
    public void singleChoiceDialogChecksTheDefaultInRowsOf80PxAndCloses() {
        activity.showMessageDialog("first", true, 0, listener);
        AlertDialog first = shown();
        // closeDialog dismisses at once and clears the showing flag.
        activity.closeDialog();
        assertFalse(first.isShowing() || activity.isShowingCustomDialog());
        shadowOf(Looper.getMainLooper()).idle(); // the closed dialog's dismiss listener runs before the next is shown

        // Index 1 starts checked, and each row is 80 px tall. Clicking row 2 sends 2 to the
        // listener, and there is no OK button.
        activity.showSingleChoiceDialog(new String[] {"1장", "2장", "3장"}, 1, true, 0, listener);
        AlertDialog choice = shown();
        assertEquals(View.GONE, choice.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        ListView list = choice.getListView();
        assertEquals(1, list.getCheckedItemPosition());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("3장", ((TextView) row).getText().toString());
        assertEquals(80, row.getLayoutParams().height);
        list.performItemClick(row, 2, 2);
        assertEquals(List.of(2), clicks);

        activity.closeDialog();
        assertFalse(choice.isShowing());
        // A second closeDialog with nothing showing must not throw.
        activity.closeDialog();
        shadowOf(Looper.getMainLooper()).idle();
        activity.showMessageDialog("plain", true, 0, null);
        // A plain message after a list dialog has no list view left over.
        assertNull(shown().getListView());
    }

    @Test
    public void setTranDataLaunchesThePaymentAppUnlessTheTypeIsNull() {
        // A null type starts nothing.
        activity.setTranData(null, "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "N");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A type starts a MAIN/LAUNCHER intent for result with request code 0. TRAN_NO is 14
        // digits starting with 20, the shape of a yyyyMMddHHmmss time.
        activity.setTranData("CARD", "0", "1000", "0", "0", "0", "0", "1000", "0", "0", "0", "0", "N");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        Intent intent = started.intent;
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("CARD", intent.getStringExtra("TRAN_TYPE"));
        assertTrue(intent.getStringExtra("TRAN_NO"), intent.getStringExtra("TRAN_NO").matches("20\\d{12}"));
    }

    @Test
    public void screenShotWritesThePngOfTheViewIntoPictures() throws Exception {
        View view = activity.getWindow().getDecorView();
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // Without the Pictures folder ScreenShot writes nothing and returns null.
        assertNull(activity.ScreenShot(view));

        assertTrue(pictures.mkdirs());
        // Once the folder exists, the PNG goes to Pictures/screenshot.png, sized as the view.
        File shot = activity.ScreenShot(view);
        assertEquals(new File(pictures, "screenshot.png"), shot);
        BufferedImage png = ImageIO.read(shot);
        assertEquals(view.getWidth() + "x" + view.getHeight(), png.getWidth() + "x" + png.getHeight());
    }
}
