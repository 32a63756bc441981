/*
 * Robolectric tests that drive MainActivity's ClipView with synthetic touch events sent through
 * Host. Results are checked through item matrices, pixel colours of the rendered canvas, saved
 * template preferences and written files. setUp gives each test a fresh activity with an 800x600
 * canvas. New stickers land at the canvas centre, so the centre pixel shows which one is on top.
 * Real sleeps space the taps, because the app times taps by the wall clock.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing on the canvas by touch, templates, and saving or sharing the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class CanvasTest {
    private static final int PURPLE = 0xFF9C27B0;   // sticker gift.webp, a square
    private static final int AMBER = 0xFFFFC107;    // sticker sun.webp, a circle

    private MainActivity activity;
    private ClipView clipView;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read in a static cache, which would still hold the
        // storage folder of an earlier test in this JVM
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is not public, so it must be made accessible before the map can be read and
        // cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Host.start();
        clipView = Host.newCanvas(activity);
    }

    private PicTextItem addSticker(int tab, int position) {
        return Host.addSticker(activity, tab, position);
    }

    private PicTextItem addText(String text) {
        PicTextItem item = Host.enterText(activity, text);
        // Rendering lays the text out, so getWidth, getHeight and with them box() reflect the
        // typed text from here on.
        clipView.renderBitmap();
        return item;
    }

    /**
     * The app times taps by the wall clock: a second tap within 300 ms would duplicate the item.
     */
    private void tap(float x, float y) throws InterruptedException {
        Thread.sleep(310);
        Host.touch(clipView, MotionEvent.ACTION_DOWN, x, y);
        Host.touch(clipView, MotionEvent.ACTION_UP, x, y);
    }

    private void tapCorner(PicTextItem item, int corner) throws InterruptedException {
        // getMappedCorners gives four x,y pairs in view coordinates, so corner k sits at indices
        // 2k and 2k+1. These tests use 0 to raise, 1 to delete, 2 to lower, and the pair at 6 and
        // 7 to resize.
        float[] corners = item.getMappedCorners();
        tap(corners[corner * 2], corners[corner * 2 + 1]);
    }

    private int centre() {
        Bitmap drawn = clipView.renderBitmap();
        // Both stickers in these tests are centred on the canvas, so this pixel is the topmost
        // item's colour there.
        return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
    }

    private static RectF box(PicTextItem item) {
        RectF box = new RectF(0, 0, item.getWidth(), item.getHeight());
        // mapRect yields the axis-aligned bounds of the mapped rectangle, so for a turned item
        // this is its bounding box, not its outline.
        item.getMatrix().mapRect(box);
        return box;
    }

    @Test
    public void tapSelectsTheTopItemAndDragMovesIt() throws Exception {
        PicTextItem square = addSticker(R.id.sticker_list4, 0);
        PicTextItem sun = addSticker(R.id.sticker_list1, 1);
        float cx = clipView.getWidth() / 2f, cy = clipView.getHeight() / 2f;

        // (5, 5) is far from the centred stickers, so this tap hits nothing: the selection clears
        // and the toolbar offers templates instead of item tools.
        tap(5, 5);
        assertNull(clipView.getActiveClipItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.template_button).getVisibility());
        // Both stickers cover the centre; the sun was added last and is on top, so the tap picks
        // it over the square.
        tap(cx, cy);
        assertSame(sun, clipView.getActiveClipItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.template_button).getVisibility());

        RectF before = box(sun);
        // Without this pause, the down would count as the second tap of a double tap and duplicate
        // the sun instead of dragging it.
        Thread.sleep(310);
        Host.touch(clipView, MotionEvent.ACTION_DOWN, cx, cy);
        Host.touch(clipView, MotionEvent.ACTION_MOVE, cx + 20, cy + 10);
        // The two moves add up to (30, 20), which the box's top-left corner must follow.
        Host.touch(clipView, MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        Host.touch(clipView, MotionEvent.ACTION_UP, cx + 30, cy + 20);
        assertEquals(before.left + 30, box(sun).left, 0.01f);
        assertEquals(before.top + 20, box(sun).top, 0.01f);
        assertEquals(before.width(), box(square).width(), 0.01f);
    }

    @Test
    public void twoFingersZoomAndTurnTheItemAboutTheirMidpoint() {
        PicTextItem sun = addSticker(R.id.sticker_list1, 1);
        float cx = clipView.getWidth() / 2f, cy = clipView.getHeight() / 2f;
        float width = box(sun).width();

        Host.touch(clipView, MotionEvent.ACTION_DOWN, cx - 10, cy);
        // The pointer index 1 is packed into the action bits, so the view sees the second finger
        // go down. The fingers start 20 apart on a horizontal line through the centre.
        Host.touch(clipView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - 10, cy, cx + 10, cy);
        // twice as far apart and turned a quarter
        Host.touch(clipView, MotionEvent.ACTION_MOVE, cx, cy - 20, cx, cy + 20);
        Host.touch(clipView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx, cy - 20, cx, cy + 20);

        float[] m = new float[9];
        sun.getMatrix().getValues(m);
        // The fingers go from (20, 0) apart to (0, 40) apart: twice the distance, turned +90
        // degrees. That leaves the matrix as [[0, -s], [s, 0]], with s twice the starting scale of
        // width / getWidth. Both before and after, the midpoint stays at (cx, cy), so the item's
        // centre stays there.
        assertEquals(0, m[Matrix.MSCALE_X], 0.01f);
        assertEquals(2 * width / sun.getWidth(), m[Matrix.MSKEW_Y], 0.01f);
        assertEquals(cx, box(sun).centerX(), 0.5f);
        assertEquals(cy, box(sun).centerY(), 0.5f);
    }

    @Test
    public void secondFingerAfterADragZoomsFromWhereTheItemWasDragged() {
        PicTextItem sun = addSticker(R.id.sticker_list1, 1);
        float cx = clipView.getWidth() / 2f, cy = clipView.getHeight() / 2f;
        RectF before = box(sun);

        Host.touch(clipView, MotionEvent.ACTION_DOWN, cx, cy);
        Host.touch(clipView, MotionEvent.ACTION_MOVE, cx + 30, cy);
        // The second finger lands 10 to the right while the first has already dragged the item 30
        // across.
        Host.touch(clipView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx + 30, cy, cx + 40, cy);
        // This move keeps both fingers where they landed, so distance and angle are unchanged. The
        // item must keep its size and the 30 px shift, which fails if the zoom restarts from the
        // position before the drag.
        Host.touch(clipView, MotionEvent.ACTION_MOVE, cx + 30, cy, cx + 40, cy);
        assertEquals(before.left + 30, box(sun).left, 0.5f);
        assertEquals(before.width(), box(sun).width(), 0.5f);
    }

    @Test
    public void cornerIconsMoveLayersAndStopAtTheTopAndBottom() throws Exception {
        addSticker(R.id.sticker_list4, 0);
        PicTextItem sun = addSticker(R.id.sticker_list1, 1);
        assertEquals(AMBER, centre());

        tapCorner(sun, 2);               // down
        assertEquals(PURPLE, centre());
        tapCorner(sun, 2);               // already at the bottom
        assertEquals(PURPLE, centre());
        tapCorner(sun, 0);               // up
        assertEquals(AMBER, centre());
        tapCorner(sun, 0);               // already on top
        assertEquals(AMBER, centre());

        // Deleting the top item uncovers the square and clears the selection.
        tapCorner(sun, 1);               // delete
        assertEquals(PURPLE, centre());
        assertNull(clipView.getActiveClipItem());
    }

    @Test
    public void resizeIconZoomsAndTurnsAboutTheItemCentre() {
        PicTextItem sun = addSticker(R.id.sticker_list1, 1);
        RectF before = box(sun);
        float[] corners = sun.getMappedCorners();
        float cx = before.centerX(), cy = before.centerY();
        Host.touch(clipView, MotionEvent.ACTION_DOWN, corners[6], corners[7]);
        // The resize corner is moved to twice its distance from the item centre along the same
        // line, so the item should double in size without turning and keep its centre.
        Host.touch(clipView, MotionEvent.ACTION_MOVE, cx + 2 * (corners[6] - cx), cy + 2 * (corners[7] - cy));
        Host.touch(clipView, MotionEvent.ACTION_UP, cx + 2 * (corners[6] - cx), cy + 2 * (corners[7] - cy));
        assertEquals(2 * before.width(), box(sun).width(), 0.5f);
        assertEquals(cx, box(sun).centerX(), 0.5f);
    }

    @Test
    public void hitTestFollowsATurnedItem() throws Exception {
        PicTextItem text = addText("WWWW");
        // Clearing the selection makes the next tap a fresh hit test rather than an action on a
        // selected item.
        clipView.setActiveClipItem(null);
        // setTranslate replaces the whole matrix, and the quarter turn is then applied about the
        // box's centre.
        text.getMatrix().setTranslate(60, 80);
        RectF box = box(text);
        text.getMatrix().postRotate(90, box.centerX(), box.centerY());
        // inside the turned item, outside where it stood before
        tap(box.centerX(), box.centerY() + box.width() / 2 - 4);
        assertSame(text, clipView.getActiveClipItem());
        // Four pixels in from the old left edge at mid-height lies in the upright box. The turned
        // text no longer covers that point, since "WWWW" is much wider than it is tall.
        tap(box.left + 4, box.centerY());
        assertNull(clipView.getActiveClipItem());
    }

    /**
     * The four events are sent without any sleep, so both downs fall within the app's 300 ms
     * window.
     */
    private void doubleTap(float x, float y) {
        Host.touch(clipView, MotionEvent.ACTION_DOWN, x, y);
        Host.touch(clipView, MotionEvent.ACTION_UP, x, y);
        Host.touch(clipView, MotionEvent.ACTION_DOWN, x, y);
        Host.touch(clipView, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void doubleTapAndALongStillPressDuplicateTheItem() throws Exception {
        doubleTap(5, 5);                 // nothing there: no copy, no word of one
        assertNull(ShadowToast.getLatestToast());
        PicTextItem sun = addSticker(R.id.sticker_list1, 1);
        float cx = clipView.getWidth() / 2f, cy = clipView.getHeight() / 2f;
        // The pause keeps the first tap of this double tap from pairing with the earlier taps.
        Thread.sleep(310);
        doubleTap(cx, cy);
        PicTextItem copy = clipView.getActiveClipItem();
        assertNotSame(sun, copy);
        // The copy is offset 10 units in the item's own space, which on screen is 10 times the
        // item's scale (box width / getWidth).
        assertEquals(box(sun).left + 10 * box(sun).width() / sun.getWidth(), box(copy).left, 0.5f);
        assertEquals(activity.getString(R.string.object_duplicate), ShadowToast.getTextOfLatestToast());

        Thread.sleep(310);
        Host.touch(clipView, MotionEvent.ACTION_DOWN, cx + 4, cy + 4);
        PicTextItem held = clipView.getActiveClipItem();
        // The press is held 2.1 s without moving and then released at the same spot; the selected
        // item afterwards must differ from the one under the finger.
        Thread.sleep(2100);
        Host.touch(clipView, MotionEvent.ACTION_UP, cx + 4, cy + 4);
        assertNotSame(held, clipView.getActiveClipItem());
    }

    @Test
    public void duplicateOfTextKeepsItsAssetFont() throws Exception {
        PicTextItem text = addText("Hello");
        // The font is set directly on the item, and the render that follows applies it before the
        // box is measured.
        text.fontName = "NotoMono-Regular.ttf";
        clipView.renderBitmap();
        RectF box = box(text);
        tap(box.centerX(), box.centerY());
        // This down comes straight after the tap, inside the 300 ms window, so it duplicates the
        // selected item.
        Host.touch(clipView, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        PicTextItem copy = clipView.getActiveClipItem();
        assertNotSame(text, copy);
        clipView.renderBitmap();
        // A width equal to the source's shows the copy was drawn with the same asset font; the
        // default font gives a different width.
        assertEquals(text.getWidth(), copy.getWidth());
    }

    @Test
    public void duplicateIsFilteredBentAndEmbossedApartFromItsSource() throws Exception {
        PicTextItem sun = addSticker(R.id.sticker_list1, 1);
        // The first tap selects the sun and the second duplicates it, so the filter below applies
        // to the copy.
        doubleTap(clipView.getWidth() / 2f, clipView.getHeight() / 2f);
        activity.findViewById(R.id.filter_button).performClick();
        Host.click(Host.dialog(activity, FilterFragment.class), R.id.imageview_4);
        Host.dialog(activity, FilterFragment.class).cancel();
        // The source keeps its amber pixels, so the filter changed only the copy's bitmap.
        assertEquals(AMBER, sun.getBitmap().getPixel(32, 32));
        clipView.renderBitmap();

        PicTextItem text = drawPath(100, 100, 200);
        Thread.sleep(310);
        // A double tap on a point near the stroke selects the path text and then duplicates it.
        doubleTap(160, 108);
        PicTextItem copy = clipView.getActiveClipItem();
        assertNotSame(text, copy);
        activity.findViewById(R.id.morph_button).performClick();
        Host.click(Host.dialog(activity, MorphFragment.class), R.id.define_path);
        // A new stroke at y = 300 is drawn for the copy; the source's path must still lie near y =
        // 100.
        drawStroke(100, 300, 200);
        RectF source = new RectF();
        text.path.computeBounds(source, true);
        assertEquals(100, source.top, 1);

        activity.findViewById(R.id.style_button).performClick();
        Host.click(Host.dialog(activity, StyleFragment.class), R.id.emboss_style_button);
        ((SeekBar) Host.dialog(activity, StyleFragment.class).findViewById(R.id.emboss_direction_x)).setProgress(9);
        assertEquals(9, copy.embossDirection[0], 0);
        assertEquals(5, text.embossDirection[0], 0);
    }

    private void drawStroke(float x, float y, float x2) {
        Host.touch(clipView, MotionEvent.ACTION_DOWN, x, y);
        // The stroke dips 20 px below its ends at the midpoint, so it runs (x, y), ((x + x2) / 2,
        // y + 20), (x2, y).
        Host.touch(clipView, MotionEvent.ACTION_MOVE, (x + x2) / 2, y + 20);
        Host.touch(clipView, MotionEvent.ACTION_MOVE, x2, y);
        Host.touch(clipView, MotionEvent.ACTION_UP, x2, y);
    }

    /**
     * A text item bent along a stroke drawn from x at y to x2.
     */
    private PicTextItem drawPath(float x, float y, float x2) {
        PicTextItem text = addText("Hello");
        activity.findViewById(R.id.morph_button).performClick();
        Dialog morph = Host.dialog(activity, MorphFragment.class);
        Host.click(morph, R.id.path_user_define);
        Host.click(morph, R.id.define_path);
        drawStroke(x, y, x2);
        clipView.renderBitmap();
        return text;
    }

    @Test
    public void pathTextCanBeSelectedByTappingItsPath() throws Exception {
        PicTextItem text = drawPath(100, 100, 200);
        clipView.setActiveClipItem(null);
        // (160, 108) lies near the drawn stroke rather than on the text's first layout, so the hit
        // must follow the path.
        tap(160, 108);
        assertSame(text, clipView.getActiveClipItem());
    }

    @Test
    public void savedTemplatesFormARingOfTwentyOfferedNewestFirst() throws Exception {
        PicTextItem text = addText("t");
        // Twenty-one saves, of t0 through t20.
        for (int i = 0; i <= 20; i++) {
            text.text = "t" + i;
            shadowOf(activity).clickMenuItem(R.id.action_project_save_template);
        }
        SharedPreferences saved = activity.getSharedPreferences("template", Context.MODE_PRIVATE);
        // The store holds at most 20 templates. Save k goes to slot k mod 20, so t20 overwrites
        // slot 0 and the next slot index becomes 1.
        assertEquals(20, saved.getInt("num", 0));
        assertEquals(1, saved.getInt("index", 0));
        assertTrue(saved.getString("Template0", "").contains("\"t20\""));

        tapCorner(text, 1);              // delete it, then bring it back from the newest template
        activity.findViewById(R.id.template_button).performClick();
        RecyclerView grid = (RecyclerView) Host.dialog(activity, TemplateFragment.class)
                .findViewById(R.id.id_recyclerview);
        // Cell 0 is the newest template (t20 in slot 0), and applying it must rebuild the canvas
        // to exactly the saved JSON.
        assertEquals(20, grid.getAdapter().getItemCount());
        Host.clickCell(grid, 0);
        assertEquals(saved.getString("Template0", ""), clipView.toJson());
    }

    @Test
    public void templateKeepsTheItemsAfterAnImageItem() throws Exception {
        addText("Before");
        // An image item between two text items: the template must not stop reading at the image.
        Host.addImage(activity, 0xFF00FF00);
        addText("After");
        addSticker(R.id.sticker_list1, 1);
        shadowOf(activity).clickMenuItem(R.id.action_project_save_template);
        activity.findViewById(R.id.template_button).performClick();
        Host.clickCell((RecyclerView) Host.dialog(activity, TemplateFragment.class)
                .findViewById(R.id.id_recyclerview), 0);
        String applied = clipView.toJson();
        assertTrue(applied.contains("\"After\""));
        assertTrue(applied.contains("sun.webp"));
    }

    @Test
    public void templateWithAStickerNoLongerInTheAppKeepsItsOtherItems() {
        addText("Kept");
        addSticker(R.id.sticker_list1, 1);
        shadowOf(activity).clickMenuItem(R.id.action_project_save_template);
        SharedPreferences saved = activity.getSharedPreferences("template", Context.MODE_PRIVATE);
        // Renames the sticker inside the saved JSON, so the template now points to an asset the
        // app does not have.
        saved.edit().putString("Template0", saved.getString("Template0", "").replace("sun.webp", "gone.webp")).commit();

        activity.findViewById(R.id.template_button).performClick();
        RecyclerView grid = (RecyclerView) Host.dialog(activity, TemplateFragment.class)
                .findViewById(R.id.id_recyclerview);
        Host.clickCell(grid, 0);
        // Drawing the grid thumbnail and the canvas must get past the missing sticker: it draws
        // nothing amber while the text survives.
        Host.draw(grid);
        Host.draw(clipView);
        assertEquals(0, Host.count(clipView.renderBitmap(), AMBER));
        assertTrue(clipView.toJson().contains("\"Kept\""));
    }

    @Test
    public void builtInTemplateReplacesTheItemsRescaledToTheScreenWidth() {
        addSticker(R.id.sticker_list4, 0);
        activity.findViewById(R.id.template_button).performClick();
        RecyclerView grid = (RecyclerView) Host.dialog(activity, TemplateFragment.class)
                .findViewById(R.id.id_recyclerview);
        // With no saved templates, the grid shows only the single built-in one.
        assertEquals(1, grid.getAdapter().getItemCount());
        Host.clickCell(grid, 0);
        assertNull(Host.dialog(activity, TemplateFragment.class));

        // The built-in template is laid out for a 1080 px wide screen and scaled by widthPixels /
        // 1080.
        float factor = activity.getResources().getDisplayMetrics().widthPixels / 1080f;
        Bitmap drawn = clipView.renderBitmap();
        // No purple pixels remain, so applying the template removed the square rather than adding
        // to it.
        assertEquals(0, Host.count(drawn, PURPLE));
        // renderBitmap draws at canvas size, so view coordinates are multiplied by this ratio to
        // find pixels in it.
        float scale = drawn.getWidth() / (float) clipView.getWidth();
        // the star sticker's centre: 600 + 4 * 32 across and 200 + 4 * 32 down, saved at 1080 wide
        assertEquals(0xFFFFEB3B, drawn.getPixel(Math.round(728 * factor * scale), Math.round(328 * factor * scale)));
        assertTrue(Host.count(drawn, 0xFFFFFFFF) > 0);
    }

    private File newest(File folder) {
        // Expects the folder to exist and hold at least one file; with >=, the later file in the
        // listing wins a tie of timestamps.
        File[] files = folder.listFiles();
        File newest = files[0];
        for (File f : files) if (f.lastModified() >= newest.lastModified()) newest = f;
        return newest;
    }

    @Test
    public void saveWritesTheFullSizePictureAsPngOrJpeg() throws Exception {
        addSticker(R.id.sticker_list4, 0);
        shadowOf(activity).clickMenuItem(R.id.action_project_save);
        Dialog save = Host.dialog(activity, SaveDialog.class);
        // The dialog's path label ends in an absolute path after ": ".
        assertTrue(((TextView) save.findViewById(R.id.file_path)).getText().toString().contains(": /"));
        Host.click(save, R.id.save);
        assertEquals(activity.getString(R.string.save_sucessfull), ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), "pictext");
        File png = newest(folder);
        assertTrue(png.getName().endsWith(".png"));
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        // The file has the full 800x600 canvas size, not the view's size. The centre (400, 300)
        // shows the square, and the corner shows the default fill.
        assertEquals(800, saved.getWidth());
        assertEquals(PURPLE, saved.getPixel(400, 300));
        assertEquals(0xFFCCCCCC, saved.getPixel(5, 5));

        Thread.sleep(5);     // files are named by the millisecond
        shadowOf(activity).clickMenuItem(R.id.action_project_save);
        save = Host.dialog(activity, SaveDialog.class);
        // Choosing JPEG before saving gives a .jpg file of the same 600 px height.
        Host.click(save, R.id.file_format_jpg);
        Host.click(save, R.id.save);
        File jpg = newest(folder);
        assertTrue(jpg.getName().endsWith(".jpg"));
        assertEquals(600, BitmapFactory.decodeFile(jpg.getPath()).getHeight());
    }

    @Test
    public void shareSavesAndOffersTheFileToOtherApps() {
        shadowOf(activity).clickMenuItem(R.id.action_project_save);
        // Share first saves the file, then opens a chooser around an ACTION_SEND intent.
        Host.click(Host.dialog(activity, SaveDialog.class), R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app needs read permission on the content URI, which comes from the app's
        // own fileprovider authority; the dialog closes after sharing.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lanrilio.pictext.fileprovider", uri.getAuthority());
        assertNull(Host.dialog(activity, SaveDialog.class));
    }

    @Test
    public void saveIsOfferedOnlyWithACanvas() {
        // A fresh activity has no canvas, so save shows no dialog and saving a template stores
        // nothing.
        MainActivity fresh = Host.start();
        shadowOf(fresh).clickMenuItem(R.id.action_project_save);
        assertNull(Host.dialog(fresh, SaveDialog.class));
        shadowOf(fresh).clickMenuItem(R.id.action_project_save_template);
        assertEquals(0, fresh.getSharedPreferences("template", Context.MODE_PRIVATE).getInt("num", 0));
    }
}
