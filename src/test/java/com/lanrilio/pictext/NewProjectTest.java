/*
 * Walks through creating a project under Robolectric: picking a picture from storage, building a
 * blank canvas from a colour, pattern or gradient, and adding an image item to an existing canvas.
 * Each test starts its own activity with Host.start and steers the dialogs through Host, granting
 * storage before a pick. Results are read from the canvas bitmap, the ClipView layout params and
 * the visibility of the toolbar buttons. The timer test drives the main looper's clock and
 * separate activity controllers to check when the new-project dialog opens by itself.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * New projects from a picked picture or a blank canvas, and adding an image item.
 */
@RunWith(RobolectricTestRunner.class)
public class NewProjectTest {

    @Test
    public void pickedPictureBecomesTheCanvasFittedToTheContainer() throws Exception {
        MainActivity activity = Host.start();
        // A 400x200 picture is 2:1, wider than the container's shape, so it is fitted by width.
        File image = Host.writeImage(activity, 400, 200, Color.RED);
        View container = activity.findViewById(R.id.clip_view_container);

        shadowOf(activity).clickMenuItem(R.id.action_project_new);
        Host.click(Host.dialog(activity, NewProjectDialog.class), R.id.project_image);
        Host.grantStorage(activity);
        Host.pick(activity, image);

        ClipView clipView = Host.clipView(activity);
        // The canvas keeps the picture's own 400 px width; fitting changes only the view's size.
        assertEquals(400, clipView.getBitmap().getWidth());
        assertEquals(Color.RED, clipView.getBitmap().getPixel(10, 10));
        // Wider than the container's shape: the width fills it and the height keeps 2:1.
        assertEquals(container.getWidth(), clipView.getLayoutParams().width);
        // The height follows from the 2:1 ratio: a 1080 px wide container gives a height of 540.
        assertEquals(container.getWidth() / 2, clipView.getLayoutParams().height);
        // A picture canvas offers the text tool but not the mask, which the last test shows for an
        // image item, and the ad view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mask_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void newProjectDialogOpensByItselfAfterAMinuteUnlessTheMenuOpenedIt() {
        MainActivity activity = Host.start();
        // At 59 s there is no dialog yet; one more second reaches the one-minute mark and the
        // dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(Host.dialog(activity, NewProjectDialog.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.dialog(activity, NewProjectDialog.class).isShowing());

        MainActivity other = Host.start();
        // Opening the dialog from the menu and dismissing it cancels the timer, so a full minute
        // later the dialog has not come back.
        shadowOf(other).clickMenuItem(R.id.action_project_new);
        Host.dialog(other, NewProjectDialog.class).dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(Host.dialog(other, NewProjectDialog.class));

        // a recreated screen opens it once; a screen left for another app waits until it is back
        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class).setup();
        recreated.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The timer carries over a recreate: the new instance shows the dialog once the minute is
        // up.
        assertTrue(Host.dialog(recreated.get(), NewProjectDialog.class).isShowing());
        ActivityController<MainActivity> away = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing, stopping and saving state is what happens when another app comes to the front;
        // the minute then passes while the activity is stopped.
        away.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        away.restart().resume();
        // Back in front, the minute spent stopped does not count, so there is no dialog yet.
        assertNull(Host.dialog(away.get(), NewProjectDialog.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A full minute after the activity resumes, the dialog opens.
        assertTrue(Host.dialog(away.get(), NewProjectDialog.class).isShowing());
    }

    @Test
    public void fileThatIsNoPictureIsIgnored() throws Exception {
        MainActivity activity = Host.start();
        // The file has a .png name but text content, so decoding it fails whatever the suffix
        // says.
        File text = File.createTempFile("picked", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        shadowOf(activity).clickMenuItem(R.id.action_project_new);
        Host.click(Host.dialog(activity, NewProjectDialog.class), R.id.project_image);
        Host.grantStorage(activity);
        Host.pick(activity, text);
        // The canvas stays without a bitmap, so the failed pick is simply dropped.
        assertFalse(Host.clipView(activity).hasBitmap());

        ClipView clipView = Host.newCanvas(activity);
        activity.findViewById(R.id.image_button).performClick();
        // The same file picked through the image button adds no item either.
        Host.pick(activity, text);
        assertNull(clipView.getActiveClipItem());
    }

    @Test
    public void tallPictureIsFittedByHeight() throws Exception {
        MainActivity activity = Host.start();
        View container = activity.findViewById(R.id.clip_view_container);
        // A 100x1000 picture is taller than the container's shape, so height fills it and width is
        // height / 10, rounded: a 1000 px tall container gives 100.
        File image = Host.writeImage(activity, 100, 1000, Color.BLUE);
        // Permission is granted before the dialog opens here, unlike the other tests, and the pick
        // works either way.
        Host.grantStorage(activity);

        shadowOf(activity).clickMenuItem(R.id.action_project_new);
        Host.click(Host.dialog(activity, NewProjectDialog.class), R.id.project_image);
        Host.pick(activity, image);

        ClipView clipView = Host.clipView(activity);
        assertEquals(container.getHeight(), clipView.getLayoutParams().height);
        assertEquals(Math.round(container.getHeight() / 10f), clipView.getLayoutParams().width);
    }

    @Test
    public void blankCanvasIsPaintedInThePickedColourAtTheChosenSize() {
        MainActivity activity = Host.start();
        Dialog canvasDialog = Host.canvasDialog(activity);

        Host.click(canvasDialog, R.id.background_set_preview);
        // In colour mode the preview button opens the colour picker for the canvas fill.
        Dialog colorDialog = Host.dialog(activity, PickColorDialog.class);
        ((SeekBar) colorDialog.findViewById(R.id.red_slider)).setProgress(0);
        ((SeekBar) colorDialog.findViewById(R.id.green_slider)).setProgress(128);
        ((SeekBar) colorDialog.findViewById(R.id.blue_slider)).setProgress(255);
        // The colour dialog is confirmed first, so its colour reaches the canvas dialog before
        // that dialog is confirmed.
        Host.ok(colorDialog);
        Host.ok(canvasDialog);

        Bitmap canvas = Host.clipView(activity).getBitmap();
        // 800x600 is the size left unchanged in the dialog.
        assertEquals(800, canvas.getWidth());
        assertEquals(600, canvas.getHeight());
        // Sliders 0, 128 and 255 give 0xFF0080FF, since 128 is 0x80 and alpha stays opaque.
        assertEquals(0xFF0080FF, canvas.getPixel(400, 300));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.template_button).getVisibility());
    }

