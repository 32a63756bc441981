/*
 * Drives the image tools of MainActivity through their dialogs under Robolectric and checks the
 * results as pixels of the canvas bitmap, the item bitmap or a full render. Each test starts from
 * the fresh activity and blank canvas made in setUp. It then adds a sticker or an image item,
 * opens a tool dialog from its toolbar button, and moves sliders or clicks cells. Filter previews
 * are drawn over time, so some tests advance the main looper's clock to reach them. The colour
 * checks read the blank canvas as grey 0xFFCCCCCC, the value the filter's first cell brings back.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stickers, filters and adjustments, frame masks and opacity.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    /**
     * setUp rebuilds these before every test, so no item, filter or mask state carries over from
     * one test to the next.
     */
    private MainActivity activity;
    private ClipView clipView;

    @Before
    public void setUp() {
        activity = Host.start();
        clipView = Host.newCanvas(activity);
    }

    /**
     * The tab argument is the id of a sticker list view, not an index; the returned item is the
     * one the sticker dialog added.
     */
    private PicTextItem addSticker(int tab, int position) {
        return Host.addSticker(activity, tab, position);
    }

    private PicTextItem addImage() throws Exception {
        return Host.addImage(activity, Color.GREEN);
    }

    /**
     * The filter works on whatever is active, the background or the latest item, so tests add
     * their item before calling this.
     */
    private Dialog openFilter() {
        activity.findViewById(R.id.filter_button).performClick();
        return Host.dialog(activity, FilterFragment.class);
    }

    @Test
    public void pickedStickerIsAddedCentredAtAQuarterOfTheShorterSide() throws Exception {
        PicTextItem item = addSticker(R.id.sticker_list3, 1);
        assertSame(PicTextItem.ItemType.STICKER, item.getItemType());
        // The sticker at position 1 of the third list is the file drop.webp, read back through the
        // item's JSON form.
        assertEquals("drop.webp", item.toJsonObject().getString("mBitmapFilename"));
        // Null here means the sticker dialog closed itself once a sticker was picked.
        assertNull(Host.dialog(activity, StickerFragment.class));
        float[] corners = item.getMappedCorners();
        int shorter = Math.min(clipView.getWidth(), clipView.getHeight());
        // corners[2] - corners[0] is the width along the top edge: on a 400 px shorter side the
        // sticker is 100 px, within 1 px.
        assertEquals(shorter / 4f, corners[2] - corners[0], 1f);
        // The test reads corners 0 and 6 as opposite corners, so the mean of their x values is the
        // item's centre.
        assertEquals(clipView.getWidth() / 2f, (corners[0] + corners[6]) / 2, 1f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blend_button).getVisibility());
        // A sticker gets filter and blend but no frame mask, while the image item in the mask test
        // below does get one.
        assertEquals(View.GONE, activity.findViewById(R.id.mask_button).getVisibility());
    }

    @Test
    public void backgroundIsAdjustedFilteredAndRestoredFromTheOriginal() {
        Dialog filter = openFilter();
        // Switches to the adjustment page that holds the brightness and hue bars.
        Host.click(filter, R.id.base_adjustment_mode);
        ((SeekBar) filter.findViewById(R.id.brightness)).setProgress(50);
        // Brightness 50 against its resting 100 (the value restored at the end) halves each
        // channel of the grey, so 0xCC becomes 0x66.
        assertEquals(0xFF666666, clipView.getBitmap().getPixel(10, 10));

        // After 200 ms only the early previews exist: cell 4 has its drawable and cell 18 does
        // not; two more seconds fill the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(((ImageView) filter.findViewById(R.id.imageview_4)).getDrawable());
        assertNull(((ImageView) filter.findViewById(R.id.imageview_18)).getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(((ImageView) filter.findViewById(R.id.imageview_18)).getDrawable());

        Host.click(filter, R.id.filter_adjustment_mode);
        Host.click(filter, R.id.imageview_4);   // negative of the original grey, not of the darker one
        // 0xFF - 0xCC = 0x33, so the negative is taken from the kept original, not from the 0x66
        // on screen, and it replaces the brightness change.
        assertEquals(0xFF333333, clipView.getBitmap().getPixel(10, 10));
        Host.click(filter, R.id.imageview_1);
        // Cell 1 shows the original again and also resets the brightness bar to 100.
        assertEquals(0xFFCCCCCC, clipView.getBitmap().getPixel(10, 10));
        assertEquals(100, ((SeekBar) filter.findViewById(R.id.brightness)).getProgress());
    }

    @Test
    public void originalPreviewFirstRestoresAPickedBackgroundAndAPickedImage() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_project_new);
        Host.click(Host.dialog(activity, NewProjectDialog.class), R.id.project_image);
        Host.grantStorage(activity);
        // A picked 40x40 red picture replaces the grey canvas, so the background's original is now
        // red.
        Host.pick(activity, Host.writeImage(activity, 40, 40, Color.RED));
        Dialog filter = openFilter();
        Host.click(filter, R.id.imageview_1);
        // Cell 1 restores the picked picture, not the first grey canvas.
        assertEquals(Color.RED, clipView.getBitmap().getPixel(5, 5));
        filter.cancel();

        // With an image item active, the filter now applies to the item instead of the background.
        PicTextItem item = addImage();
        filter = openFilter();
        Host.click(filter, R.id.imageview_1);
        // The item's original is its own green, kept apart from the background's red.
        assertEquals(Color.GREEN, item.getBitmap().getPixel(5, 5));
        // cancelled after the first previews: the rest are not drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Cancelling during the preview run stops it: cell 18, which filled within about two
        // seconds in the background test, is still empty three seconds later.
        filter.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(((ImageView) filter.findViewById(R.id.imageview_18)).getDrawable());
    }

    @Test
    public void hueSliderTurnsThePicturesColours() throws Exception {
        PicTextItem item = Host.addImage(activity, Color.BLUE);
        Dialog filter = openFilter();
        Host.click(filter, R.id.base_adjustment_mode);
        ((SeekBar) filter.findViewById(R.id.hue)).setProgress(150);   // a quarter turn on each axis
        // The pixel at 50, 50 lies inside the item bitmap; the hue change alone turns pure blue
        // into pure red.
        assertEquals(Color.RED, item.getBitmap().getPixel(50, 50));
    }

    @Test
    public void filteredStickerKeepsItsTransparency() throws Exception {
        PicTextItem item = addSticker(R.id.sticker_list4, 0);   // a purple square on clear ground
        Dialog filter = openFilter();
        // Waits until every preview is drawn before clicking a cell, unlike the background test,
        // which clicks cell 4 early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.click(filter, R.id.imageview_4);
        Bitmap filtered = item.getBitmap();
        // The pixel at 1, 1 is on the clear ground and stays at alpha 0 after filtering; 32, 32 is
        // inside the opaque square and takes the filtered colour.
        assertEquals(0, Color.alpha(filtered.getPixel(1, 1)));
        assertEquals(0xFF63D84F, filtered.getPixel(32, 32));
    }

    @Test
    public void frameMasksTheImageByItsBlueChannelAndNoFrameRestoresIt() throws Exception {
        PicTextItem item = addImage();
        // An image item shows the mask button that the sticker test finds hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mask_button).getVisibility());
        activity.findViewById(R.id.mask_button).performClick();
        Dialog mask = Host.dialog(activity, MaskFragment.class);
        Host.click(mask, R.id.imageview_1);    // a black circle on white
        // The black circle keeps the centre fully opaque green, while the white corner at 2, 2
        // becomes clear.
        assertEquals(0xFF00FF00, item.getBitmap().getPixel(50, 50));
        assertEquals(0, Color.alpha(item.getBitmap().getPixel(2, 2)));

        // No frame brings back the corner's colour and the full 100 px width, so masking works
        // from a kept copy rather than from the masked bitmap.
        Host.click(mask, R.id.no_frame);
        assertEquals(0xFF00FF00, item.getBitmap().getPixel(2, 2));
        assertEquals(100, item.getBitmap().getWidth());

        // masked again, then no frame from a new dialog: the clear corner gets its colour back
        Host.click(mask, R.id.imageview_1);
        mask.cancel();
        activity.findViewById(R.id.mask_button).performClick();
        // A new dialog instance still finds the unmasked image, so the kept original outlives the
        // dialog that masked it.
        Host.click(Host.dialog(activity, MaskFragment.class), R.id.no_frame);
        assertEquals(0xFF00FF00, item.getBitmap().getPixel(2, 2));
    }

    @Test
    public void opacityBarSetsTheItemAlphaAsDrawn() throws Exception {
        PicTextItem item = addImage();
        activity.findViewById(R.id.blend_button).performClick();
        Dialog blend = Host.dialog(activity, BlendFragment.class);
        ((SeekBar) blend.findViewById(R.id.opacity)).setProgress(128);
        // Progress 128 goes into the item's alpha as 128, with no scaling.
        assertEquals(128, item.alpha);

        // renderBitmap draws the canvas together with its items, and that is where the alpha
        // shows.
        Bitmap drawn = clipView.renderBitmap();
        int centre = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        // half green over the grey canvas
        assertEquals(0x66, Color.red(centre), 2);
        assertEquals(0xE5, Color.green(centre), 2);
    }
}
