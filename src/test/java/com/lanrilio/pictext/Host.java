/*
 * Helpers that play the host's part for the Robolectric tests. They start MainActivity, run queued
 * main-looper work after every action, and find the dialog fragments the app shows by class name.
 * They also send one- and two-finger touch events, answer the permission prompt and image picker,
 * and add text, image and sticker items. Nearly every helper ends with idle(), so callers see the
 * app's state after all posted work has run.
 */
package com.lanrilio.pictext;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in a test: starting MainActivity, letting the main looper run, finding the
 * dialogs the app shows and answering the permission prompt and the image picker.
 */
final class Host {
    private Host() {
    }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume before the queued work is
        // run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task queued on the main looper, so fragment transactions and posted work
        // finish before a test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog(MainActivity activity, Class<? extends DialogFragment> type) {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(type.getName());
        if (fragment == null) {
            return null;
        }
        // The dialog's window is drawn before it is returned, so its views have been through a
        // draw pass before a test clicks them.
        draw(fragment.getDialog().getWindow().getDecorView());
        return fragment.getDialog();
    }

    /**
     * Draws a window's views once, as the screen does before a user can touch them.
     */
    static Bitmap draw(View root) {
        // Each side is at least 1 because a bitmap cannot be created with a zero side, which a
        // view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Lays out a grid as its window does and taps the cell at the position.
     */
    static void clickCell(RecyclerView grid, int position) {
        // Exact 320x2000 bounds make the grid create and place its cells. Without layout,
        // findViewHolderForAdapterPosition would find no holder for the position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 2000);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0; the event is recycled
        // once the view has handled it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    static void touch(View view, int action, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[2];
        // The coordinates are read in pairs, so finger 0 gets (x0, y0) and finger 1 gets (x1, y1).
        float[] xy = {x0, y0, x1, y1};
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[i * 2];
            points[i].y = xy[i * 2 + 1];
        }
        // Two pointers with ids 0 and 1, no meta or button state, precision 1 in x and y, device 0
        // and zero edge, source and flag values.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, fingers, points, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    static ClipView clipView(MainActivity activity) {
        return (ClipView) activity.findViewById(R.id.clip_view);
    }

    static File writeImage(Activity activity, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The image is a temporary PNG in the app's cache folder, which the picker result then
        // hands back as a file URI.
        File file = File.createTempFile("picked", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Answers the storage permission prompt with a grant, when one was shown.
     */
    static void grantStorage(MainActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The permission is granted before the result is delivered, so any check the app makes
        // after the result passes. With no pending request nothing more happens, since the app
        // asked for nothing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (request != null) {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            idle();
        }
    }

    /**
     * Returns the image file from the picker that the app started, as the host does.
     */
    static void pick(MainActivity activity, File image) {
        // This takes the next activity the app started for a result, which must be the
        // ACTION_GET_CONTENT picker; the result then reaches the app as if the user chose the
        // file.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle();
    }

    /**
     * Menu "new", then "canvas": the blank canvas dialog.
     */
    static Dialog canvasDialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_project_new);
        click(dialog(activity, NewProjectDialog.class), R.id.project_canvas);
        return dialog(activity, NewCanvasDialog.class);
    }

    /**
     * An 800x600 canvas in the default fill.
     */
    static ClipView newCanvas(MainActivity activity) {
        // Confirming the dialog unchanged creates the canvas with its default size and fill.
        ok(canvasDialog(activity));
        return clipView(activity);
    }

    /**
     * The text button with nothing selected adds a text item; the text is typed and the dialog
     * left by back, which keeps the item selected.
     */
    static PicTextItem enterText(MainActivity activity, String text) {
        // With nothing selected, the text button adds a new item instead of editing the selected
        // one.
        clipView(activity).setActiveClipItem(null);
        activity.findViewById(R.id.text_button).performClick();
        Dialog dialog = dialog(activity, TextFragment.class);
        ((EditText) dialog.findViewById(R.id.id_input)).setText(text);
        // Cancelling acts as back: the text stays and the new item remains selected, which is what
        // this helper returns.
        dialog.cancel();
        idle();
        return clipView(activity).getActiveClipItem();
    }

    /**
     * The image button and a picked 100x100 picture in one colour: an image item.
     */
    static PicTextItem addImage(MainActivity activity, int color) throws IOException {
        activity.findViewById(R.id.image_button).performClick();
        grantStorage(activity);
        pick(activity, writeImage(activity, 100, 100, color));
        return clipView(activity).getActiveClipItem();
    }

    /**
     * The sticker picked is selected on the canvas, so the active item is the new sticker.
     */
    static PicTextItem addSticker(MainActivity activity, int tab, int position) {
        activity.findViewById(R.id.sticker_button).performClick();
        Dialog stickers = dialog(activity, StickerFragment.class);
        click(stickers, tab);
        clickCell((RecyclerView) stickers.findViewById(R.id.id_recyclerview), position);
        return clipView(activity).getActiveClipItem();
    }

    static int count(Bitmap bitmap, int color) {
        // Compares whole ARGB values, so a pixel counts only when its colour and alpha both match
        // exactly.
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }
}
