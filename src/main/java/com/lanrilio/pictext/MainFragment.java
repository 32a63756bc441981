/*
 * Runs the main editing screen: a ClipView canvas, ten tool buttons, a toolbar menu, an ad banner
 * and the dialogs that edit the canvas. A canvas starts either from a picked picture or from a
 * bitmap built by NewCanvasDialog, and both paths fit the bitmap into clipContainer, clear the
 * items and switch the tools to BLANK. Picking a picture goes through pickImage, an optional
 * storage-permission prompt with codes 6 and 7, then the system picker, and ends in
 * onActivityResult with codes 160 or 162. Selection changes on the canvas call back into
 * setToolState, which shows the buttons that fit the selected item's kind. A one-minute timer,
 * posted in onStart and removed in onStop, opens the new-project dialog unless the menu has
 * already opened it.
 */
package com.lanrilio.pictext;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

import java.io.IOException;
import java.io.InputStream;

public class MainFragment extends Fragment {

    /**
     * Each value names one set of visible buttons in setToolState; NONE hides all ten and is used
     * until a canvas exists.
     */
    private enum ToolbarState { NONE, BLANK, IMAGE, TEXT, STICKER }

    /**
     * The editing canvas; its layout size is set whenever a new background bitmap is loaded, so it
     * keeps that bitmap's aspect ratio.
     */
    private ClipView clipView;
    /**
     * Only its current width and height are read, as the box that a new background bitmap is
     * scaled to fit.
     */
    private View clipContainer;
    private Button textButton;
    private Button imageButton;
    private Button stickerButton;
    private Button filterButton;
    private Button templateButton;
    private Button maskButton;
    private Button fontButton;
    private Button styleButton;
    private Button morphButton;
    private Button blendButton;
    /**
     * Written only by setToolState and read only by that method's switch.
     */
    private ToolbarState currentState;
    private View.OnClickListener buttonClickListener;

    private View adContainer;
    private AdView adView;
    /**
     * Becomes true once the new-project dialog has been opened from the menu or by the timer, and
     * stops the timer from opening it a second time; reset to false each time the view is created.
     */
    private Boolean newProjectShown;
    private Handler timerHandler;
    private Runnable newProjectTimer;

