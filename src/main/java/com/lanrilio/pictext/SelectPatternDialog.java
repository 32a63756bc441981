/*
 * Shows a dialog anchored to the bottom of the screen, with a four-column grid of pattern images
 * read from the app's assets. The names come from pattern/pattern.txt, one per line, and each cell
 * decodes pattern/<name> into a bitmap when it is bound. Tapping a cell hands its bitmap and name
 * to the listener, if one is set, and closes the dialog. onCreateDialog sets the assets field
 * before it attaches the adapter, because every bind reads through that field.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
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

import com.lanrilio.pictext.widget.DividerDecoration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SelectPatternDialog extends DialogFragment {
    private AssetManager assets;


    /**
     * Holds the name list given at creation and shows it in order; the decoding of each entry is
     * left to its holder.
     */
    private class PatternAdapter extends RecyclerView.Adapter{
        private List<String> patterns;

        public PatternAdapter(List<String> patterns) {
            this.patterns = patterns;
        }

        @Override
        public PatternHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindHolder((PatternHolder) viewHolder, position);
        }

        public PatternHolder createHolder(ViewGroup viewGroup, int viewType){
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View patternView = inflater.inflate(R.layout.pattern_list_item,
                    viewGroup, false);

            return new PatternHolder(patternView);
        }

        public void bindHolder(PatternHolder patternHolder, int position){
            patternHolder.showPattern(patterns.get(position));
        }

        @Override
        public int getItemCount() {
            return patterns.size();
        }
    }

    private class PatternHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener{
        private ImageView imageView;
        /**
         * The bitmap this holder currently shows; it is recycled when the holder is bound to
         * another pattern.
         */
        private Bitmap bitmap;
        private String name;

        public PatternHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView;
            imageView.setOnClickListener(this);
        }

        public void showPattern(String patternName) {
            // Frees the previous pattern's pixels before decoding the next one, because
            // RecyclerView reuses holders while scrolling.
            if (bitmap != null){
                bitmap.recycle();
            }

            // This can be null if the asset cannot be opened or decoded, and the image view then
            // shows nothing.
            bitmap = loadPattern(patternName);
            name = patternName;
            imageView.setImageBitmap(bitmap);
        }

        @Override
        public void onClick(View v) {
            // The listener is optional; the dialog closes either way.
            if (listener != null){
                listener.onPatternSelected(bitmap, name);
            }
            SelectPatternDialog.this.dismiss();
        }
    }

    /**
     * Decodes one file from the pattern folder of the assets; any exception is caught and null is
     * returned.
     */
    private Bitmap loadPattern(String name){
        Bitmap bitmap = null;
        try {
            InputStream is = assets.open("pattern/" + name);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {

        }
        return bitmap;
    }

    private RecyclerView recyclerView;

    private PatternSelectListener listener;

    public void setPatternListener(PatternSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(
                getActivity(),
                R.style.BottomFragmentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.select_pattern_dialog, null);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.id_recyclerview);
        // Four cells per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), DividerDecoration.LIST_ORIENTATION));

        assets = getActivity().getAssets();
        List<String> patternList = new ArrayList<String>();
        // Each line of pattern.txt becomes one grid entry, blank lines included; if reading fails,
        // the grid holds the lines read so far, which may be none.
        try {
            InputStream is = assets.open("pattern/pattern.txt");
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String line = br.readLine();
            while (line != null){
                patternList.add(line);
                line = br.readLine();
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {

        }

        PatternAdapter adapter = new PatternAdapter(patternList);
        recyclerView.setAdapter(adapter);

        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Stretches the window across the full screen width at the bottom, with its height set by
        // its content.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        return dialog;
    }


    public interface PatternSelectListener{
        void onPatternSelected(Bitmap bitmap, String name);
    }
}
