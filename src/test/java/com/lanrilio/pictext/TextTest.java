/*
 * Drives text items through the text, words, style and morph dialogs of MainActivity under
 * Robolectric. It checks the item's fields, the SharedPreferences files that keep recent words and
 * saved styles, and pixels from ClipView.renderBitmap. Each test gets a fresh activity and blank
 * canvas from setUp; most then create an item with Host.enterText, open a dialog from its toolbar
 * button and change its controls. Drawn results are checked by counting pixels of one colour, and
 * item sizes are read only after renderBitmap has run.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text items: the text dialog, phrases and recent words, styles and bending text along a path.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTest {
    private MainActivity activity;
    private ClipView clipView;

    @Before
    public void setUp() {
        activity = Host.start();
        clipView = Host.newCanvas(activity);
    }

    private Dialog openText() {
        activity.findViewById(R.id.text_button).performClick();
        return Host.dialog(activity, TextFragment.class);
    }

    private PicTextItem enterText(String text) {
        return Host.enterText(activity, text);
    }

    private Dialog openStyle() {
        activity.findViewById(R.id.style_button).performClick();
        return Host.dialog(activity, StyleFragment.class);
    }

    /**
     * Alpha is set to 255 as well, so the colour confirmed by OK is always opaque.
     */
    private static void setColor(Dialog colorDialog, int red, int green, int blue) {
        ((SeekBar) colorDialog.findViewById(R.id.red_slider)).setProgress(red);
        ((SeekBar) colorDialog.findViewById(R.id.green_slider)).setProgress(green);
        ((SeekBar) colorDialog.findViewById(R.id.blue_slider)).setProgress(blue);
        ((SeekBar) colorDialog.findViewById(R.id.alpha_slider)).setProgress(255);
        Host.ok(colorDialog);
    }

    @Test
    public void textDialogEditsTheItemLiveAndEmptyTextRemovesIt() {
        Dialog dialog = openText();
        // Opening the text dialog already made an active item, and the edits below show on it at
        // once, without pressing OK.
        PicTextItem item = clipView.getActiveClipItem();
        ((EditText) dialog.findViewById(R.id.id_input)).setText("Hi");
        ((SeekBar) dialog.findViewById(R.id.id_text_size)).setProgress(100);
        ((SeekBar) dialog.findViewById(R.id.spacing_letter)).setProgress(7);
        ((SeekBar) dialog.findViewById(R.id.spacing_line)).setProgress(20);
        assertEquals("Hi", item.text);
        assertEquals(100f, item.textSize, 0f);
        assertEquals(7, item.letterSpacing);
        assertEquals(20, item.lineSpacing);
        // Pure black pixels in the render show that the text is drawn.
        assertTrue(Host.count(clipView.renderBitmap(), 0xFF000000) > 0);

        Host.click(dialog, R.id.arrangement_vertical);
        assertFalse(item.horizontalArrangement);
        // The size is updated by rendering; a vertical "Hi" stacks its letters, so the height
        // exceeds the width.
        clipView.renderBitmap();
        assertTrue(item.getHeight() > item.getWidth());

        ((EditText) dialog.findViewById(R.id.id_input)).setText("");
        // Emptying the text and then cancelling removes the item; idling lets the removal run.
        dialog.cancel();
        Host.idle();
        assertNull(clipView.getActiveClipItem());
        assertEquals(0, Host.count(clipView.renderBitmap(), 0xFF000000));
        // With no item active, the image button is offered again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_button).getVisibility());
    }

    @Test
    public void pickedPhraseBecomesTheTextAndIsKeptInRecentWords() {
        Dialog text = openText();
        Host.click(text, R.id.words_button);
        Dialog words = Host.dialog(activity, WordsFragment.class);
        ListView list = (ListView) words.findViewById(R.id.font_list);
        // The default category lists this phrase, line break included, at index 3.
        assertEquals("Thank you\nso much", list.getAdapter().getItem(3));
        // font_list2 switches to another category, whose phrase at index 1 is picked below.
        Host.click(words, R.id.font_list2);
        assertEquals("Home sweet home", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        Host.idle();
        // The picked phrase replaces the active item's text.
        assertEquals("Home sweet home", clipView.getActiveClipItem().text);
        text.cancel();
        Host.idle();

        Host.click(openText(), R.id.words_button);
        words = Host.dialog(activity, WordsFragment.class);
        // font_list9 shows the recent words, holding only the phrase picked above.
        Host.click(words, R.id.font_list9);
        list = (ListView) words.findViewById(R.id.font_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Home sweet home", list.getAdapter().getItem(0));
    }

    @Test
    public void recentWordsMoveARepeatToTheEndAndKeepTheNewestTwenty() {
        // The 21 words w0 to w20 overflow the limit of 20, which drops w0; entering w5 again moves
        // it from its place to the end.
        for (int i = 0; i < 21; i++) {
            enterText("w" + i);
        }
        enterText("w5");
        SharedPreferences recent = activity.getSharedPreferences("recent_words", Context.MODE_PRIVATE);
        assertEquals(20, recent.getInt("num", 0));
        // So word0 is w1 and word3 is w4, word4 is w6 because w5 left its slot, word18 holds w20
        // and word19 the repeated w5.
        assertEquals("w1", recent.getString("word0", ""));
        assertEquals("w4", recent.getString("word3", ""));
        assertEquals("w6", recent.getString("word4", ""));
        assertEquals("w20", recent.getString("word18", ""));
        assertEquals("w5", recent.getString("word19", ""));
    }

    @Test
    public void stylePanelsChangeTheItemAsDrawn() {
        PicTextItem item = enterText("Hello");
        Dialog style = openStyle();

        // text_set_preview opens the colour picker for the text fill, and 255, 0, 0 gives
        // 0xFFFF0000.
        Host.click(style, R.id.text_set_preview);
        setColor(Host.dialog(activity, PickColorDialog.class), 255, 0, 0);
        assertEquals(0xFFFF0000, item.textColor);

        // The stroke is set to colour mode with width 3, then turned blue through the same picker.
        Host.click(style, R.id.stroke_style_button);
        Host.click(style, R.id.stroke_fill_width_color);
        ((SeekBar) style.findViewById(R.id.stroke_width)).setProgress(3);
        Host.click(style, R.id.stroke_set_preview);
        setColor(Host.dialog(activity, PickColorDialog.class), 0, 0, 255);

        Host.click(style, R.id.shadow_style_button);
        ((SeekBar) style.findViewById(R.id.shadow_distance)).setProgress(20);
        // Moving the distance bar turns the shadow on.
        assertTrue(item.shadowEnabled);
        Host.click(style, R.id.glow_style_button);
        Host.click(style, R.id.glow_enabled);
        assertTrue(item.glowEnabled);
        Host.click(style, R.id.emboss_style_button);
        ((SeekBar) style.findViewById(R.id.emboss_ambient)).setProgress(50);
        assertTrue(item.embossEnabled);
        // Ambient progress 50 is stored as 0.5, the progress divided by 100.
        assertEquals(0.5f, item.embossAmbient, 0f);

        Host.click(style, R.id.background_style_button);
        Host.click(style, R.id.background_fill_width_color);
        Host.click(style, R.id.background_set_preview);
        setColor(Host.dialog(activity, PickColorDialog.class), 0, 255, 0);
        Host.click(style, R.id.background_shape_oval);
        ((SeekBar) style.findViewById(R.id.background_width)).setProgress(60);
        // The oval shape is stored as 2.
        assertEquals(2, item.backgroundShape);
        assertEquals(60, item.backgroundWidth);

        Bitmap drawn = clipView.renderBitmap();
        // The green background covers more than 100 pixels, and the blue stroke more than 10.
        assertTrue(Host.count(drawn, 0xFF00FF00) > 100);
        assertTrue(Host.count(drawn, 0xFF0000FF) > 10);
    }

    @Test
    public void patternFillOfTheTextComesFromThePatternDialog() {
        PicTextItem item = enterText("Hello");
        Dialog style = openStyle();
        // Pattern mode for the text fill makes the preview button open the pattern list.
        Host.click(style, R.id.text_fill_width_pattern);
        Host.click(style, R.id.text_set_preview);
        Dialog patterns = Host.dialog(activity, SelectPatternDialog.class);
        Host.clickCell((RecyclerView) patterns.findViewById(R.id.id_recyclerview), 0);

        // Cell 0 is stored by its file name, 1.webp, and its colour shows in the drawn text.
        assertEquals("1.webp", item.textPatternFile);
        assertTrue(Host.count(clipView.renderBitmap(), 0xFFE53935) > 0);
    }

    @Test
    public void savedStyleIsOfferedFirstAndAPickedStyleIsApplied() {
        PicTextItem item = enterText("Hello");
        // The colour is set directly on the item, so saving captures this value.
        item.textColor = 0xFF123456;
        Dialog style = openStyle();
        Host.click(style, R.id.save_style_button);
        SharedPreferences saved = activity.getSharedPreferences("style", Context.MODE_PRIVATE);
        // The store now holds one saved style.
        assertEquals(1, saved.getInt("num", 0));

        Host.click(style, R.id.pattern_style_button);
        RecyclerView grid = (RecyclerView) Host.dialog(activity, SelectStyleDialog.class)
                .findViewById(R.id.id_recyclerview);
        // 21 cells: the one saved style plus 20 bundled ones.
        assertEquals(21, grid.getAdapter().getItemCount());
        // Reset to 0, so the colour after the click can only come from the picked style.
        item.textColor = 0;
        // bundled style 2: white text with a black stroke 6 wide
        Host.clickCell(grid, 2);
        assertEquals(0xFFFFFFFF, item.textColor);
        assertEquals(0, item.strokeMode);
        assertEquals(6, item.strokeWidth);
        // The style changes the look but keeps the text, and picking it closes the style dialog.
        assertEquals("Hello", item.text);
        assertNull(Host.dialog(activity, StyleFragment.class));
    }

    @Test
    public void styleRingWrapsAtTwentyAndOffersTheNewestFirst() {
        PicTextItem item = enterText("Hello");
        Dialog style = openStyle();
        for (int i = 0; i < 21; i++) {
            // Each save has its own colour; the last one, i = 20, is 0xFF000014.
            item.textColor = 0xFF000000 | i;
            Host.click(style, R.id.save_style_button);
        }
        SharedPreferences saved = activity.getSharedPreferences("style", Context.MODE_PRIVATE);
        // 21 saves into a ring of 20: num stays 20, and the write index wraps to 21 mod 20 = 1
        // after overwriting the first save.
        assertEquals(20, saved.getInt("num", 0));
        assertEquals(1, saved.getInt("index", 0));

        Host.click(style, R.id.pattern_style_button);
        RecyclerView grid = (RecyclerView) Host.dialog(activity, SelectStyleDialog.class)
                .findViewById(R.id.id_recyclerview);
        // 40 cells: 20 saved styles plus 20 bundled ones.
        assertEquals(40, grid.getAdapter().getItemCount());
        Host.clickCell(grid, 0);
        // Cell 0 is the newest save, with colour 0xFF000014 from i = 20.
        assertEquals(0xFF000014, item.textColor);
    }

    @Test
    public void styleJsonRoundTripKeepsEveryField() {
        // Non-default values are set, including arrays and a list, so each one has to survive the
        // round trip.
        PicTextItem item = enterText("Two\nlines");
        item.horizontalArrangement = false;
        item.textSize = 60;
        item.backgroundMode = 1;
        item.backgroundGradientColors = new int[]{0xFF112233, 0xFF445566, 0xFF778899};
        item.strokeMode = 2;
        item.strokePatternFile = "3.webp";
        item.embossDirection = new float[]{1, 2, 3};
        item.pathType = 2;
        item.pathPoints.add(4f);
        item.pathPoints.add(5f);

        // The copy needs the assets to load the stroke pattern file while parsing.
        PicTextItem copy = new PicTextItem("");
        copy.assets = activity.getAssets();
        copy.loadFromJsonString(item.toJsonString(), false);
        // Equal JSON strings mean every field that was written came back with the same value.
        assertEquals(item.toJsonString(), copy.toJsonString());
        assertFalse(copy.horizontalArrangement);
        assertEquals(0xFF445566, copy.backgroundGradientColors[1]);
        // 3.webp was loaded from the assets and is 32 px wide.
        assertEquals(32, copy.strokePatternBitmap.getWidth());
    }

    @Test
    public void textBendsAlongAnArcAndAlongAPathDrawnWithAFinger() {
        PicTextItem item = enterText("Hello");
        activity.findViewById(R.id.morph_button).performClick();
        Dialog morph = Host.dialog(activity, MorphFragment.class);
        // The arc is path type 1, and choosing it turns the bend on.
        Host.click(morph, R.id.path_arc);
        assertTrue(item.usePath);
        assertEquals(1, item.pathType);
        clipView.renderBitmap();
        // After rendering, the item's width equals pathWidth, within 2 px.
        assertEquals(item.pathWidth, item.getWidth(), 2);

        Host.click(morph, R.id.path_user_define);
        Host.click(morph, R.id.define_path);
        // define_path closes the morph dialog so that the next touches reach the canvas.
        assertNull(Host.dialog(activity, MorphFragment.class));
        Host.touch(clipView, MotionEvent.ACTION_DOWN, 40, 100);
        Host.touch(clipView, MotionEvent.ACTION_MOVE, 120, 60);
        Host.touch(clipView, MotionEvent.ACTION_MOVE, 200, 100);
        Host.touch(clipView, MotionEvent.ACTION_MOVE, 280, 60);
        Host.touch(clipView, MotionEvent.ACTION_UP, 280, 60);
        // pathPoints holds x, y pairs: DOWN and three MOVEs give four points, eight floats, and
        // the UP at the last MOVE's spot adds none.
        assertEquals(8, item.pathPoints.size());
        assertTrue(item.usePath);
        assertTrue(Host.count(clipView.renderBitmap(), 0xFF000000) > 0);
        // the drawn path's box: from the first point to the last, no further
        float[] corners = item.getMappedCorners();
        assertEquals(40, corners[0], 2);
        // The right edge is near the last point's x of 280, within 40 px.
        assertEquals(280, corners[2], 40);
        // Drawing the path keeps the same item active; the touches did not select anything else.
        assertSame(item, clipView.getActiveClipItem());
    }

    @Test
    public void pathIsDrawnAnewOnATemplateTextWithItsBendOff() {
        enterText("Hello");
        activity.findViewById(R.id.morph_button).performClick();
        Dialog morph = Host.dialog(activity, MorphFragment.class);
        Host.click(morph, R.id.path_user_define);
        // The user-defined path is chosen but the bend is off, and the template saves it that way.
        Host.click(morph, R.id.path_enabled);   // bend off
        morph.cancel();
        // Saves the canvas as a template, then applies template 0, which puts a text item built
        // from it on the canvas.
        shadowOf(activity).clickMenuItem(R.id.action_project_save_template);
        activity.findViewById(R.id.template_button).performClick();
        Host.clickCell((RecyclerView) Host.dialog(activity, TemplateFragment.class)
                .findViewById(R.id.id_recyclerview), 0);
        // Rendering first gives the new item its size; the tap at 20, 20 then makes it active.
        clipView.renderBitmap();
        Host.touch(clipView, MotionEvent.ACTION_DOWN, 20, 20);
        Host.touch(clipView, MotionEvent.ACTION_UP, 20, 20);
        PicTextItem item = clipView.getActiveClipItem();
        // The template kept the bend off.
        assertFalse(item.usePath);

        activity.findViewById(R.id.morph_button).performClick();
        Host.click(Host.dialog(activity, MorphFragment.class), R.id.define_path);
        // Drawing anew turns the bend back on: DOWN and one MOVE give two points, four floats.
        Host.touch(clipView, MotionEvent.ACTION_DOWN, 40, 100);
        Host.touch(clipView, MotionEvent.ACTION_MOVE, 120, 60);
        Host.touch(clipView, MotionEvent.ACTION_UP, 120, 60);
        assertTrue(item.usePath);
        assertEquals(4, item.pathPoints.size());
    }
}