    @Test
    public void blankCanvasCanBeFilledWithAPattern() {
        MainActivity activity = Host.start();
        Dialog canvasDialog = Host.canvasDialog(activity);
        // Switches the fill to pattern, so the preview button opens the pattern list instead of
        // the colour picker.
        Host.click(canvasDialog, R.id.background_fill_width_pattern);

        Host.click(canvasDialog, R.id.background_set_preview);
        Dialog patternDialog = Host.dialog(activity, SelectPatternDialog.class);
        // Cell 1 is the second pattern.
        Host.clickCell((RecyclerView) patternDialog.findViewById(R.id.id_recyclerview), 1);
        Host.ok(canvasDialog);

        Bitmap canvas = Host.clipView(activity).getBitmap();
        // pattern 2: a blue square in the middle of a 32 px tile, repeated
        assertEquals(0xFF1E88E5, canvas.getPixel(16, 16));
        // The point 176, 112 is the middle of the tile at column 5, row 3, which shows that the
        // tile repeats across the canvas.
        assertEquals(0xFF1E88E5, canvas.getPixel(32 * 5 + 16, 32 * 3 + 16));
        // Near a tile's corner the lighter ground colour shows.
        assertEquals(0xFFE3F2FD, canvas.getPixel(2, 2));
    }

    @Test
    public void gradientSlotsAddWithPlusAndLongPressRemovesDownToTwo() {
        MainActivity activity = Host.start();
        Dialog canvasDialog = Host.canvasDialog(activity);
        Host.click(canvasDialog, R.id.background_fill_width_gradient);
        Host.click(canvasDialog, R.id.background_set_preview);
        Dialog gradient = Host.dialog(activity, GradientDialog.class);

        // black, white and "+": the plus adds a third slot, which the sliders then turn red
        Host.click(gradient, R.id.add_button3);
        // Once the third slot is added, the plus moves on to the fourth.
        assertEquals(View.VISIBLE, gradient.findViewById(R.id.add_button4).getVisibility());
        ((SeekBar) gradient.findViewById(R.id.green_slider)).setProgress(0);
        ((SeekBar) gradient.findViewById(R.id.blue_slider)).setProgress(0);
        // removing black leaves white and red; a second removal is refused at two colours
        gradient.findViewById(R.id.add_button1).performLongClick();
        // The second long press is refused at two colours. add_button4 turns INVISIBLE, not GONE,
        // so it keeps its space in the layout.
        gradient.findViewById(R.id.add_button1).performLongClick();
        assertEquals(View.INVISIBLE, gradient.findViewById(R.id.add_button4).getVisibility());
        Host.ok(gradient);
        Host.ok(canvasDialog);

        Bitmap canvas = Host.clipView(activity).getBitmap();
        // The gradient runs left to right, starting with white at x 0.
        assertEquals(0xFFFFFFFF, canvas.getPixel(0, 300));
        int right = canvas.getPixel(799, 300);
        // At x 799, the last column of 800, the colour is almost pure red; the ranges allow for
        // interpolation.
        assertTrue(Color.red(right) > 240 && Color.green(right) < 8 && Color.blue(right) < 8);

        // one colour, as setGradient allows, opens as two slots of that colour
        GradientDialog single = new GradientDialog();
        // A one-colour array, which the dialog turns into two slots of that colour.
        single.setGradient(new int[]{Color.RED}, 0);
        single.show(activity.getSupportFragmentManager(), GradientDialog.class.getName());
        Bitmap preview = Host.draw(Host.dialog(activity, GradientDialog.class).findViewById(R.id.current_color));
        // The middle pixel of the preview is red, so the single colour reached the dialog's
        // current-colour view.
        assertEquals(Color.RED, preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
    }

    @Test
    public void pickedImageIsAddedCentredAtHalfTheShorterSide() throws Exception {
        MainActivity activity = Host.start();
        ClipView clipView = Host.newCanvas(activity);
        // A square 300x300 picture, so the item's width equals its height.
        File image = Host.writeImage(activity, 300, 300, Color.GREEN);

        activity.findViewById(R.id.image_button).performClick();
        Host.grantStorage(activity);
        Host.pick(activity, image);

        PicTextItem item = clipView.getActiveClipItem();
        assertSame(PicTextItem.ItemType.IMAGE, item.getItemType());
        float[] corners = item.getMappedCorners();
        int shorter = Math.min(clipView.getWidth(), clipView.getHeight());
        // An image item starts at half the shorter side, twice the quarter a sticker gets.
        assertEquals(shorter / 2f, corners[2] - corners[0], 1f);
        assertEquals(clipView.getWidth() / 2f, (corners[0] + corners[6]) / 2, 1f);
        // The item is centred vertically too: indices 1 and 7 are the y values of the same
        // opposite pair of corners.
        assertEquals(clipView.getHeight() / 2f, (corners[1] + corners[7]) / 2, 1f);
        // An active image item shows the mask button and hides the text button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mask_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_button).getVisibility());
    }
}
