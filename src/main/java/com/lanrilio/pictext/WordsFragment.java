package com.lanrilio.pictext;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Фрагмент выбора теката из предустановленного списка
 */
public class WordsFragment extends DialogFragment {

	/** список фраз для отображения */
	private List<String> words;

	// Интерфейс для сообщения о выборе фразы и закрытии
	public interface OnWordSelectedListener {
		public abstract void onWordSelected(String word);
	}

	/** Слушатель выбора фразы */
	private OnWordSelectedListener wordSelectedListener;

	/**
	 * Загрузка сохраненных фраз
	 */
	private void loadRecentWords() {
		// Refilled in place because the adapter wraps this same list instance; a new list would
		// not be shown.
		words.clear();
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
				"recent_words", Context.MODE_PRIVATE);
		int num = sharedPreferences.getInt("num", 0);
		// Reads keys word(num-1) down to word0, so the highest index is shown first; with num 0 or
		// missing, the list stays empty, and empty entries are skipped.
		for (int i = num - 1; i >= 0; i--) { // с обрутного - передние добавятся
			// в начало
			String word = sharedPreferences.getString("word" + i, "");
			if (!word.isEmpty())
				words.add(word);
		}
	}

	/**
	 * Загрузка фраз из файла
	 * 
	 * @param tabfile
	 *            номер файла
	 */
	private void loadWords(int tabfile) {
		// считывание списка фраз для отображения из файла
		String str;
		// Tab index 0 opens words/list1.txt, index 1 opens words/list2.txt.
		String name = "list" + (tabfile + 1) + ".txt";
		AssetManager assetManager = getActivity().getAssets();
		words.clear();
		// On any read error the exception is dropped and the list keeps whatever lines were read
		// before it.
		try {
			InputStream is = assetManager.open("words/" + name);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			str = reader.readLine();
			while (str != null) {
				if (!str.isEmpty()) {
					// A "##" in the file becomes a line break, so one line can hold a multi-line
					// phrase; blank lines are skipped.
					str = str.replaceAll("##", "\n");
					words.add(str);
				}
				str = reader.readLine();
			}
			reader.close();
			isr.close();
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Класс слушателя нажатий на вкладки с фразами
	 */
	class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// если нажата вкладка сохраненные фразы
			if (v == recentTab) {
				// Index 2 also puts the underline under the third tab position.
				selectedTab = 2; // индекс вкладки
				loadRecentWords();
				wordAdapter.notifyDataSetChanged();
			} // клик на одной из вкладок 1 или 2
			else {
				if (v == tab1) {
					selectedTab = 0; // индекс вкладки
				} else if (v == tab2) {
					selectedTab = 1; // индекс вкладки
				}
				loadWords(selectedTab);
				wordAdapter.notifyDataSetChanged();
			}
			
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) hintLine.getLayoutParams();
			param.width = tab1.getWidth() - 60;
			// Every tab is offset by tab1's width, e.g. width 200 and tab 2 give leftMargin 440
			// and width 140.
			param.leftMargin = tab1.getWidth() * selectedTab + 40;
			hintLine.setLayoutParams(param);
		}
	}

	/** Вкладки фраз для отображения */
	private TextView tab1, tab2, recentTab;
	private View hintLine;

	/** выбранная вкладка фраз для отображения */
	private int selectedTab;

	/** Список фраз */
	private ListView wordListView;

	/** адаптер списка */
	private ArrayAdapter<String> wordAdapter;

	/** Установка customizable-слушателя */
	public void setOnWordSelectedListener(OnWordSelectedListener listener) {
		wordSelectedListener = listener;

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	/** Отображение интерфейса фрагмента */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.BottomFragmentDialog);
		// Must be requested before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View dialogView = getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_words, null);

		// поиск кнопок
		tab1 = (TextView) dialogView.findViewById(R.id.font_list1);
		tab2 = (TextView) dialogView.findViewById(R.id.font_list2);
		recentTab = (TextView) dialogView.findViewById(R.id.font_list9);
		hintLine = dialogView.findViewById(R.id.hint_line);

		// установка слушателей нажатий для кнопок
		TabClickListener clickListener = new TabClickListener();
		tab1.setOnClickListener(clickListener);
		tab2.setOnClickListener(clickListener);
		recentTab.setOnClickListener(clickListener);

		// загрузка фраз
		words = new ArrayList<String>();
		selectedTab = 0; // текущая выбранная вкладка
		loadWords(selectedTab);

		// настройка списка
		wordListView = (ListView) dialogView.findViewById(R.id.font_list);
		wordAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, words);

		wordListView.setAdapter(wordAdapter);

		wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long rowId) {
				// Read before dismiss; with no listener set, the dialog just closes.
				String text = words.get(position);
				// отсылаем сообщение о выборе через customizable-слушатель
				if (wordSelectedListener != null) {
					wordSelectedListener.onWordSelected(text);
				}
				dismiss();
			}

		});

		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// Stretched to full width and height and anchored to the bottom.
		Window window = dialog.getWindow();

		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
