package jp.brilador.annualdiary;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Customized class of the EditText of the diary entry.
 * 
 *
 */
public class MyEditText extends EditText {

	private AnnualDiaryApplication app = null;
	private LayoutInflater inflater = null;
	/** the parent annual diary */
	private AnnualDiary diary = null;
	/** the parent diary entry */
	private ADiary parentDiary = null;
	/** the layout holding this edit box and its save button */
	private LinearLayout container;
	/** the layout outside of the container */
	private LinearLayout outerContainer;
	/** the file of  this entry */
	private File file;
	/** the charactor counter */
	private TextView charCounter = null;

	/** the index of this diary */
	protected int index;
	private boolean attached = false;
	/** the text saved just before the text is changed */
	private String savedText;
	private ArrayList<String> highlightWords = new ArrayList<String>();
	private int savedBackgroundColor;

	/**
	 * @param context the context
	 * @param attrs the layout attributes
	 */
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		diary = AnnualDiary.instance;
		app = AnnualDiaryApplication.instance;
		// Reset default color
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.fontSize);
		this.setTextColor(app.fontColor);
		this.setBackgroundColor(app.backgroundColor);
	}

	/**
	 * escape HTML special characters, spaces and line breaks.
	 * @param str the original string
	 * @return the escaped string
	 */
	public static String escapeHtml(String str) {
		String ret="";
		for(int i=0; i<str.length(); i++){
			char ch = str.charAt(i);
			switch(ch){
			case '\"': 
				ret += "&quot;"; 
				break;  
			case '&': 
				ret += "&amp;";  
				break;   
			case '<': 
				ret += "&lt;";   
				break;    
			case '>': 
				ret += "&gt;";   
				break;    
			case '\'': 
				ret += "&#39;"; 
				break;   
			case ' ': 
				ret += "&nbsp;";  
				break;  
			case '\n': 
				ret += "<br>"; 
				break;  
			default:
				ret += ch;
			}
		}
		return ret;    
	}

	/**
	 * cut string from insertion point to the end of text
	 * @return the cut string
	 */
	public String cutFromSelection() {
		int sel = Math.min(getSelectionStart(), getSelectionEnd());
		CharSequence text = getText();
		String text_head, text_tail; 

		text_head = text.subSequence(0, sel).toString(); 
		text_tail = (text.subSequence(sel, length())).toString();
		setText(text_head);
		return text_tail;
	}
	/**
	 * enter edit mode.
	 */
	public void enterEditMode() {
		System.out.format("[AnnualDiary] MyEditText[%d] editMode() %s\n", index, file.getName());
		MyEditText editor = diary.getCurrentEdit();
		if (editor == null)
			diary.setCurrentEdit(this);
		else if (editor != this)
			return;

		// make editable
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setText(savedText);
		setSelection(getText().length());
		// add a save button
		LinearLayout buttons = (LinearLayout)inflater.inflate(R.layout.save_button, container);
		// set button listener
		buttons.findViewById(R.id.buttonSave).setOnClickListener(diary);
		charCounter = (TextView)buttons.findViewById(R.id.charLength);
		charCounter.setTextColor(app.fontColor);
		charCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.fontSize);
		charCounter.setText(String.valueOf(length()));
		savedBackgroundColor = getDrawingCacheBackgroundColor();
		setBackgroundColor(app.focusedBackgroundColor);
		// grace period of time is needed somehow
		Runnable r = new Runnable() {
			public void run() {
				Context ctx = getContext();
				if (ctx != null) {
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(MyEditText.this, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		};
		new Handler().postDelayed(r, 100);
	}
	/**
	 * finish edit mode. 
	 * clear the state of currently being edited and update the change of entry to file
	 */
	public void finishEdit(boolean updateView) {
		if (charCounter == null) {
			System.out.format("[AnnualDiary] MyEditText[%d] finishEdit() %s _charLengthTextView == null\n", index, file.getName());
			return;
		}
		System.out.format("[AnnualDiary] MyEditText[%d] finishEdit() %s\n", index, file.getName());

		String savedText = saveEdit();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		setFocusable(false);
		clearFocus();
		charCounter = null;
		setBackgroundColor(savedBackgroundColor);
		int childNum = container.getChildCount();
		System.out.format("[AnnualDiary] MyEditText[%d] finishEdit() childNum=%d\n", index, childNum);
		if (childNum > 1) {
			container.removeView(container.getChildAt(1));
			if (diary.toast != null)
				diary.toast.cancel();
			String msg = !savedText.equals(getText().toString())?
					String.format("%s (%s)",	getResources().getString(R.string.text_save_error),		getFileName()):
					savedText.length() == 0?
					String.format("%s (%s)",	getResources().getString(R.string.toast_delete_text),		getFileName()):
						String.format("%s (%s)", 	getResources().getString(R.string.toast_save_text), 		getFileName());
			Toast.makeText(AnnualDiary.instance, msg, Toast.LENGTH_LONG).show();
		}
		diary.unsetCurrentEdit(this);
		if (updateView)
			parentDiary.showContents(null, -1);
	}
	/**
	 * @return true if this edit box is attached to main screen
	 */
	public boolean isAttached() {
		return attached;
	}
	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {
		if (event != null) {
			int keyCode = event.getKeyCode();
			int sel_start=getSelectionStart();
			int sel_end=getSelectionEnd();
			int txtlen=length();

			System.out.format("[AnnualDiary] EDIT TEXT GET KEY DISPATCH[%d]: %d, start %d end%d len%d\n"
					, index, keyCode, sel_start, sel_end, txtlen);

			if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT && sel_end <= 0)
					|| (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && sel_start >= txtlen)) {
				return true; // do nothing
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				System.out.format("[AnnualDiary] MyEditText[%d].dispatchKeyEvent=BACK\n", index);
				if (diary.getCurrentEdit() == this) {
					finishEdit(true);
					return true; // done here
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	/** 
	 * handle context menu
	 * 
	 * @param item the selected menu item
	 */
	public boolean handleMenuItem(MenuItem item) {
		setBackgroundColor(savedBackgroundColor);
		if (item == null)
			return false;
		switch (item.getItemId()) {
		case  0: parentDiary.swapEntries(index, index-1); break;
		case  1: parentDiary.swapEntries(index, index+1); break;
		case  2:
			enterEditMode();
			break;
		}
		return true;
	}
	/**
	 * save the edited text.
	 * @return the stored string; if writing fails, the one stored before.
	 */
	public String saveEdit() {
		System.out.format("[AnnualDiary] saveEdit[%d]\n", index);
		String text = getText().toString();
		// delete file if text is empty
		if (text.length() == 0 && file.exists()) {
			System.out.format("[AnnualDiary] File DELETE[%d]: %s\n", index, file.getName());
			file.delete();
			savedText = text;
			return text;
		}
		if (text.equals(savedText)) {
			System.out.format("[AnnualDiary] saveEdit[%d] no update %s\n", index, file.getName());
			return text; // nothing to update
		}
		try {
			if (!file.exists())
				file.createNewFile();
			FileWriter fw;
			fw = new FileWriter(file);
			try {
				fw.write(text);
				fw.flush();
			} finally {
				fw.close();
			}
			savedText = text;
		} catch (IOException e) {
			System.out.println(e); 
		}
		return savedText;
	}
	/** 
	 * set up Edit box of this diary.
	 * 
	 * @param date the date this entry belongs to.
	 * @param index the index of this diary entry.
	 * @param dataFolder the data folder.
	 * @param entryFile the file of the entry
	 * @param parentDiary the parent diary
	 * @param matchedTexts the text string to be the searched string highlighted.
	 */
	public void setup(Calendar date, int index, File dataFolder, File entryFile, ADiary parentDiary, String matchedTexts) {
		this.index = index;
		outerContainer = container = (LinearLayout)getParent();
		outerContainer = (LinearLayout)outerContainer.getParent();
		this.parentDiary = parentDiary;
		if (matchedTexts != null) {
			for (String word : matchedTexts.split(" ")) {
				if (word.length() == 0)
					continue;
				highlightWords.add(word);
			}
		}
		System.out.format("[AnnualDiary] MyEditText:setup[%d] file=%s\n", this.index, entryFile.getName());
		file = entryFile;
		savedText = AnnualDiaryApplication.readFile(file);
		CharSequence span;
		if (highlightWords.size() != 0) {
			String highlightedString = MyEditText.escapeHtml(savedText);
			for (String word : highlightWords) {
				String re = "(" + Pattern.quote(MyEditText.escapeHtml(word)) + ")";
				Pattern pattern = Pattern.compile(re, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(highlightedString);
				highlightedString = matcher.replaceAll("<font color=\"red\">$1</font>");
			}
			span = Html.fromHtml(highlightedString);
		} else {
			span = savedText;
		}
		this.setText(span);
		System.out.format("[AnnualDiary] EDIT TEXT FILE PASS[%d]: %s\n", this.index, this.file.getPath());
		setOnClickListener(diary);
	}
	/** get the name of this diary
	 * @return the file name of this diary
	 */
	public String getFileName() {
		return file == null?"none yet":file.getName();
	}
	/** get the parent diary
	 * @return the parent diary
	 */
	public ADiary getParentDiary() {
		return parentDiary;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		System.out.format("[AnnualDiary] MyEditText[%d].onCreateContextMenu\n", index);
		super.onCreateContextMenu(menu);
		MyEditText editing = diary.getCurrentEdit();
		if (editing == this) {
			System.out.format("[AnnualDiary] MyEditText[%d].onCreateContextMenu:editing==this\n", index);
			// this mean a long tap occur in edit state
			diary.lastChildMenuTime = System.currentTimeMillis();
		} else if (editing != null) {
			System.out.format("[AnnualDiary] MyEditText[%d].onCreateContextMenu:editing==null\n", index);
			// if it is editing other diary entry, nothing happen.
		} else if (diary.setPendingEdit(this) == this) {
			MenuItem mu = menu.add(0, 0, 0, R.string.menu_move_up);
			if (index == 0) mu.setEnabled(false);
			menu.add(0, 2, 0, R.string.menu_edit);
			mu = menu.add(0, 1, 0, R.string.menu_move_down);
			if (index >= parentDiary.getChildNum() - 1) mu.setEnabled(false);
			savedBackgroundColor = getDrawingCacheBackgroundColor();
			setBackgroundColor(app.focusedBackgroundColor);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		System.out.format("[AnnualDiary] MyEditText[%d].onDetachedFromWindow\n", index);
		if (charCounter != null)
			saveEdit();
		super.onDetachedFromWindow();
		attached = false;
	}

	/*  Save any edited text
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		System.out.format("[AnnualDiary] MyEditText[%d] CHANGE FOCUS: %b\n", index, focused);
		if (!focused)
			saveEdit();
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	/* (non-Javadoc)
	 * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (charCounter != null) {
			charCounter.setText(String.valueOf(length()));
		}
	}
}
