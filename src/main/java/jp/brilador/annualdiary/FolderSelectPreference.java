/*
 * Lets the user pick the diary data folder by walking directories in a chain of AlertDialogs. A
 * click asks MyPreferenceActivity to check storage permission, then opens a dialog at the current
 * data folder. Each dialog lists the subdirectories of a path under a storage root, or lists the
 * roots themselves when the path lies outside them. The first two entries choose the folder or go
 * to its parent, and a chosen folder goes to AnnualDiaryApplication.setDataFolder.
 */
package jp.brilador.annualdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderSelectPreference extends Preference {

	private Activity activity;

	/**
	 * The context must be an Activity, because the dialogs and toasts are built from it and the
	 * cast fails otherwise.
	 */
	public FolderSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
	}

	public FolderSelectPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		activity = (Activity) context;
	}

	/**
	 * "/" is the root list, not a folder, so choosing it just reopens that list.
	 */
	protected void decideFolder(String folderpath) {
		System.out.format("[AnnualDiary] FolderSelectPreference::decide [%s]\u00a5n",folderpath);
		if (folderpath.equals("/")) {
			showFolderDialog("/");
			return;
		}

		File installFolder = new File(folderpath);
		AnnualDiaryApplication.instance.setDataFolder(installFolder);
	}

	protected void showFolderDialog(String currentPathName) {
		// Present dialog to allow user to navigate folder hierarchy
		System.out.format("[AnnualDiary] FolderSelectPreference::dialog\u00a5n");
		final Resources res = activity.getResources();
		// A plain string-prefix test against the roots from getStoragePaths.
		List<String> storageList=AnnualDiaryApplication.getStoragePaths(activity,false);

		boolean listStorage=false;
		for (String path: storageList) {
			if (currentPathName.startsWith(path)) {
				listStorage=true;
				break;
			}
		}
		File folder = new File(currentPathName);
		String currentName = folder.getName();
		List<String> items = new ArrayList<String>();
		if (listStorage) {
			// A missing folder under a root is created. If that fails, a toast is shown and no
			// dialog opens.
			if (!(folder.exists() || folder.mkdirs())) {
				String str=String.format("can not make dir '%s'", folder.getAbsolutePath());
				Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
				return;
			}
			File[] files=folder.listFiles();
			if (files == null) files = new File[0];
			for(File f: files) {
				if (!f.isDirectory()) continue;
				items.add(f.getName());
			}
		} else {
			// Outside every root, the roots themselves are shown under the title "/".
			folder = new File("/");
			for (String path: storageList) {
				items.add(path);
			}
			currentName="/";
		}

		// Sorting comes before inserting the two fixed entries. That keeps choose at index 0 and
		// parent at index 1, and the default branch maps any index from 2 up to a listed name.
		Collections.sort(items);
		items.add(0, res.getString(currentName.equals("/")?R.string.folder_select_none:R.string.folder_select_select));
		items.add(1, res.getString(R.string.folder_select_parent));
		final String[] options=items.toArray(new String[0]);
		final String finalCurrentPathName = folder.getAbsolutePath();

		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(finalCurrentPathName);
		try {
			alert.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						decideFolder(finalCurrentPathName);
						break;
					// Going up from a root leaves every root, so the next dialog shows the root
					// list. From /storage/emulated/0, the parent /storage/emulated does not start
					// with that root.
					case 1:
						if (finalCurrentPathName.equals("/")) {
							showFolderDialog("/");
						} else {
							File f = new File(finalCurrentPathName);
							File dir = f.getParentFile();
							showFolderDialog(dir.getAbsolutePath());
						}
						break;
					default:
						// At "/" the entries are already absolute root paths, so they are used as
						// they are.
						if (finalCurrentPathName.equals("/")) {
							showFolderDialog(options[which]);
						} else {
							showFolderDialog(finalCurrentPathName+"/"+options[which]);
						}
						break;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		AlertDialog dialog=alert.create();
		dialog.show();
		// path name scroll
		int id = activity.getResources().getIdentifier("alertTitle", "id", "android");
		if (id > 0) {
			TextView title = (TextView) dialog.findViewById(id);
			if (title != null) {
				title.setMaxLines(1);
				title.setSingleLine(true);
				title.setFocusableInTouchMode(true);
				title.setFocusable(true);
				title.setMarqueeRepeatLimit(-1);
				title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			}
		}
	}

	@Override
	protected void onClick() {
		System.out.format("[AnnualDiary] FolderSelectPreference::onClick\u00a5n");
		MyPreferenceActivity.instance.checkStoragePermission();
		showFolderDialog(AnnualDiaryApplication.instance.getDataFolder().getAbsolutePath());
		super.onClick();
	}
}
