/*
 * Robolectric tests of the font dialog on a new text item "Hello": picking from the font lists,
 * the list of recent fonts kept in the "recent_font" preferences, and downloading an online font.
 * The download test runs a local FontServer and routes the app's HTTP through it as a proxy. It
 * polls the main looper until the download dialog closes, then checks the progress readings, the
 * file under pictext_fonts and the item's font.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import fontserver.FontServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Fonts for a text item: the two lists, recent fonts and an online font from the font server.
 */
@RunWith(RobolectricTestRunner.class)
public class FontTest {
    /**
     * The font file the local server serves from stubs/fontserver/fonts.
     */
    private static final String ONLINE = "DejaVuSansMono-Oblique.ttf";

    private MainActivity activity;
    private ClipView clipView;
    private PicTextItem item;

    @Before
    public void setUp() {
        activity = Host.start();
        clipView = Host.newCanvas(activity);
        item = Host.enterText(activity, "Hello");
    }

    private ListView openFonts(int tab) {
        activity.findViewById(R.id.font_button).performClick();
        Dialog fonts = Host.dialog(activity, FontFragment.class);
        Host.click(fonts, tab);
        return (ListView) fonts.findViewById(R.id.font_list);
    }

    private static void pick(ListView list, int position) {
        // The click is made with no row view; idling lets the dialog close and the choice reach
        // the item.
        list.performItemClick(null, position, position);
        Host.idle();
    }

    @Test
    public void pickedFontDrawsTheItemIsRecordedAndClosesTheDialog() {
        clipView.renderBitmap();
        int defaultWidth = item.getWidth();
        ListView list = openFonts(R.id.font_list1);
        // The first list has five rows; its entries are the same strings that the recent list
        // stores.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("No.103MONOSPACE", list.getAdapter().getItem(2));

        // Switching tabs refills the same ListView. Row 0 is an asset font that previews the
        // item's text, and row 1 is an online font shown by a demo image.
        Host.click(Host.dialog(activity, FontFragment.class), R.id.font_list2);
        View assetRow = list.getAdapter().getView(0, null, list);
        assertEquals("Hello", ((TextView) assetRow.findViewById(R.id.font_preview)).getText().toString());
        View onlineRow = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, onlineRow.findViewById(R.id.font_demo).getVisibility());
        assertNotNull(((ImageView) onlineRow.findViewById(R.id.font_demo)).getDrawable());

        pick(list, 0);
        assertEquals("NotoMono-Regular.ttf", item.fontName);
        assertNull(Host.dialog(activity, FontFragment.class));
        clipView.renderBitmap();
        // A width change after rendering shows the picked font really drew the item.
        assertNotEquals(defaultWidth, item.getWidth());

        list = openFonts(R.id.font_list9);
        assertEquals(1, list.getAdapter().getCount());
        // The recent list now holds only the font just picked.
        assertEquals("No.201NotoMono-Regular.ttf", list.getAdapter().getItem(0));
    }

    @Test
    public void recentFontsMoveARepeatToTheEndAndKeepTheNewestTen() {
        SharedPreferences recent = activity.getSharedPreferences("recent_font", Context.MODE_PRIVATE);
        // Ten recent fonts fill the list, with font4 changed to the entry that list 1 offers at
        // position 0.
        SharedPreferences.Editor editor = recent.edit().putInt("num", 10);
        for (int i = 0; i < 10; i++) {
            editor.putString("font" + i, "No.10" + i + "SERIF" + i);
        }
        editor.putString("font4", "No.101DEFAULT").commit();

        pick(openFonts(R.id.font_list1), 0);
        assertEquals(10, recent.getInt("num", 0));
        // Picking a font already in the list moves it to the end: slots 0-3 keep their entries,
        // later ones shift down one, and font9 becomes the pick.
        assertEquals("No.103SERIF3", recent.getString("font3", ""));
        assertEquals("No.105SERIF5", recent.getString("font4", ""));
        assertEquals("No.101DEFAULT", recent.getString("font9", ""));

        pick(openFonts(R.id.font_list1), 4);
        assertEquals(10, recent.getInt("num", 0));
        // A new pick on a full list drops font0 (SERIF0) and shifts the rest down: SERIF1 becomes
        // font0, the repeat moves to font8 and the pick goes to font9. The recent tab then lists
        // the newest first.
        assertEquals("No.101SERIF1", recent.getString("font0", ""));
        assertEquals("No.101DEFAULT", recent.getString("font8", ""));
        assertEquals("No.105SERIF", recent.getString("font9", ""));
        assertEquals("No.105SERIF", openFonts(R.id.font_list9).getAdapter().getItem(0));
    }

    @Test
    public void onlineFontIsDownloadedWithProgressThenUsed() throws Exception {
        File served = new File("stubs/fontserver/fonts", ONLINE);
        // Port 0 lets the server take any free port, and start returns the one it got.
        FontServer server = new FontServer(0, served.getParentFile());
        // These standard properties make the app's HttpURLConnection send every HTTP request to
        // the local server, whatever host the font URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.start()));
        try {
            pick(openFonts(R.id.font_list2), 1);
            Dialog download = Host.dialog(activity, DownloadDialog.class);
            ProgressBar progress = (ProgressBar) download.findViewById(R.id.download_progress);
            TextView label = (TextView) download.findViewById(R.id.progress_label);
            Host.click(download, R.id.download_button);
            // Polls for up to 3000 x 10 ms = 30 s, idling the main looper so that posted progress
            // updates and the dismissal run.
            for (int i = 0; i < 3000 && download.isShowing(); i++) {
                Thread.sleep(10);
                Host.idle();
            }
            assertFalse(download.isShowing());
            assertEquals(served.length(), progress.getMax());
            // The label adds up every report, chunk counts plus DONE (1000), over the HEAD length.
            // A 300000-byte font ends as "301000/300000".
            assertEquals((served.length() + 1000) + "/" + served.length(), label.getText().toString());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
        File fonts = new File(Environment.getExternalStorageDirectory(), "pictext_fonts");
        assertEquals(served.length(), new File(fonts, ONLINE).length());
        assertFalse(new File(fonts, "temp.ttf").exists());
        // A downloaded font is recorded by its full path on storage, while an asset font is
        // recorded by its bare file name.
        assertEquals(new File(fonts, ONLINE).getPath(), item.fontName);
        assertNull(Host.dialog(activity, FontFragment.class));
        clipView.renderBitmap();
        assertTrue(item.typeface != null);

        // once on the device, the row previews the text in the font instead of the image
        View row = openFonts(R.id.font_list2).getAdapter().getView(1, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.font_preview).getVisibility());
    }
}
