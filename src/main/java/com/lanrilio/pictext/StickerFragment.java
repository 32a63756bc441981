/*
 * Shows a bottom dialog with five category tabs over a four-column grid of sticker images read
 * from the app's assets. Each category is a text file of sticker file names; tapping a tab reloads
 * the shared name list, tells the adapter to redraw, and slides an indicator line under that tab.
 * Each grid cell decodes its bitmap from assets when it is bound. Tapping a cell passes the bitmap
 * and its name to the registered listener and closes the dialog.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrilio.pictext.widget.DividerDecoration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StickerFragment extends DialogFragment {
    private TextView tab1;
    private TextView tab2;
    private TextView tab3;
    private TextView tab4;
    private TextView tab5;
    private View hintLine;
    private RecyclerView recyclerView;
    private AssetManager assets;
    /**
     * The same list object is handed to the adapter, so refilling it in place is how a tab switch
     * reaches the grid.
     */
    private List<String> stickerNames;
    private StickerAdapter adapter;
    /**
     * Tab index from 0 to 4, both for picking the list file and for placing the indicator line.
     */
    private int selectedTab;
    private StickerSelectListener selectListener;


    /**
     * Decodes one sticker from the "sticker/" asset folder and returns null if the file is missing
     * or cannot be decoded, because every exception is swallowed.
     */
    private Bitmap loadSticker(String name) {
        Bitmap image = null;
        try {
            InputStream is = assets.open("sticker/" + name);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Clears the shared list and refills it from the category file, one sticker name per non-empty
     * line; on a read error the list keeps whatever lines were read before the failure.
     */
    private void loadStickerList(int selectedTab) {
        // Tab index 0 maps to "sticker1.txt" and index 4 to "sticker5.txt".
        String filename = "sticker"+ (selectedTab + 1) +".txt";
        stickerNames.clear();
        try {
            InputStream is = assets.open("sticker/" + filename);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            for (line = br.readLine(); line != null; line = br.readLine()) {
                if (!line.isEmpty()) {
                    stickerNames.add(line);
                }
            }
            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
        }
    }

    public interface StickerSelectListener {
        /**
         * Receives a bitmap that may be null when decoding failed, along with the file name that
         * was used.
         */
        void onStickerSelected(Bitmap image, String name);
    }

    public void setSelectListener(StickerSelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomFragmentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_sticker, null);

        tab1 = (TextView)view.findViewById(R.id.sticker_list1);
        tab2 = (TextView)view.findViewById(R.id.sticker_list2);
        tab3 = (TextView)view.findViewById(R.id.sticker_list3);
        tab4 = (TextView)view.findViewById(R.id.sticker_list4);
        tab5 = (TextView)view.findViewById(R.id.sticker_list5);
        hintLine = view.findViewById(R.id.hint_line);

        StickerFragment.CategoryClickListener listener = new StickerFragment.CategoryClickListener();
        tab1.setOnClickListener(listener);
        tab2.setOnClickListener(listener);
        tab3.setOnClickListener(listener);
        tab4.setOnClickListener(listener);
        tab5.setOnClickListener(listener);

        recyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));

        // Must be set before loadStickerList runs, since both loaders read through this field.
        assets = getActivity().getAssets();

        stickerNames = new ArrayList<>();
        selectedTab = 0;
        loadStickerList(selectedTab);

        // Built after the first load, so the grid opens on the first category.
        adapter = new StickerAdapter(stickerNames);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), DividerDecoration.DIVIDER_MODE));

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With these values the window is anchored to the bottom edge and fills the screen in both
        // directions.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height= WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(params);
        return dialog;
    }

    class CategoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Any other view leaves the previous tab selected, but the list is still reloaded and
            // the grid refreshed.
            if (v==tab1) {
                selectedTab = 0;
            } else if (v==tab2) {
                selectedTab = 1;
            } else if (v==tab3) {
                selectedTab = 2;
            } else if (v==tab4) {
                selectedTab = 3;
            } else if (v==tab5) {
                selectedTab = 4;
            }
            loadStickerList(selectedTab);
            // Needed because the list was mutated in place and the adapter gets no other signal.
            adapter.notifyDataSetChanged();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)hintLine.getLayoutParams();
            // Assumes all tabs are as wide as the first. With 200-pixel tabs and tab 2 selected,
            // the line is 160 wide with a left margin of 420; on tab 4 it is 140 wide.
            params.width = tab1.getWidth() - 40;
            if (selectedTab == 4) params.width -= 20;
            params.leftMargin = tab1.getWidth() * selectedTab  + 20;
            hintLine.setLayoutParams(params);

        }
    }

    private class StickerAdapter extends RecyclerView.Adapter {
        private List<String> items;
        public StickerAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindSticker((StickerHolder)holder, position);
        }
        public void bindSticker(StickerHolder holder, int position) {
            // Decoding happens on every bind, so scrolling reloads bitmaps from assets.
            holder.bind(items.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
        public  StickerHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.pattern_list_item,
                    parent, false);
            StickerHolder holder = new StickerHolder(v);
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private  class StickerHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView imageView;
        private Bitmap image;
        private String name;

        public StickerHolder(View itemView) {
            super(itemView);
            // The item layout's root view must be an ImageView, or this cast throws.
            imageView = (ImageView) itemView;
            imageView.setOnClickListener(this);
        }

        public void bind(String name) {
            // Frees the bitmap from this holder's previous binding before decoding the next one,
            // because holders are reused as the grid scrolls.
            if (image != null) {
                image.recycle();
            }
            image = loadSticker(name);
            this.name = name;
            imageView.setImageBitmap(image);
        }

        @Override
        public void onClick(View v) {
            if (selectListener != null) {
                // The dialog is dismissed whether or not a listener is set.
                selectListener.onStickerSelected(image, name);
            }
            dismiss();
        }
    }
}
