/*
 * Shows a bottom dialog with a two-column grid of layout templates, each drawn as a thumbnail
 * preview. Recently used templates are stored as JSON strings in a 20-slot ring in the "template"
 * preferences and are read newest first; a bundled asset template is added only when there are
 * none. Each holder parses its JSON into drawable items, scaled so the template's stored width
 * fills half the screen, and paints them in a custom-drawn view. Tapping a cell hands the raw JSON
 * string to the listener and closes the dialog.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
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

import com.lanrilio.pictext.widget.DividerDecoration;
import com.lanrilio.pictext.widget.OwnDrawView;
import com.lanrilio.pictext.widget.PicTextItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateFragment extends DialogFragment {
    private RecyclerView recyclerView;
    private AssetManager assets;
    private TemplateSelectListener listener;
    private final int initialIndex;
    /**
     * Number of recent templates at the front of the list; the adapter compares positions against
     * it to pick the preview background.
     */
    private int recentCount;

    public interface TemplateSelectListener {
        /**
         * Receives the unparsed JSON string of the chosen template.
         */
        void onTemplateSelected(String json);
    }
    public void setTemplateListener(TemplateSelectListener listener) {
        this.listener = listener;
    }

    public TemplateFragment() {
        initialIndex = 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomFragmentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_template, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        assets = getActivity().getAssets();

        List<String> templates = new ArrayList<>();
        SharedPreferences preferences = getActivity().getSharedPreferences("template", Context.MODE_PRIVATE);
        int num = preferences.getInt("num", 0);
        // "index" is the slot after the newest entry and "num" is how many slots are filled.
        int index = preferences.getInt("index", 0);

        String json = "";
        for (int i = 0; i < num; i++) {
            // Walks backwards around the ring: with index 3 and num 5, keys 2, 1, 0, 19 and 18 are
            // read in that order.
            int key = index - 1 - i;
            if (key < 0) key += 20;
            json = preferences.getString("Template" + key, "123");
            // Slots that still hold the fixed default are skipped, so recentCount can be smaller
            // than num.
            if (!"123".equals(json)) {
                templates.add(json);
            }
        }

        recentCount = templates.size();
        int from;
        if (templates.size() == 0) {
            from = 0;
        } else {
            // Because the loop below runs only while i is at most 0, starting at 1 skips it, and
            // the asset template "0.txt" is added only when no recent template was found.
            from = 1;
        }
        for (int i = from; i <= 0; i++) {
            try {
                InputStream is = assets.open("template/" + i + ".txt");
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                json = "";
                for (line = br.readLine(); line != null; line = br.readLine()) {
                    // Lines are joined with no separators, so the JSON text is rebuilt from the
                    // lines without its line breaks.
                    json += line;
                }
                br.close();
                isr.close();
                is.close();
            } catch (Exception e) {
            }
            // Added even when reading fails, in which case json keeps whatever value it held last.
            templates.add(json);
        }

        TemplateAdapter adapter = new TemplateAdapter(templates);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), DividerDecoration.DIVIDER_MODE));

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height= WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return dialog;
    }


    private class TemplateAdapter extends RecyclerView.Adapter {
        private List<String> items;
        public TemplateAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindTemplate((TemplateHolder)holder, position);
        }
        public void bindTemplate(TemplateHolder holder, int position) {
            // Positions below recentCount are ring entries; later positions come from assets.
            boolean isRecentTemplate = position < recentCount;
            holder.parseTemplate(items.get(position), isRecentTemplate);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
        public TemplateHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity())
                    .inflate(R.layout.template_list_item, parent, false);
            TemplateHolder holder = new TemplateHolder(v);
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class TemplateHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        /**
         * The item layout's root view must be this custom view, or the cast in the constructor
         * throws.
         */
        private OwnDrawView drawView;
        private String json;
        private List<PicTextItem> drawItems = new ArrayList<>();
        private Boolean isRecent;

        public TemplateHolder(View itemView) {
            super(itemView);
            drawView = (OwnDrawView) itemView;
            drawView.setOnClickListener(this);

            drawView.setOnOwnEnentLister(new OwnDrawView.DrawListener() {
                @Override
                public void draw(View view, Canvas canvas) {
                    Paint paint = new Paint();
                    // Recent and bundled templates are painted with different background grays.
                    if (isRecent)
                        paint.setColor(0xFFEEEEEE);
                    else
                        paint.setColor(0xFFCCCCCC);

                    // The background is painted first, so items drawn afterwards appear on top of
                    // it.
                    canvas.drawRect(0, 0, drawView.getWidth(), drawView.getHeight(), paint);

                    for (int i = 0; i < drawItems.size(); i++) {
                        PicTextItem item = drawItems.get(i);
                        // Items are drawn in list order, so later entries cover earlier ones.
                        if (item != null) {
                            item.draw(canvas);
                        }
                    }
                }
            });
        }

        /**
         * Rebuilds the preview items from the JSON each time the holder is bound; a parse error
         * stops parsing, and items added before it are still drawn.
         */
        public void parseTemplate(String json, boolean isRecent) {
            this.isRecent = isRecent;
            this.json = json;
            drawItems.clear();

            try {
                JSONObject obj = new JSONObject(json);
                int width = obj.getInt("width");

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Scales the template to one grid column, which is half the screen: a 1080-pixel
                // screen and a template width of 720 give 0.75.
                float scale = metrics.widthPixels * 0.5f / width;

                JSONArray picItems = obj.getJSONArray("items");
                for (int i = 0; i < picItems.length(); i++) {
                    JSONObject picTextData = picItems.getJSONObject(i);
                    JSONArray matrixItems = picTextData.getJSONArray("matrix");
                    float[] matrixValues = new float[9];
                    // Copies up to nine numbers; if fewer are given, the rest of the matrix stays
                    // zero.
                    for (int j = 0; j < matrixItems.length(); j++){
                        matrixValues[j] = (float)matrixItems.getDouble(j);
                    }
                    Matrix matrix = new Matrix();
                    matrix.setValues(matrixValues);

                    int itemType = picTextData.getInt("type");
                    PicTextItem item;
                    // Type 0 builds a text-style item from a fixed string and type 1 a sticker
                    // item; any other type is ignored.
                    if (itemType == 0) {
                        item = new PicTextItem("123&*(0");
                        item.assets = assets;

                        // postScale applies the preview scale after the stored transform, so
                        // positions and sizes both shrink toward the origin.
                        matrix.postScale(scale, scale);
                        item.setMatrix(matrix);
                        // Matrix and assets are set before the config is loaded, presumably
                        // because loading may depend on them.
                        item.loadFromJson(picTextData.getJSONObject("config"), false);
                        drawItems.add(item);
                    } else if (itemType == 1) {
                        item = new PicTextItem(null, PicTextItem.ItemType.STICKER);
                        item.assets = assets;

                        matrix.postScale(scale, scale);
                        item.setMatrix(matrix);
                        item.loadFromJson(picTextData.getJSONObject("config"), false);
                        drawItems.add(item);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Passes the unscaled JSON, so the receiver gets the template at its stored size.
                listener.onTemplateSelected(json);
            }
            dismiss();
        }
    }
}
