/*
 * Holds the app-wide diary settings, the lock state and the data folder in one Application object,
 * reachable through the static instance. onCreate loads the look-back arrays and then calls
 * loadPreferences, which reads each setting from the default SharedPreferences and writes defaults
 * back where a string setting is missing. isAccessAllowed decides whether to lock from the
 * password, lockDelay and the time markActivity last recorded. The static helpers list storage
 * roots through reflection on StorageManager and /proc/mounts, and FolderSelectPreference browses
 * those roots. setDataFolder accepts a folder only once it holds a .nomedia file.
 */
package jp.brilador.annualdiary;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AnnualDiaryApplication extends Application {

	/**
	 * Set in onCreate before loadPreferences runs, because setDataFolder reads its preferences
	 * through this field.
	 */
	public static AnnualDiaryApplication instance;

	// 最終操作時刻
	public long lastActivityTime = 0;
	// ロック状態
	public boolean locked = false;
	// 表示設定
	public int lookBackIndex=0;
	/**
	 * Filled in onCreate. Every method that indexes lookBackTypeValues with lookBackIndex depends
	 * on that having happened first.
	 */
	public static String[] lookBackTypeLabels; // look_back_type_listの表示用文字列
	public static String[] lookBackTypeValues; // look_back_type_valuesの値
	public int imageSize; // 表示用サムネイルサイズの制限(pixels)
	public int fontSize; // ノートの文字サイズpt
	public int fontColor; // ノートの文字色
	public int dateFontSize; // 日付の文字サイズpt
	public int dateFontColor; // 日付の文字色
	public String dateFormat; // 日付表式フォーマット
	public int focusedBackgroundColor;
	public int backgroundColor;
	/**
	 * An empty string means no lock, and it also clears FLAG_SECURE in loadPreferences.
	 */
	public String password;
	/**
	 * Seconds, compared with whole elapsed seconds in isAccessAllowed. It is 0 when lock_time is
	 * unset.
	 */
	public int lockDelay;

	// 日記保存先
	protected File dataFolder;

	// MyImageView連携用
	public static MyImageView currentImageView;

	/**
	 * Keeps only the outermost of paths that share a string prefix, and changes and returns the
	 * same list. With [/storage/emulated/0], adding /storage/emulated/0/Android leaves the list as
	 * it is, while adding /storage replaces the entry. Only the first related entry is handled.
	 */
	public static List<String> addPathAvoidingNesting(List<String> pathList, String pathName) {
		for (String prevPath: pathList) {
			if (pathName.startsWith(prevPath)) {
				return pathList;
			} else if (prevPath.startsWith(pathName)) {
				// Removing during the for-each is survivable only because the method returns right
				// after.
				pathList.remove(prevPath);
				pathList.add(pathName);
				return pathList;
			}
		}
		pathList.add(pathName);
		return pathList;
	}

	/**
	 * Reads the volumes through hidden StorageManager methods found by reflection. A reflection
	 * failure is printed, and the paths gathered so far are still returned.
	 */
	public static List<String> getStoragePaths(Context context, boolean removableOnly) {
		List<String> pathList=new ArrayList<String>();

		// -- リフレクションを使う --
		StorageManager systemService = (StorageManager) context.getSystemService(STORAGE_SERVICE);
		try {

			Method getVolumeList = systemService.getClass().getDeclaredMethod("getVolumeList");
			Object[] volumes = (Object[]) getVolumeList.invoke(systemService);
			for (Object volume: volumes) {
				Method getPathFile = volume.getClass().getDeclaredMethod("getPathFile");
				File f = (File) getPathFile.invoke(volume);
				String path=f.getAbsolutePath();
				Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
				boolean removable = (Boolean) isRemovable.invoke(volume);
				// A removable volume counts only if it appears in /proc/mounts. It is then
				// narrowed to this package's Android/data folder.
				if (removable) {
					if (!isMounted(path)) {
						continue;
					}
					path+="/Android/data/"+context.getPackageName();
				} else if (removableOnly) {
					continue;
				}
				addPathAvoidingNesting(pathList, path);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			context.getExternalFilesDirs(null);
		}
		if (!removableOnly) {
			// アプリ格納フォルダ
			File appFolder = context.getFilesDir();
			// The parent of getFilesDir, which is the app's private data directory itself rather
			// than its files subfolder.
			String path = appFolder.getParent();
			addPathAvoidingNesting(pathList, path);

			// 内部ストレージ
			File sdcard = Environment.getExternalStorageDirectory();
			path=sdcard.getAbsoluteFile().getAbsolutePath();
			addPathAvoidingNesting(pathList, path);
		}
		return pathList;
	}
	/**
	 * A plain substring match against each /proc/mounts line. It returns false when the file is
	 * absent or cannot be read.
	 */
	private static boolean isMounted(final String mountPoint) {
		File file = new File("/proc/mounts");
		if (!file.exists()) {
			return false;
		}
		boolean result = false;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains(mountPoint)) {
					result = true;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Joins the lines with "\n" and drops the final line break. On an IOException it returns
	 * whatever text was read before the error.
	 */
	public static String readFile(File file) {
		String s="";
		String str;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			while ((str = reader.readLine()) != null) {
				if (s.length()!=0) s+="\n";
				s+=str;
			}
			reader.close();
		} catch (IOException e) {
			System.out.println(e);
		}
		return s;
	}

	/**
	 * Checks in a fixed order: an existing lock, then an empty password, then the idle time.
	 * Nothing here clears locked. With lockDelay 30, an idle time of 30.9 s truncates to 30 and
	 * passes, while 31.2 s gives 31 and locks.
	 */
	public boolean isAccessAllowed() {
		System.out.format("[AnnualDiary] confirmInTime::AnnualDiaryApplication\n");
		// ロック中
		if (locked)
			return false;
		// no password -> pass
		if (password.length()==0)
			return true;
		// 応答時間チェック
		long now=System.currentTimeMillis();
		long delay=(now-lastActivityTime)/1000;
		if (delay>lockDelay){
			locked=true;
			return false;
		}
		return true;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	/**
	 * Must run after onCreate has filled lookBackTypeValues. Each setting is committed on its own,
	 * right after its default is chosen.
	 */
	public void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		Resources res = getResources();

		// 表示設定(look_back_type)
		// preferenceから入力値を取得する
		String s = prefs.getString("look_back_type", "");
		// A stored value that matches no entry falls back to index 0, and the preference is left
		// unchanged.
		if (!s.equals("")) {
			lookBackIndex=0;
			for (int i=0; i<lookBackTypeValues.length; i++) {
				if (s.equals(lookBackTypeValues[i])) {
					lookBackIndex=i;
					break;
				}
			}
		} else {
			editor.putString("look_back_type", lookBackTypeValues[0]);
			editor.commit();
			lookBackIndex=0;
		}

		// 表示サムネイルサイズ(image_size)
		// preferenceから入力値を取得する
		s = prefs.getString("image_size", "");
		imageSize = res.getInteger(R.integer.diary_image_size);
		if (s.equals("")) {
			editor.putString("image_size", String.valueOf(imageSize));
			editor.commit();
		} else {
			try {
				imageSize = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
			}
		}

		// ノートの文字サイズpt(font_size)
		// preferenceから入力値を取得する
		s = prefs.getString("font_size", "");
		fontSize = res.getInteger(R.integer.diary_text_size);
		if (s.equals("")) {
			editor.putString("font_size", String.valueOf(fontSize));
			editor.commit();
		} else {
			try {
				fontSize = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
			}
		}
		// ノートの文字色(font_color)
		// preferenceから入力値を取得する
		fontColor = res.getColor(R.color.text_color);
		// A stored color equal to the resource default and an absent color look the same here.
		// Both cases write the default back, and any other stored value replaces it.
		int color = prefs.getInt("font_color", fontColor);
		if (color == fontColor) {
			editor.putInt("font_color",color);
			editor.commit();
		} else {
			fontColor = color;
		}

		// 日付の文字サイズpt(date_font_size)
		// preferenceから入力値を取得する
		s = prefs.getString("date_font_size", "");
		if (s.equals("")) {
			dateFontSize = res.getInteger(R.integer.date_text_size);
			editor.putString("date_font_size", String.valueOf(dateFontSize));
			editor.commit();
		} else {
			try {
				dateFontSize = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
			}
		}
		// 日付フォーマット
		s = prefs.getString("date_format", "");
		if (s.equals("")) {
			dateFormat = res.getString(R.string.date_format);
			editor.putString("date_format", dateFormat);
			editor.commit();
		} else {
			dateFormat = s;
		}
		// 日付の文字色(date_font_color)
		// preferenceから入力値を取得する
		dateFontColor = res.getColor(R.color.date_color);
		color = prefs.getInt("date_font_color", dateFontColor);
		if (color == dateFontColor) {
			editor.putInt("date_font_color",color);
			editor.commit();
		} else {
			dateFontColor = color;
		}

		// 背景色(background_color)
		// preferenceから入力値を取得する
		backgroundColor = res.getColor(R.color.bg_color);
		color = prefs.getInt("background_color", backgroundColor);
		if (color == backgroundColor) {
			editor.putInt("background_color",color);
			editor.commit();
		} else {
			backgroundColor = color;
		}
		// 注目日・背景色(focused_background_color)
		// preferenceから入力値を取得する
		focusedBackgroundColor = res.getColor(R.color.note_color);
		color = prefs.getInt("focused_background_color", focusedBackgroundColor);
		if (color == focusedBackgroundColor) {
			editor.putInt("focused_background_color",color);
			editor.commit();
		} else {
			focusedBackgroundColor = color;
		}

		// パスワード(password)
		// preferenceから入力値を取得する
		password = prefs.getString("password", "");
		// FLAG_SECURE keeps the diary window out of screenshots while a password is set. It is
		// applied only on Honeycomb and later, and only when an AnnualDiary instance exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (AnnualDiary.instance != null) {
				if (password.length()!=0) {
					AnnualDiary.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				} else {
					AnnualDiary.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
				}
			}
		}

		// ロック時間(lock_time)
		// preferenceから入力値を取得する
		s = prefs.getString("lock_time", "");
		if (s.length()==0) {
			lockDelay=0;
		} else {
			try {
				lockDelay = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
			}
		}

		// データ格納フォルダの設定
		String dataFolderpath = prefs.getString("data_folder", "");
		// A saved folder that no longer exists is ignored, so dataFolder keeps its current value.
		if (dataFolderpath.length()!=0) {
			File dataFolder = new File(dataFolderpath);
			if (dataFolder.exists()) {
				setDataFolder(dataFolder);
			}
		}

	}

	/**
	 * Cycles through the look-back types and saves the choice. With three values, index 2 becomes
	 * 3, which wraps to 0.
	 */
	public void nextLookBackType() {
		lookBackIndex++;
		if (lookBackIndex < 0 || lookBackIndex>=lookBackTypeValues.length)
			lookBackIndex = 0;

		// 選択したことをパラメータに記録保存
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("look_back_type", lookBackTypeValues[lookBackIndex]);
		editor.commit();
	}

	/**
	 * Creates a .nomedia file so media scanners skip the diary folder. On failure it returns null
	 * and leaves the stored data_folder preference untouched. On success it saves the absolute
	 * path.
	 */
	public File setDataFolder(File folder) {
		File noMedia=new File(folder, ".nomedia");
		try {
			if (!noMedia.exists()) {
				System.out.format("[AnnualDiary] createFile: %s\n",noMedia.getAbsolutePath());
				if (noMedia.createNewFile()) {
					System.out.format("[AnnualDiary] SUCCESS createFile: %s\n",noMedia.getAbsolutePath());
				} else {
					System.out.format("[AnnualDiary] FAIL createFile: %s\n",noMedia.getAbsolutePath());
					dataFolder = null;
					return null;
				}
			}
		} catch (IOException e) {
			System.out.println(e);
			dataFolder = null;
			return null;
		}
		dataFolder=folder;

		String path = folder.getAbsolutePath();
		System.out.format("[AnnualDiary] data_folder=%s\n",path);
		// preferenceに記録保存
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("data_folder", path);
		editor.commit();
		return dataFolder;
	}
	/**
	 * Restarts the idle timer that isAccessAllowed measures.
	 */
	public void markActivity() {
		lastActivityTime=System.currentTimeMillis();
	}

	@Override
	public void onCreate() {
		System.out.format("[AnnualDiary] onCreate::AnnualDiaryApplication\n");
		// Assigned before super.onCreate and loadPreferences, since setDataFolder can run during
		// loading and reads instance.
		instance = this;
		super.onCreate();

		// 表示設定
		Resources res = getResources();
		lookBackTypeLabels = res.getStringArray(R.array.look_back_type_list);
		lookBackTypeValues = res.getStringArray(R.array.look_back_type_values);

		loadPreferences();

	}

	@Override
	public void onTerminate() {
		System.out.format("[AnnualDiary] onTerminate::AnnualDiaryApplication\n");
		super.onTerminate();
	}

}
