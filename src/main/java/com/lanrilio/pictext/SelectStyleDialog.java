/*
 * Shows a dialog anchored to the bottom of the screen, with a two-column grid of text-style
 * previews, and returns the JSON of the chosen style. onCreateDialog builds the list: the user's
 * saved styles from the "style" shared preferences, newest first, followed by exactly 20 sample
 * styles read from assets. Each cell renders its style with a PicTextItem drawn inside an
 * OwnDrawView and uses a label string as the preview text. Tapping a cell passes its JSON to the
 * listener, if one is set, and closes the dialog.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanrilio.pictext.widget.OwnDrawView;
import com.lanrilio.pictext.widget.PicTextItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SelectStyleDialog extends DialogFragment{
    private RecyclerView recyclerView;
    private AssetManager assets;
    private StyleSelectListener listener;

    /**
     * Label strings used as preview text: one for user styles, the other for the samples and for
     * each renderer's initial text.
     */
    private String sampleStyleName;
    private String myStyleName;


    private class StyleHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener{

        private OwnDrawView drawView;
        private PicTextItem renderer;

        private String styleJson;
        public StyleHolder(View itemView) {
            super(itemView);

            drawView = (OwnDrawView) itemView;
            // Reads sampleStyleName and assets, which onCreateDialog sets before attaching the
            // adapter, so no holder may be created before that.
            renderer = new PicTextItem(sampleStyleName);

            Matrix matrix = new Matrix();
            // Offsets the preview by 10 pixels from the top-left corner of the cell.
            matrix.postTranslate(10, 10);
            renderer.setMatrix(matrix);

            renderer.assets = assets;

            drawView.setOnClickListener(this);

            drawView.setOnOwnEnentLister(new OwnDrawView.DrawListener() {
                @Override
                public void draw(View view, Canvas canvas) {
                    renderer.draw(canvas);
                }
            });
        }

        public void bindStyle(String styleJson, String txt){
            this.styleJson = styleJson;

            // Text size and text are assigned after the load, so any values the JSON sets for them
            // are replaced by the label and a size scaled to the screen.
            renderer.loadFromJsonString(styleJson, true);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Scales a size of 90 pixels on a 1080-pixel-wide screen: a 720-pixel screen gives 720
            // * 90 / 1080 = 60.
            int textSize = metrics.widthPixels * 90 / 1080;
            renderer.textSize = textSize;
            renderer.text = txt;
        }

        @Override
        public void onClick(View v) {
            if (listener != null){
                listener.onStyleSelected(styleJson);
            }
            SelectStyleDialog.this.dismiss();
        }
    }


    private class StyleAdapter extends RecyclerView.Adapter{

        private List<String> styles;

        public StyleAdapter(List<String> styles) {
            this.styles = styles;
        }

        @Override
        public StyleHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindHolder((StyleHolder) viewHolder, position);
        }

        public StyleHolder createHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View styleView = inflater.inflate(R.layout.style_list_item, parent, false);
            return new StyleHolder(styleView);
        }
        /**
         * The split relies on onCreateDialog always appending exactly 20 sample entries at the
         * end; with 3 user styles, positions 0–2 get the user label and 3–22 the sample label.
         */
        public void bindHolder(StyleHolder styleHolder, int position){
            // User styles come first, followed by the 20 sample styles
            if (position < styles.size() - 20){
                styleHolder.bindStyle(styles.get(position), myStyleName);
            } else {
                styleHolder.bindStyle(styles.get(position), sampleStyleName);
            }
        }
        @Override
        public int getItemCount() {
            return styles.size();
        }
    }

    public interface StyleSelectListener{
        void onStyleSelected(String styleJson);
    }

    public void setListener(StyleSelectListener listener){
        this.listener = listener;
    }

    /**
     * Name of the preferences file that holds user styles: "num" is their count, "index" is the
     * slot after the newest, and "Style0" to "Style19" hold the JSON strings.
     */
    private final String prefsName = "style";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        sampleStyleName = getActivity().getResources().getString(R.string.sample_style);
        myStyleName = getActivity().getResources().getString(R.string.my_style);
        final Dialog dialog = new Dialog(
                getActivity(),
                R.style.BottomFragmentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.select_style_dialog, null);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.id_recyclerview);

        // Two previews per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);


        assets = getActivity().getAssets();

        List<String> styles = new ArrayList<String>();
        String styleStr = "";

        SharedPreferences prefs = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        int userStyleNum = prefs.getInt("num", 0);
        int nextIndex = prefs.getInt("index", 0);


        // Saved user styles live in 20 ring slots; read them newest first
        for (int i = 0; i < userStyleNum; i++){
            // Steps back from the slot before nextIndex and wraps below 0: with index 1 and num 3,
            // the slots read are 0, 19 and 18.
            int idx = (nextIndex - 1 - i);
            if (idx < 0){
                idx += 20;
            }
            // The default "123" marks a missing key; such slots are skipped, so fewer than num
            // entries may be added.
            styleStr = prefs.getString("Style" + idx, "123");
            if (!"123".equals(styleStr)){
                styles.add(styleStr);
            }
        }


        // Sample styles are style/1.txt to style/20.txt; each file's lines are joined without
        // separators into one JSON string.
        for (int i = 1; i <= 20; i++){
            try {
                InputStream is = assets.open("style/" + i + ".txt");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);

                styleStr = "";
                String line = br.readLine();
                while (line != null){
                    styleStr += line;
                    line = br.readLine();
                }

                br.close();
                isr.close();
                is.close();
            } catch (Exception e) {

            }

            // One entry is added on every pass, even when reading fails, so the list always ends
            // with 20 sample entries, as bindHolder expects.
            styles.add(styleStr);
        }

        StyleAdapter adapter = new StyleAdapter(styles);
        recyclerView.setAdapter(adapter);

        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        contentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return dialog;
    }
}