    // type 0 picks the canvas background (request 160), type 1 adds an image item (request 162)
    private void pickImage(int type) {
        // Below API 23 (M) storage permission is granted at install time, so the picker starts
        // directly with no runtime check.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.M) {
            if (type == 0)
                startImagePicker(160);
            else if (type == 1)
                startImagePicker(162);
        }
        else {
            if (type == 0)
            {
                // Permission request code 6 stands for a background pick and 7 for an image item,
                // so onRequestPermissionsResult can resume the right pick once the user answers.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // Requesting through the fragment, not the activity, sends the answer to this
                    // fragment's onRequestPermissionsResult.
                    this.requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            6);
                }
                else
                    startImagePicker(160);
            }
            else if (type == 1)
            {
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    this.requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            7);
                }
                else
                    startImagePicker(162);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult
            (int requestCode,
             String permissions[],
             int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only one permission is requested, so the first result is the storage one; if it is
            // denied nothing starts and the user must press again to be asked again.
            if (requestCode == 6)
                startImagePicker(160);
            else if (requestCode == 7)
                startImagePicker(162);
        }
        // Super runs for every request code, granted or not.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    private void startImagePicker(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Public so that an object holding this fragment can hide the banner area; both canvas-loading
     * paths check this container's visibility, so once it is GONE the ad view is no longer made
     * visible.
     */
    public void hideAdContainer() {
        adContainer.setVisibility(View.GONE);
    }

    /**
     * One instance is shared by all ten buttons and tells them apart by comparing the clicked view
     * with the button fields, so those fields must be set before any click, as onCreateView does.
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == textButton) {
                // With nothing selected, an empty text item is added first so the text dialog
                // always has an item to edit; this relies on addText leaving the new item active,
                // since the next line reads the active item.
                if (clipView.getActiveClipItem() == null)
                    clipView.addText("");
                clipView.getActiveClipItem().assets = getActivity().getAssets();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                TextFragment textFragment = new TextFragment();
                textFragment.setClipView(clipView);
                textFragment.show(fragmentManager, TextFragment.class.getName());
                // Edit mode is switched on once the dialog is showing; MaskFragment's onCancel
                // switches it off again.
                clipView.setInEditMode(true);
                setToolState(ToolbarState.TEXT);
            }
            else if (v == imageButton) {
                // Only starts the pick; the image item is added later in onActivityResult under
                // request code 162.
                pickImage(1);
            }
            else if (v == stickerButton) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                StickerFragment stickerFragment = new StickerFragment();
                // Runs after the user picks a sticker; it reads the active item right after
                // addSticker, so it depends on the new sticker becoming the active item.
                stickerFragment.setSelectListener(new StickerFragment.StickerSelectListener() {
                    @Override
                    public void onStickerSelected(Bitmap bitmap, String filename) {
                        clipView.addSticker(bitmap);
                        clipView.getActiveClipItem().setStickerFileName(filename);
                        setToolState(ToolbarState.STICKER);
                    }
                });
                stickerFragment.show(fragmentManager, StickerFragment.class.getName());
            }
            else if (v == filterButton) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FilterFragment filterFragment = new FilterFragment();
                filterFragment.setClipView(clipView);
                filterFragment.show(fragmentManager, FilterFragment.class.getName());
                // The filter dialog edits the current item in place, so the tool state stays as it
                // is.
                clipView.setInEditMode(true);
            }
            else if (v == templateButton) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                TemplateFragment templateFragment = new TemplateFragment();
                templateFragment.setTemplateListener(new TemplateFragment.TemplateSelectListener() {
                    @Override
                    public void onTemplateSelected(String json) {
                        // All current items are cleared before the template's items are loaded, so
                        // the canvas holds only what the JSON describes, and no item is left
                        // selected afterwards.
                        clipView.clearAll();
                        clipView.loadFromJson(json);
                        clipView.setActiveClipItem(null);
                        clipView.invalidate();
                    }
                });
                templateFragment.show(fragmentManager, TemplateFragment.class.getName());
            }
            else if (v == maskButton) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                MaskFragment maskFragment = new MaskFragment();
                maskFragment.setClipView(clipView);

                maskFragment.show(fragmentManager, MaskFragment.class.getName());
                clipView.setInEditMode(true);
            }
            else if (v == blendButton) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                BlendFragment blendFragment = new BlendFragment();
                blendFragment.setClipView(clipView);

                blendFragment.show(fragmentManager, BlendFragment.class.getName());
                clipView.setInEditMode(true);
            }
            else if (v == fontButton) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FontFragment fontFragment = new FontFragment();
                fontFragment.setClipView(clipView);

                fontFragment.show(fragmentManager, FontFragment.class.getName());
            }
            else if (v == styleButton) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                StyleFragment styleFragment = new StyleFragment();
                styleFragment.setClipView(clipView);

                styleFragment.show(fragmentManager, StyleFragment.class.getName());
                clipView.setInEditMode(true);
            }
            else if (v == morphButton) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                MorphFragment morphFragment = new MorphFragment();
                morphFragment.setClipView(clipView);

                morphFragment.show(fragmentManager, MorphFragment.class.getName());
                clipView.setInEditMode(true);
            }
        }
    }

    /**
     * Each state sets all ten buttons explicitly, so the result never depends on the previous
     * state. BLANK shows text, image, sticker, filter and template; IMAGE shows filter, mask and
     * blend; TEXT shows text, font, style, morph and blend; STICKER shows filter and blend.
     */
    public void setToolState(ToolbarState state) {
        currentState = state;

        switch (currentState) {
            case NONE:
                textButton.setVisibility(View.GONE);
                imageButton.setVisibility(View.GONE);
                stickerButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                templateButton.setVisibility(View.GONE);
                maskButton.setVisibility(View.GONE);
                fontButton.setVisibility(View.GONE);
                styleButton.setVisibility(View.GONE);
                morphButton.setVisibility(View.GONE);
                blendButton.setVisibility(View.GONE);
                break;
            case BLANK:
                textButton.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.VISIBLE);
                stickerButton.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                templateButton.setVisibility(View.VISIBLE);
                maskButton.setVisibility(View.GONE);
                fontButton.setVisibility(View.GONE);
                styleButton.setVisibility(View.GONE);
                morphButton.setVisibility(View.GONE);
                blendButton.setVisibility(View.GONE);
                break;
            case IMAGE:
                textButton.setVisibility(View.GONE);
                imageButton.setVisibility(View.GONE);
                stickerButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.VISIBLE);
                templateButton.setVisibility(View.GONE);
                maskButton.setVisibility(View.VISIBLE);
                fontButton.setVisibility(View.GONE);
                styleButton.setVisibility(View.GONE);
                morphButton.setVisibility(View.GONE);
                blendButton.setVisibility(View.VISIBLE);
                break;
            case TEXT:
                textButton.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.GONE);
                stickerButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                templateButton.setVisibility(View.GONE);
                maskButton.setVisibility(View.GONE);
                fontButton.setVisibility(View.VISIBLE);
                styleButton.setVisibility(View.VISIBLE);
                morphButton.setVisibility(View.VISIBLE);
                blendButton.setVisibility(View.VISIBLE);
                break;
            case STICKER:
                textButton.setVisibility(View.GONE);
                imageButton.setVisibility(View.GONE);
                stickerButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.VISIBLE);
                templateButton.setVisibility(View.GONE);
                maskButton.setVisibility(View.GONE);
                fontButton.setVisibility(View.GONE);
                styleButton.setVisibility(View.GONE);
                morphButton.setVisibility(View.GONE);
                blendButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Cancelled or failed picks, and pictures that cannot be read, are ignored completely,
        // and super is not called for them either.
        if(resultCode== Activity.RESULT_OK){
            // Code 160 replaces the whole canvas background; code 162 adds one image item on top
            // of the current canvas.
            if (requestCode == 160) {
                Uri selectedImage = intent.getData();
                ContentResolver cr = getActivity().getContentResolver();

                Bitmap bitmap = null;
                try {
                    InputStream in = cr.openInputStream(selectedImage);
                    // decodeStream returns null when the data is not a readable image, and the
                    // null check just below then drops the pick.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    Log.e("Exception", e.getMessage(), e);
                }
                if (bitmap == null)
                    return;

                ViewGroup.LayoutParams layoutParams = clipView.getLayoutParams();
                // The scale is the smaller of the two ratios so that both sides fit. For example,
                // a 1080x1500 container and a 2000x1000 picture give ratios 0.54 and 1.5; 0.54
                // wins, so the canvas becomes 1080x540.
                float widthRatio = (float) clipContainer.getWidth() / (float) bitmap.getWidth();
                float heightRatio = (float) clipContainer.getHeight() / (float) bitmap.getHeight();
                float ratio = (widthRatio < heightRatio)? widthRatio : heightRatio;
                layoutParams.width = Math.round((float) bitmap.getWidth() * ratio);
                layoutParams.height = Math.round((float) bitmap.getHeight() * ratio);
                clipView.setLayoutParams(layoutParams);

                // The new bitmap is set before the old items are cleared, so the canvas is never
                // left with items over a background that is about to change.
                clipView.setBitmap(bitmap);
                clipView.clearAll();
                setToolState(ToolbarState.BLANK);

                // The banner first appears only once a canvas exists, and only while its container
                // has not been hidden.
                if (adContainer.getVisibility() != View.GONE)
                    adView.setVisibility(View.VISIBLE);

                clipView.invalidate();

            }
            else if (requestCode == 162) {
                Uri selectedImage = intent.getData();
                ContentResolver cr = getActivity().getContentResolver();

                Bitmap bitmap = null;
                try {
                    InputStream in = cr.openInputStream(selectedImage);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    Log.e("Exception", e.getMessage(), e);
                }
                if (bitmap == null)
                    return;

                // Adding the image does not replace the background or change the canvas size; the
                // tools switch to IMAGE for the new item.
                clipView.addImage(bitmap);
                setToolState(ToolbarState.IMAGE);

                clipView.invalidate();
            }
            // Super is reached only for RESULT_OK, including request codes this method does not
            // handle.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The menu is inflated into the toolbar here and also by onCreateOptionsMenu once the
        // toolbar becomes the support action bar.
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setTitle("");

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        clipView = (ClipView) rootView.findViewById(R.id.clip_view);
        clipContainer = rootView.findViewById(R.id.clip_view_container);
        clipView.fragment = this;

        textButton = (Button) rootView.findViewById(R.id.text_button);
        imageButton = (Button) rootView.findViewById(R.id.image_button);
        stickerButton = (Button) rootView.findViewById(R.id.sticker_button);
        filterButton = (Button) rootView.findViewById(R.id.filter_button);
        templateButton = (Button) rootView.findViewById(R.id.template_button);
        maskButton = (Button) rootView.findViewById(R.id.mask_button);
        fontButton = (Button) rootView.findViewById(R.id.font_button);
        styleButton = (Button) rootView.findViewById(R.id.style_button);
        morphButton = (Button) rootView.findViewById(R.id.morph_button);
        blendButton = (Button) rootView.findViewById(R.id.blend_button);

        buttonClickListener = new ButtonClickListener();
        textButton.setOnClickListener(buttonClickListener);
        imageButton.setOnClickListener(buttonClickListener);
        stickerButton.setOnClickListener(buttonClickListener);
        filterButton.setOnClickListener(buttonClickListener);
        templateButton.setOnClickListener(buttonClickListener);
        maskButton.setOnClickListener(buttonClickListener);
        fontButton.setOnClickListener(buttonClickListener);
        styleButton.setOnClickListener(buttonClickListener);
        morphButton.setOnClickListener(buttonClickListener);
        blendButton.setOnClickListener(buttonClickListener);

        // With no canvas yet every tool is hidden; the buttons appear only after a new project or
        // a selection change.
        setToolState(ToolbarState.NONE);

        // Selection changes on the canvas drive the buttons: a null item means nothing is selected
        // and shows BLANK, and an item of any other type than the three checked leaves the state
        // unchanged.
        clipView.setClipItemSelect(new ClipView.ClipItemSelectListener() {
            @Override
            public void onItemSelected(PicTextItem item) {
                if (item == null)
                    setToolState(ToolbarState.BLANK);
                else {
                    if (item.getItemType() == PicTextItem.ItemType.IMAGE)
                        setToolState(ToolbarState.IMAGE);
                    else if (item.getItemType() == PicTextItem.ItemType.STICKER)
                        setToolState(ToolbarState.STICKER);
                    else if (item.getItemType() == PicTextItem.ItemType.TEXT)
                        setToolState(ToolbarState.TEXT);
                }
            }
        });

        adContainer = rootView.findViewById(R.id.ad_container);
        adView = (AdView) rootView.findViewById(R.id.adView);
        // Marking the emulator as a test device makes it receive test ads; real devices get normal
        // ads.
        AdRequest mRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(mRequest);

        newProjectShown = false;

        // After 60000 ms (one minute) on screen, the new-project dialog opens by itself unless it
        // has already been opened from the menu. The Handler posts to the thread that creates the
        // view; onStart posts the timer and onStop takes it back.
        timerHandler = new Handler();
        // The flag is set before the dialog is built, so the timer opens it at most once for each
        // created view, and a dialog opened from the menu earlier blocks it.
        newProjectTimer = new Runnable() {
            @Override
            public void run() {
                if (!newProjectShown) {
                    newProjectShown = true;

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    NewProjectDialog projectDialog = new NewProjectDialog();
                    projectDialog.setListener(new NewProjectDialog.ProjectTypeListener() {
                        @Override
                        public void onProjectTypeSelected(int type) {
                            // Type 0 picks a picture from the device as the background; any other
                            // type opens NewCanvasDialog, which hands back a ready bitmap.
                            if (type == 0) {
                                pickImage(0);
                            }
                            else {
                                FragmentManager cvsFragmentManager = getActivity().getSupportFragmentManager();
                                NewCanvasDialog canvasDialog = new NewCanvasDialog();
                                canvasDialog.setListener(new NewCanvasDialog.CanvasCreatedListener() {
                                    @Override
                                    public void onCanvasCreated(Bitmap bitmap) {
                                        // Same fit-inside scaling as a picked background, so both
                                        // ways of starting a project size the canvas alike.
                                        float widthRatio = (float) clipContainer.getWidth() / (float) bitmap.getWidth();
                                        float heightRatio = (float) clipContainer.getHeight() / (float) bitmap.getHeight();
                                        float ratio = (widthRatio < heightRatio)? widthRatio : heightRatio;

                                        ViewGroup.LayoutParams layoutParams = clipView.getLayoutParams();
                                        layoutParams.width = Math.round((float) bitmap.getWidth() * ratio);
                                        layoutParams.height = Math.round((float) bitmap.getHeight() * ratio);
                                        clipView.setLayoutParams(layoutParams);
                                        clipView.setBitmap(bitmap);
                                        clipView.clearAll();
                                        clipView.invalidate();

                                        setToolState(ToolbarState.BLANK);

                                        if (adContainer.getVisibility() != View.GONE)
                                            adView.setVisibility(View.VISIBLE);
                                    }
                                });
                                canvasDialog.show(cvsFragmentManager, NewCanvasDialog.class.getName());
                            }
                        }
                    });
                    projectDialog.show(fragmentManager, NewProjectDialog.class.getName());
                }
            }
        };

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start posts a fresh 60-second delay; after a stop and start the clock begins again
        // from zero.
        timerHandler.postDelayed(newProjectTimer, 60000);
    }

    @Override
    public void onStop() {
        // The post is removed before super so the dialog cannot open while the fragment is
        // stopped.
        timerHandler.removeCallbacks(newProjectTimer);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        // Every onCreate replaces the shared static PicTextItem.defaultBitmap with a new 10x10
        // opaque black bitmap.
        PicTextItem.defaultBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        PicTextItem.defaultBitmap.eraseColor(Color.BLACK);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_project_new:
                // Set first so that the one-minute timer, if still pending, does not open a second
                // dialog.
                newProjectShown = true;
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                NewProjectDialog projectDialog = new NewProjectDialog();
                projectDialog.setListener(new NewProjectDialog.ProjectTypeListener() {
                    @Override
                    public void onProjectTypeSelected(int type) {
                        if (type == 0) {
                            pickImage(0);
                        }
                        else {
                            FragmentManager cvsFragmentManager = getActivity().getSupportFragmentManager();
                            NewCanvasDialog canvasDialog = new NewCanvasDialog();
                            canvasDialog.setListener(new NewCanvasDialog.CanvasCreatedListener() {
                                @Override
                                public void onCanvasCreated(Bitmap bitmap) {
                                    float widthRatio = (float) clipContainer.getWidth() / (float) bitmap.getWidth();
                                    float heightRatio = (float) clipContainer.getHeight() / (float) bitmap.getHeight();
                                    float ratio = (widthRatio < heightRatio)? widthRatio : heightRatio;

                                    ViewGroup.LayoutParams layoutParams = clipView.getLayoutParams();
                                    layoutParams.width = Math.round((float) bitmap.getWidth() * ratio);
                                    layoutParams.height = Math.round((float) bitmap.getHeight() * ratio);
                                    clipView.setLayoutParams(layoutParams);
                                    clipView.setBitmap(bitmap);
                                    clipView.clearAll();
                                    clipView.invalidate();

                                    setToolState(ToolbarState.BLANK);

                                    if (adContainer.getVisibility() != View.GONE)
                                        adView.setVisibility(View.VISIBLE);
                                }
                            });
                            canvasDialog.show(cvsFragmentManager, NewCanvasDialog.class.getName());
                        }
                    }
                });
                projectDialog.show(fragmentManager, NewProjectDialog.class.getName());
                break;
            case R.id.action_project_save:
                // With no background bitmap there is nothing to save, so this menu item then does
                // nothing; the template item below uses the same check.
                if (clipView.hasBitmap()) {
                    FragmentManager fragmentManager2 = getActivity().getSupportFragmentManager();
                    SaveDialog saveDialog = new SaveDialog();
                    saveDialog.setClipView(clipView);
                    saveDialog.show(fragmentManager2, SaveDialog.class.getName());
                }
                break;
            case R.id.action_project_save_template:
                if (clipView.hasBitmap()) {
                    String jsonText = clipView.toJson();
                    SharedPreferences prefs = getActivity().getSharedPreferences("template", Context.MODE_PRIVATE);
                    // num counts stored templates and stops at 20; index is the slot to write
                    // next, and both default to 0 on first use.
                    int num = prefs.getInt("num", 0);
                    int index = prefs.getInt("index", 0);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Template" + index, jsonText);

                    // Templates are kept in a ring of 20 slots
                    index = (index + 1 < 20)? index + 1 : 0;
                    // For example, with index 19 the JSON is written as Template19 and index wraps
                    // to 0, so the next save overwrites Template0; once num reaches 20 it stays
                    // there.
                    editor.putInt("index", index);
                    if (num < 20) {
                        num++;
                        editor.putInt("num", num);
                    }

                    // apply writes to disk in the background; the values in memory change at once.
                    editor.apply();
                }
                break;
            case R.id.action_close_ad:
                FragmentManager fragmentManagerAd = getActivity().getSupportFragmentManager();
                CloseAdDialog closeAdDialog = new CloseAdDialog();
                // The dialog gets this fragment so it can call hideAdContainer.
                closeAdDialog.mainFragment = this;
                closeAdDialog.show(fragmentManagerAd, CloseAdDialog.class.getName());
                break;
            default:
                break;
        }

        // Each item, handled or not, returns whatever the base class returns.
        return super.onOptionsItemSelected(item);
    }

}
