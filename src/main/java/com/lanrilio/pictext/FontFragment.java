/*
 * Lets the user pick a font for the active text item of a ClipView, in a dialog anchored to the
 * bottom of the screen. setClipView must run before the dialog is shown, because onCreateDialog
 * and the adapter both read the item it captures. One list of strings backs the ListView through
 * FontListAdapter. It is filled either from an asset list file for each library tab or from a
 * ten-slot history in shared preferences, and the adapter turns each entry into a typeface for its
 * preview row. Choosing an entry records it in the history, writes the font name or path into the
 * item's fontName and dismisses the dialog, which redraws the ClipView; entries that must be
 * downloaded are fetched first through DownloadDialog.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FontFragment extends DialogFragment  {

    /**
     * The item whose fontName a selection overwrites and whose text the preview rows display; it
     * stays null until setClipView runs.
     */
    private PicTextItem clipItem;
    private ClipView clipView;

    private TextView font1Tab;
    private TextView font2Tab;
    private TextView recentTab;
    private View hintLine;
    private ListView fontListView;
    /**
     * The adapter holds this same list instance, so the load methods clear and refill it in place
     * and callers only need notifyDataSetChanged.
     */
    private List<String> fontList;
    private FontListAdapter fontAdapter;
    private int selectedTab; //当前选中的Tab,0、1为字库列表，2为最近使用
    //加载最近使用的字库
    private void loadRecentFonts(){
        // Slots are read from the highest index down, so the most recently chosen font is listed
        // first, and empty slots are skipped; with num 3 the order is font2, font1, font0.
        fontList.clear();
        SharedPreferences spreRecent = getActivity().getSharedPreferences("recent_font",Context.MODE_PRIVATE);
        int num = spreRecent.getInt("num",0);
        for(int i=num-1;i>=0;i--){
            String item = spreRecent.getString("font"+i,"");
            if(!item.isEmpty()){
                fontList.add(item);
            }
        }
    }
    //加载字库页面
    private void loadFontList(int index){
        // Tab index 0 reads fonts/list1.txt and index 1 reads fonts/list2.txt.
        String listPath = "list"+(index+1)+".txt";
        AssetManager assetMgr = getActivity().getAssets();
        fontList.clear();
        // A missing or unreadable list file is swallowed by the empty catch, leaving the list with
        // whatever lines were read before the failure, possibly none.
        try {
            InputStream is = assetMgr.open("fonts/"+listPath);
            InputStreamReader isr =new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();
            int i = 1;
            while(line != null){
                if(!line.isEmpty()) {
                    // Each non-blank line gets a "No." prefix with the number (list index + 1) ×
                    // 100 plus its position among non-blank lines, so the third entry of the
                    // second list becomes No.203 followed by the line; the rest of the class
                    // strips the first six characters to recover the name.
                    String item = "No." + ((index + 1) * 100 + i) + line;
                    fontList.add(item);
                    i++;
                }
                line = br.readLine();
            }
            br.close();
            isr.close();
            is.close();
        }catch (Exception e){
        }
    }
    public void setClipView(ClipView clipView){
        this.clipView = clipView;
        // The active item is captured once here, so a later change of active item in the ClipView
        // is not seen by this dialog.
        this.clipItem = clipView.getActiveClipItem();
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog has no item: the canvas it edited is gone.
        if (clipItem == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        Dialog dlg = new Dialog(getActivity(),R.style.BottomFragmentDialog);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_font,null);
        //初始化tab界面
        font1Tab = (TextView)dialogView.findViewById(R.id.font_list1);
        font2Tab = (TextView)dialogView.findViewById(R.id.font_list2);
        recentTab = (TextView)dialogView.findViewById(R.id.font_list9);
        hintLine = dialogView.findViewById(R.id.hint_line);
        FontClickListener fcListener = new FontClickListener();
        font1Tab.setOnClickListener(fcListener);
        font2Tab.setOnClickListener(fcListener);
        recentTab.setOnClickListener(fcListener);
        //初始化字体列表
        fontList = new ArrayList<>();
        // The first library tab is always shown when the dialog is created, whichever tab was used
        // last.
        selectedTab = 0;
        loadFontList(selectedTab);
        fontAdapter = new FontListAdapter(getActivity(),fontList);
        fontListView = (ListView)dialogView.findViewById(R.id.font_list);
        fontListView.setAdapter(fontAdapter);
        fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dropping the six-character number prefix leaves the stored name; a leading "="
                // marks a font kept in the pictext_fonts folder of external storage, which may
                // first need downloading.
                String fontName = fontList.get(position).substring(6);
                if(fontName.substring(0,1).equals("=")){
                    fontName = fontName.substring(1);
                    String fontDirPath = Environment.getExternalStorageDirectory()+"/pictext_fonts/";
                    File fontFile = new File(fontDirPath+fontName);
                    // When the file is absent, the download is written to temp.ttf and renamed to
                    // its real name only after it finishes, and the method returns early, so this
                    // path records no history and dismisses only when the listener runs.
                    if(!fontFile.exists()){
                        final String filePath = fontDirPath+fontName;
                        final String tempPath = fontDirPath+"temp.ttf";
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        final DownloadDialog downloadDlg = new DownloadDialog();
                        downloadDlg.setDownloadParams("http://files.example/pictext/fonts/"+fontName,
                                "pictext_fonts/","temp.ttf");
                        downloadDlg.setListener(new DownloadDialog.DownloadListener() {
                            @Override
                            public void onDownloadFinished() {
                                File tempFile = new File(tempPath);
                                File targetFile = new File(filePath);
                                tempFile.renameTo(targetFile);
                                // The item gets the full file path, which the adapter recognises
                                // by its leading slash.
                                clipItem.fontName = filePath;
                                dismiss();
                            }
                        });
                        downloadDlg.show(fragmentManager,DownloadDialog.class.getName());
                        return;
                    }else{
                        // A downloaded font is referred to by its absolute path from here on.
                        fontName = fontDirPath+fontName;
                    }
                }
                //保存字库使用历史
                int num = 0;
                SharedPreferences spreRecent = getActivity().getSharedPreferences("recent_font",Context.MODE_PRIVATE);
                num = spreRecent.getInt("num",num); //获取历史字库数量
                //清除字库使用历史中与当前字库相同的项目
                SharedPreferences.Editor editRecent = spreRecent.edit();
                String fontItem = fontList.get(position);
                // Every slot equal to the chosen entry, number prefix included, is removed by
                // shifting the later slots down one and shrinking num; the old last slot keeps a
                // stale value but lies beyond num. With history A, B, C and B chosen, the slots
                // become A, C and num becomes 2.
                for(int i=num-1;i>=0;i--){
                    String historyFont = spreRecent.getString("font"+i,"");
                    if(fontItem.equals(historyFont)){
                        for(int j=i+1;j<num;j++){
                            historyFont = spreRecent.getString("font"+j,"");
                            editRecent.putString("font"+(j-1),historyFont);
                        }
                        num = num-1;
                    }
                }
                // Below ten entries the choice is appended as the newest slot; at ten, slots 1 to
                // 9 move down one, dropping the oldest in font0, and the choice fills font9 while
                // num stays 10. Continuing the example, B goes to slot 2 and num becomes 3, so the
                // recent tab lists B, C, A.
                if(num < 10){
                    editRecent.putString("font"+num,fontItem);
                    editRecent.putInt("num",num+1);
                }else{
                    for(int j=1;j<10;j++){
                        String historyFont = "";
                        historyFont = spreRecent.getString("font"+j,historyFont);
                        editRecent.putString("font"+(j-1),historyFont);
                    }
                    editRecent.putString("font9",fontItem);
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the recent tab sees the change the next time it loads.
                editRecent.apply();
                //设置字体
                clipItem.fontName = fontName;
                //退出弹出框
                dismiss();
            }
        });
        dlg.setContentView(dialogView);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true); //点击外部可退出
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Both dimensions are set to fill the parent, so the window covers the screen and is
        // anchored to the bottom.
        lp.gravity = Gravity.BOTTOM;	// 窗口显示在底部
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        return dlg;
    }
    class FontClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Each tab click refills the shared list from its source and notifies the adapter so
            // the rows are rebuilt.
            if(v == recentTab){
                selectedTab = 2;
                loadRecentFonts();
                fontAdapter.notifyDataSetChanged();
            }else {
                if(v == font1Tab){
                    selectedTab = 0;
                }else if(v == font2Tab){
                    selectedTab = 1;
                }
                loadFontList(selectedTab);
                fontAdapter.notifyDataSetChanged();
            }
            // The underline is sized from the first tab's width and shifted by whole tab widths,
            // so it assumes the tabs are equally wide: with a width of 300 it becomes 240 wide,
            // with a left margin of 40, 340 or 640 for tabs 0, 1 and 2.
            LinearLayout.LayoutParams lineParams=(LinearLayout.LayoutParams)hintLine.getLayoutParams();
            lineParams.width = font1Tab.getWidth()-60;
            lineParams.leftMargin = font1Tab.getWidth()*selectedTab+40;
            hintLine.setLayoutParams(lineParams);
        }
    }
    /**
     * Reads rows straight from the fragment's list and styles each preview with the font the row
     * names.
     */
    class FontListAdapter extends BaseAdapter{
        private List<String> fontList;
        private LayoutInflater inflater;
        public FontListAdapter(Context context,List<String> fontList){
            this.fontList = fontList;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return this.fontList.size();
        }
        @Override
        public Object getItem(int position) {
            return this.fontList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, and the ViewHolder kept in its tag saves
            // repeated findViewById calls.
            ViewHolder viewHolder = null;
            //对ViewHolder进行实例化
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.font_list, null);
                viewHolder.numberView = (TextView) convertView.findViewById(R.id.font_no);
                viewHolder.previewView = (TextView)convertView.findViewById(R.id.font_preview);
                viewHolder.demoView = (ImageView)convertView.findViewById(R.id.font_demo);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            //初始化View数据
            String fontItem = fontList.get(position);
            String previewText = clipItem.text;
            // The first six characters are the number label, shown in its own view; the rest is
            // the font name used for the preview.
            String fontNo = fontItem.substring(0,6);
            String realFontName = fontItem.substring(6);
            viewHolder.numberView.setText(fontNo);
            // A download font already on disk previews the item's text and is switched to its
            // absolute path, so the typeface step loads it from file. Otherwise a sample image
            // named after the font with a .webp extension is shown from the assets fonts folder,
            // and a missing image leaves the ImageView empty.
            if(realFontName.substring(0,1).equals("=")){
                //网络字库
                String localFontPath = Environment.getExternalStorageDirectory()+"/pictext_fonts/";
                String onlineFontName = realFontName.substring(1);
                if(new File(localFontPath+onlineFontName).exists()){
                    viewHolder.previewView.setVisibility(View.VISIBLE);
                    viewHolder.demoView.setVisibility(View.GONE);
                    viewHolder.previewView.setText(previewText);
                    realFontName = localFontPath+onlineFontName;
                }else{
                    viewHolder.previewView.setVisibility(View.GONE);
                    viewHolder.demoView.setVisibility(View.VISIBLE);
                    String demoFileName = onlineFontName+".webp";
                    AssetManager assetMgr = getActivity().getAssets();
                    Bitmap demoBitmap = null;
                    try {
                        InputStream is = assetMgr.open("fonts/"+demoFileName);
                        demoBitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    }catch (Exception e){
                    }
                    viewHolder.demoView.setImageBitmap(demoBitmap);
                }
            }else{
                //本地字库
                viewHolder.previewView.setVisibility(View.VISIBLE);
                viewHolder.demoView.setVisibility(View.GONE);
                viewHolder.previewView.setText(previewText);
            }
            // Built-in names map to system typefaces with fixed styles, and absolute paths load
            // from file. Other names load from the assets fonts folder, falling back to the
            // default typeface when that asset cannot be opened. A name still starting with "="
            // gets no typeface, since its preview is hidden.
            Typeface selfFont =null;
            if(realFontName.equals("DEFAULT")){
                selfFont = Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
            }else if(realFontName.equals("DEFAULT_BOLD")){
                selfFont = Typeface.create(Typeface.DEFAULT_BOLD,Typeface.BOLD);
            }else if(realFontName.equals("MONOSPACE")){
                selfFont = Typeface.create(Typeface.MONOSPACE,Typeface.BOLD_ITALIC);
            }else if(realFontName.equals("SANS_SERIF")){
                selfFont = Typeface.create(Typeface.SANS_SERIF,Typeface.ITALIC);
            }else if(realFontName.equals("SERIF")){
                selfFont = Typeface.create(Typeface.SERIF,Typeface.NORMAL);
            }else if(realFontName.substring(0,1).equals("/")){
                try {
                    // A file that fails to load as a typeface is deleted, so from then on its row
                    // shows the sample image instead.
                    selfFont = Typeface.createFromFile(realFontName);
                }catch (Exception e){
                    File dfile = new File(realFontName);
                    dfile.delete();
                }
            }else if(!realFontName.substring(0,1).equals("=")){
                AssetManager assetMgr = getContext().getAssets();
                boolean bExist = false;
                InputStream is = null;
                try {
                    is = assetMgr.open("fonts/"+realFontName);
                    if(is!=null){
                        bExist = true;
                    }
                    is.close();
                }catch (Exception e){
                    bExist = false;
                }
                if(bExist){
                    selfFont = Typeface.createFromAsset(assetMgr, "fonts/"+realFontName);
                }else{
                    selfFont = Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
                }
            }
            if(selfFont != null){
                viewHolder.previewView.setTypeface(selfFont);
            }
            return convertView;
        }
        public final class ViewHolder{
            public TextView numberView;
            public TextView previewView;
            public ImageView  demoView;
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Redraws the canvas so that a font chosen before dismissal appears; a cancelled dialog
        // also reaches this method.
        clipView.invalidate();
        super.onDismiss(dialog);
    }
}
