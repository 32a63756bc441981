/*
 * Builds MainActivity with Robolectric and checks what a user sees at start, the two-step back
 * exit, the close-ad dialog, and what remains after the activity is recreated. Dialog fragments
 * post their work, so each action is followed by idling the main looper before views or fragments
 * are read. Robolectric's activity and toast shadows supply the menu clicks and the toast text.
 * The recreation test reaches its dialogs through the shared Host helpers.
 */
package com.lanrilio.pictext;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, leaving with back, and hiding the ad banner, as a user does them from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume and makes the activity visible; idling then runs
        // the tasks the activity posted while starting.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithToolbarCanvasAndEveryToolHidden() {
        // isShown needs the view and all its parents to be visible, a stronger check than the
        // getVisibility used below.
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertTrue(activity.findViewById(R.id.clip_view).isShown());
        int[] tools = {R.id.text_button, R.id.image_button, R.id.sticker_button, R.id.filter_button,
                R.id.template_button, R.id.mask_button, R.id.font_button, R.id.style_button,
                R.id.morph_button, R.id.blend_button};
        for (int id : tools) {
            // No project exists yet, so no tool button is offered.
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void firstBackShowsHintAndSecondWithinTwoSecondsExits() {
        // The first back press only shows the hint toast and leaves the activity running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        // The second press comes straight away, well inside the two-second window, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeAdHidesTheAdContainer() {
        shadowOf(activity).clickMenuItem(R.id.action_close_ad);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its class name, which is the tag it was shown with.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CloseAdDialog.class.getName());
        // Clicks the dialog's close_ad button directly; the change shows only after the main
        // looper runs.
        dialog.getDialog().findViewById(R.id.close_ad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
    }

    /**
     * The system recreates the screen while a dialog is open: an editor, whose canvas is gone,
     * closes; the close-ad dialog still hides the ad.
     */
    @Test
    public void recreatedScreenClosesTheEditorsAndKeepsCloseAd() throws Exception {
        // One controller is reused throughout, and screen.get() returns the new instance after
        // each recreate.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        int[] tools = {R.id.text_button, R.id.font_button, R.id.style_button, R.id.morph_button,
                R.id.blend_button, R.id.filter_button, R.id.mask_button, R.id.action_project_save};
        // Each pass needs its own canvas and item because recreating drops them. Filter and mask
        // need an image item and the others a text item, and save is a menu item rather than a
        // button.
        for (int tool : tools) {
            Host.newCanvas(screen.get());
            if (tool == R.id.filter_button || tool == R.id.mask_button)
                Host.addImage(screen.get(), Color.GREEN);
            else
                Host.enterText(screen.get(), "Hi");
            if (tool == R.id.action_project_save)
                shadowOf(screen.get()).clickMenuItem(tool);
            else
                screen.get().findViewById(tool).performClick();
            Host.idle();
            screen.recreate();
            Host.idle();
            // Exactly one fragment remains after recreation, so the editor opened before it is not
            // restored next to it.
            assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        }

        // The close-ad dialog opened before recreation is found again afterwards, and its button
        // still works on the new activity.
        shadowOf(screen.get()).clickMenuItem(R.id.action_close_ad);
        Host.idle();
        screen.recreate();
        Host.click(Host.dialog(screen.get(), CloseAdDialog.class), R.id.close_ad);
        assertEquals(View.GONE, screen.get().findViewById(R.id.ad_container).getVisibility());
    }
}
