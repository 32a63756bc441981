/*
 * Shows a bottom dialog that edits the text item currently active on a ClipView. Its text, size,
 * letter spacing, line spacing and arrangement controls write straight into the item and redraw
 * the view on every change. A word picker can also fill in the text. On cancel it leaves edit
 * mode, removes the item if its text is empty, and otherwise records the text in a list of up to
 * 20 recent words kept in preferences. setClipView must be called before the dialog is shown.
 */
package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.lanrilio.pictext.widget.ClipView;
import com.lanrilio.pictext.widget.PicTextItem;

public class TextFragment extends DialogFragment {
    private ClipView clipView;
    private PicTextItem activeItem;

    /**
     * Captures the item that is active at call time; later edits go to this item even if the
     * view's active item changes.
     */
    public void setClipView(ClipView clipView) {
        this.clipView = clipView;
        this.activeItem = clipView.getActiveClipItem();
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        clipView.setInEditMode(false);
        // The active item is read from the view again here rather than from the stored field.
        if (clipView.getActiveClipItem().text.isEmpty()) {
            clipView.removeItem(clipView.getActiveClipItem());
        } else {
            String word = clipView.getActiveClipItem().text;
            SharedPreferences preferences = getActivity().getSharedPreferences("recent_words", Context.MODE_PRIVATE);

            int num = preferences.getInt("num", 0);
            SharedPreferences.Editor editor = preferences.edit();

            // A word already in the list is removed by shifting every later entry down one slot
            // and shrinking the count, so it is not stored twice.
            for (int i = num - 1; i >= 0; i--) {
                if (word.equals(preferences.getString("word"+ i, ""))) {
                    for (int j = i + 1; j < num; j++) {
                        String w = preferences.getString("word" + j, "");
                        editor.putString("word" + (j - 1), w);
                    }
                    num--;
                }
            }

            // With room left the word is appended at the end. With 20 entries, word1 to word19
            // move down one slot, dropping word0, and the new word goes into word19.
            if (num < 20) {
                editor.putString("word" + num, word);
                editor.putInt("num", ++num);
            } else {
                for (int i = 1; i < 20; i++) {
                    String w = preferences.getString("word" + i, "");
                    editor.putString("word" + (i - 1), w);
                }
                editor.putString("word19", word);
            }
            editor.apply();
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the dialog has no item: the canvas it edited is gone.
        if (activeItem == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        Dialog dialog = new Dialog(getActivity(), R.style.BottomFragmentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_text, null);

        // 绑定视图与响应
        final EditText input = (EditText)view.findViewById(R.id.id_input);
        final SeekBar textSizeBar = (SeekBar)view.findViewById(R.id.id_text_size);
        // Progress values are used directly as the item's text size, so sizes range from 0 to 280.
        textSizeBar.setMax(280);
        textSizeBar.setProgress(48);

        final SeekBar letterSpacingBar = (SeekBar)view.findViewById(R.id.spacing_letter);
        letterSpacingBar.setMax(100);
        letterSpacingBar.setProgress(0);

        final SeekBar lineSpacingBar = (SeekBar)view.findViewById(R.id.spacing_line);
        lineSpacingBar.setMax(100);
        lineSpacingBar.setProgress(0);

        // 初始化控件状态
        input.setText(activeItem.text);
        // Listeners are attached only after these initial values are set, so loading the item's
        // state does not write it back or trigger a redraw.
        textSizeBar.setProgress((int)activeItem.textSize);
        letterSpacingBar.setProgress(activeItem.letterSpacing);
        lineSpacingBar.setProgress(activeItem.lineSpacing);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field on every keystroke rather than applying the reported
                // change.
                activeItem.text = input.getText().toString();
                clipView.invalidate();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // One listener is shared by all three bars and copies all three values whenever any of
        // them moves.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                activeItem.textSize = textSizeBar.getProgress();
                activeItem.letterSpacing = letterSpacingBar.getProgress();
                activeItem.lineSpacing = lineSpacingBar.getProgress();
                clipView.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        final RadioButton horizontalButton = (RadioButton)view.findViewById(R.id.arrangement_horizontal);
        final RadioButton verticalButton = (RadioButton)view.findViewById(R.id.arrangement_vertical);
        // 初始化文本排列方式的状态。
        horizontalButton.setChecked(activeItem.horizontalArrangement);
        verticalButton.setChecked(!activeItem.horizontalArrangement);
        horizontalButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each radio button derives the flag from its own checked state, so the pair stays
                // consistent whichever one fires.
                activeItem.horizontalArrangement = horizontalButton.isChecked();
                clipView.invalidate();
            }
        });
        verticalButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activeItem.horizontalArrangement = !verticalButton.isChecked();
                clipView.invalidate();
            }
        });

        textSizeBar.setOnSeekBarChangeListener(listener);
        letterSpacingBar.setOnSeekBarChangeListener(listener);
        lineSpacingBar.setOnSeekBarChangeListener(listener);

        Button wordsButton = (Button)view.findViewById(R.id.words_button);
        wordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                WordsFragment fragment = new WordsFragment();
                fragment.setOnWordSelectedListener(new WordsFragment.OnWordSelectedListener() {
                    @Override
                    public void onWordSelected(String word) {
                        // Setting the field fires the text watcher, which copies the chosen word
                        // into the item and redraws it.
                        input.setText(word);
                    }
                });
                fragment.show(fm, WordsFragment.class.getName());
            }
        });

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Unlike the sticker and template dialogs, this one is only as tall as its content.
        params.height= WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        return dialog;
    }
}
