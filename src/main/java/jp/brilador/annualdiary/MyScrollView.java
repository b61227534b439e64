/*
 * Scrolling list of diary entries, one view per date, which onDraw extends lazily as the user
 * nears the bottom. setup must run first: it fixes the start date and scans that date's folder for
 * the earliest year with files. In normal mode each next date comes from lookBackIndex (a year, a
 * month or seven days earlier). In a search the view walks day by day through the MMDD folders,
 * and after a full year it switches to the file names collected on the way. currentDate,
 * foundFiles and positionByYear are shared between these steps, and cancelSearch or either
 * start…Search call resets them and empties the list.
 */
package jp.brilador.annualdiary;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyScrollView extends ScrollView {

	private AnnualDiaryApplication app = null;
	private LayoutInflater inflater = null;
	private LinearLayout diaryContainer;
	private File[] diaryFiles;
	/**
	 * Maps a year to the index of the child view added for it, so updateOldest and clearOldest can
	 * find that view's borderline.
	 */
	private TreeMap<Integer, Integer> positionByYear = null;
	/**
	 * Earliest year that has a file for the start day; startYear + 1 means none was found. Entries
	 * newer than this year get a grey borderline.
	 */
	private int oldestYear;
	private int startYear;
	private int startMonth;
	private int startDay;

	private Calendar startDate;
	private Calendar currentDate;

	/**
	 * None lists past dates by lookBackIndex; Backward and Forward step one day at a time looking
	 * for the search words.
	 */
	enum Direction {
		None,
		Backward,
		Forward
	};
	private Direction direction = Direction.None;
	private String searchWords = null;
	/**
	 * Set once the day-by-day walk has come back round to the start day; after that, results come
	 * only from foundFiles.
	 */
	private boolean searchFinished = false;
	/**
	 * Names of files from other years on the day being scanned, kept for the pass that runs after
	 * a full year.
	 */
	private ArrayList<String> foundFiles;
	/**
	 * Groups are year, month, day and the text after the last dot, because the greedy .* before
	 * the dot takes any earlier dots.
	 */
	private Pattern filenamePattern = Pattern.compile("^([0-9]+)-([0-9]+)-([0-9]+)_.*\\.(.*)");
	/**
	 * Set by removeLastDiary; once true, addDiary shows a toast instead of adding an entry.
	 */
	private boolean outOfMemory = false;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context,attrs);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Steps back from the given date by the period chosen in lookBackIndex: 0 a year, 1 a month, 2
	 * seven days; any other value returns null, which ends the list. The loops rely on the lenient
	 * Calendar: a date that doesn't exist rolls over, its day no longer matches, and the loop
	 * steps back again. Example: from 2020-02-29, 2019-02-29 becomes March 1, so the loop goes on
	 * to 2016-02-29.
	 */
	private Calendar nextAddDateNone(Calendar currentDate) {
		int year = currentDate.get(Calendar.YEAR);
		int month = currentDate.get(Calendar.MONTH)+1;
		int day = currentDate.get(Calendar.DAY_OF_MONTH);
		System.out.format("[AnnualDiary] nextAddDateNone(%d-%d-%d)\n", year, month, day);
		Calendar next = Calendar.getInstance();
		switch(app.lookBackIndex) {
		case 0:
			do {
				year--;
				next.set(year, month - 1, day);
			} while (next.get(Calendar.DAY_OF_MONTH) != day);
			break;
		case 1:
			do {
				month--;
				next.set(year, month - 1, day);
			} while (next.get(Calendar.DAY_OF_MONTH) != day);
			break;
		case 2:
			// A day of zero or below is rolled into the previous month by Calendar, e.g. March 3
			// minus 7 gives February 24, or 25 in a leap year.
			day -= 7;
			next.set(year, month -1, day);
			break;
		default:
			return null;
		}
		return next;
	}

	/**
	 * Takes the files collected during the yearly walk from the head of foundFiles, which is
	 * already sorted nearest first. Files with the same date form a group, and a date is a hit
	 * once every search word has appeared, case-insensitively, in its .txt files. The first file
	 * of the next date stops the loop and stays queued for the next call. The hit's date is
	 * returned, or null when the list runs out without one.
	 */
	private Calendar searchNextOverAYear(int diff) {
		System.out.format(
			"[AnnualDiary] nextAddDateSearchOverAYear: fileStore=%d\n",
			foundFiles.size()
		);
		ArrayList<String> strList = new ArrayList<String>();
		boolean isFound = false;
		int day = 0;
		int month = 0;
		int year = 0;
		while(!foundFiles.isEmpty()) {
			String fileName = foundFiles.get(0);
			Matcher m = filenamePattern.matcher(fileName);
			if(!m.find()) {
				foundFiles.remove(0);
				continue;	// No match
			}
			System.out.format(
				"[AnnualDiary] nextAddDateSearchOverAYear: file=%s\n",
				fileName
			);
			int y = Integer.parseInt(m.group(1));
			int n = Integer.parseInt(m.group(2));
			int d = Integer.parseInt(m.group(3));
			boolean isTxt = m.group(4).equals("txt");
			// A changed date starts a new group; if the previous group already matched, it is
			// returned before this file is consumed.
			if (d!=day || n!=month || y!=year) {
				// New one comes
				if (isFound) {
					break;
				}
				StringBuilder keys = new StringBuilder();
				for (String key : searchWords.split(" ")) {
					if(key.length() == 0) {
						continue;
					}
					strList.add(key);
					keys.append(String.format(" [%s]", key));
				}
				System.out.format(
					"[AnnualDiary] nextAddDateSearchOverAYear: search(%d-%d-%d,%s)\n",
					y, n, d, keys.toString()
				);
				year = y;
				month = n;
				day = d;
				isFound = false;
			}
			// Once a group has matched, its remaining files are only dropped.
			if(!isFound) {
				do{
					// Diary files live in a folder named by month and day, e.g. 0305 for March 5,
					// which all years share.
					File directory = new File(
						AnnualDiaryApplication.instance.getDataFolder(),
						String.format("%02d%02d", month, day)
					);

					File file = new File(directory, fileName);
					if (isTxt) {
						String strText = AnnualDiaryApplication.readFile(file);
						// search search words
						ArrayList<String> delList = new ArrayList<String>();
						for(String key : strList) {
							Pattern p = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE);
							Matcher ms = p.matcher(strText);
							if (ms.find()) {
								delList.add(key);
							}
						}
						for(String del : delList) {
							strList.remove(del);
						}
					}
					if (strList.isEmpty()) {
						isFound = true;
					}
				} while(false);
			}
			foundFiles.remove(0);
		}
		Calendar next = null;
		if(isFound) {
			System.out.format("[AnnualDiary] nextAddDateSearchOverAYear: SEND BINGO!(%d-%d-%d)\n", year, month, day);
			next = Calendar.getInstance();
			next.set(year, month - 1, day);
		}
		return next;
	}

	/**
	 * Walks one day at a time in the direction of diff, opening each MMDD folder and testing the
	 * files of exactly that year, month and day against the search words. Files from other years
	 * that lie ahead in the walk's direction are queued in foundFiles instead. Returns the first
	 * matching date. When the walk comes round to the start day again, it sorts the queue and
	 * hands over to searchNextOverAYear.
	 */
	private Calendar searchNextDate(Calendar currentDate, int diff) {
		int year = currentDate.get(Calendar.YEAR);
		int month = currentDate.get(Calendar.MONTH)+1;
		int day = currentDate.get(Calendar.DAY_OF_MONTH);
		System.out.format("[AnnualDiary] nextAddDateSearch(%d-%d-%d, %d)\n", year, month, day, diff);
		if(searchFinished) {
			return searchNextOverAYear(diff);
		}
		while(true) {
			// Days are stepped as if every month had 31; folders for dates like 0231 don't exist
			// and yield no files. Example going back from January 1: day 0 becomes December 31 of
			// the year before.
			day += diff;
			if(day < 1) {
				month--;
				day = 31;
			}
			if(day > 31) {
				month++;
				day = 1;
			}
			if(month < 1) {
				year--;
				month = 12;
			}
			if(month > 12) {
				year++;
				month = 1;
			}
			File dir = new File(
				AnnualDiaryApplication.instance.getDataFolder(),
				String.format("%02d%02d", month, day)
			);
			File[] files = dir.listFiles();
			// listFiles returns null for a missing folder, so that case is treated as an empty
			// folder.
			if(files == null) files = new File[0];
			// Rebuilt for each day because matched words are removed from it. With no non-empty
			// words, any file of the exact date is a hit.
			ArrayList<String> strList = new ArrayList<String>();
			StringBuilder keys = new StringBuilder();
			for (String key : searchWords.split(" ")) {
				if(key.length() == 0) continue;
				strList.add(key);
				keys.append(String.format(" [%s]", key));
			}
			System.out.format(
				"[AnnualDiary] nextAddDateSearch: search(%d-%d-%d,%s)\n",
				year, month, day, keys.toString()
			);
			Calendar next = null;
			ArrayList<Integer> fileStore = new ArrayList<Integer>();
			boolean isFound = false;
			for(int i = 0; i < files.length; i++) {
				File file = files[i];
				String fileName = file.getName();
				Matcher m = filenamePattern.matcher(fileName);
				if(!m.find()) continue;
				System.out.format(
					"[AnnualDiary] nextAddDateSearch: file=%s\n",
					fileName
				);
				int y = Integer.parseInt(m.group(1));
				int n = Integer.parseInt(m.group(2));
				int d = Integer.parseInt(m.group(3));
				boolean isTxt = m.group(4).equals("txt");
				// Keeps files on or after the scanned date when going forward and on or before it
				// when going back, comparing year, then month, then day. Example going back from
				// 2023-03-05: 2021-03-05 is kept and 2024-03-05 is skipped.
				if (diff > 0) {
					if (!(y >= year && (y != year || (n >= month && (n != month || d >= day))))) {
						continue;
					}
				} else {
					if (!(y <= year && (y != year || (n <= month && (n != month || d <= day))))) {
						continue;
					}
				}
				// Only files of the scanned day itself are searched now, and a day is a hit once
				// all words have been found across its .txt files.
				if ((y == year && n == month && d == day)) {
					if (!isFound) {
						do{
							if (isTxt) {
								String strText = AnnualDiaryApplication.readFile(file);
								// search search words
								ArrayList<String> delList = new ArrayList<String>();
								for(String key : strList) {
									Pattern p = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE);
									Matcher ms = p.matcher(strText);
									if (ms.find()) {
										delList.add(key);
									}
								}
								for(String del : delList) {
									strList.remove(del);
								}
							}
							if (strList.isEmpty()) {
								isFound = true;
							}
						} while(false);
					}
					continue;	// next file
				}
				System.out.format(
					"[AnnualDiary] nextAddDateSearch: -> StoreFileName: %s\n",
					fileName
				);
				// Files from other years on the same day are saved for the pass after a full year.
				foundFiles.add(fileName);
			}
			// Back at the start day: sort by name, which begins with the date, and reverse for a
			// backward search so the nearest date comes first.
			if(day == startDay && month == startMonth) {
				// A whole year was scanned. Sort file names
				searchFinished = true;
				Collections.sort(foundFiles);
				if(diff < 0) {
					Collections.reverse(foundFiles);
				}
			}
			// Checked after the sort, so a hit on the final day of the year still leaves
			// searchFinished set and the queue ordered.
			if(isFound) {
				System.out.format("[AnnualDiary] nextAddDateSearch: BINGO!(%d-%d-%d)\n", year, month, day);
				next = Calendar.getInstance();
				next.set(year, month - 1, day);
				return next;
			}
			// A full year has been walked without a hit on this day, so the search continues with
			// the queued files.
			if(day == startDay && month == startMonth) {
				return searchNextOverAYear(diff);
			}
		}
	}

	/**
	 * Picks the next date to show: a search step for Backward or Forward, otherwise the
	 * lookBackIndex step. A null result makes later addDiary calls stop.
	 */
	private Calendar nextAddDate(Calendar currentDate) {
		Calendar next;
		switch (direction) {
		case Backward:
			next = searchNextDate(currentDate, -1);
			break;
		case Forward:
			next = searchNextDate(currentDate, 1);
			break;
		default:
			next = nextAddDateNone(currentDate);
			break;
		}
		if (next == null) {
			System.out.format(
				"[AnnualDiary] nextAddDate DONE next=null\n"
			);
		} else {
			int year = next.get(Calendar.YEAR);
			int month = next.get(Calendar.MONTH)+1;
			int day = next.get(Calendar.DAY_OF_MONTH);
			System.out.format(
				"[AnnualDiary] nextAddDate DONE next=%d-%d-%d\n",
				year, month, day
			);
		}
		return next;
	}

	/**
	 * Appends the view for currentDate and then advances currentDate; does nothing once
	 * currentDate is null or after removeLastDiary.
	 */
	protected void	addDiary() {
		if (currentDate == null) {
			System.out.format("[AnnualDiary] addDiary null\n");
			return;
		}
		int currentYear = currentDate.get(Calendar.YEAR);
		System.out.format("[AnnualDiary] addDiary %04d-%02d-%02d\n", currentYear, currentDate.get(Calendar.MONTH) + 1, currentDate.get(Calendar.DAY_OF_MONTH));
		if (outOfMemory) {
			if (AnnualDiary.instance.toast != null) {
				AnnualDiary.instance.toast.cancel();
			}
			AnnualDiary.instance.toast = Toast.makeText(
				AnnualDiary.instance, "Out Of Memory", Toast.LENGTH_LONG
			);
			AnnualDiary.instance.toast.show();
			return;
		}
		int diaryCount = diaryContainer.getChildCount();
		// Recorded before inflating, so the value is the index the new child will take.
		positionByYear.put(currentYear, diaryCount);
		// With a root given, inflate attaches the view to diaryContainer, so the new child sits at
		// index diaryCount.
		inflater.inflate(R.layout.a_diary, diaryContainer);
		ADiary childDiary = (ADiary) diaryContainer.getChildAt(diaryCount);
		childDiary.setMinimumHeight(5*app.fontSize);
		childDiary.setDay(currentDate, this, searchWords);
		// Above 100 children the first one is dropped, and the scroll moves up by its height so
		// the visible content stays in place.
		if (diaryCount > 100) {
			View view = diaryContainer.getChildAt(0);
			scrollBy(0, -view.getHeight());
			diaryContainer.removeViewAt(0);
		}
		if (direction == Direction.None) {
			if (app.lookBackIndex == 0) {
				// Years newer than oldestYear get a grey borderline; the oldest year and earlier
				// ones get the background colour.
				childDiary.findViewById(R.id.borderline).setBackgroundColor((currentDate.get(Calendar.YEAR) > oldestYear) ? 0xff808080 : app.backgroundColor);
			}
		}
		currentDate = nextAddDate(currentDate);
	}

	/**
	 * Hands the uri to the first diary view and returns the result of its saveBitmapFromUri; false
	 * when the list is empty.
	 */
	public boolean	attachUri(Uri uri) {
		ADiary d = (ADiary) diaryContainer.getChildAt(0);
		if (d == null) {
			return false;
		}
		return d.saveBitmapFromUri(uri, -1);
	}

	/**
	 * Runs on every draw. First each diary is asked to draw its next block, and a non-zero return
	 * stops here until a later draw. Then one more diary is added when less than one screen of
	 * content remains below the visible area: with height 800, scrollY 1000 and content 2500,
	 * 800*2+1000 = 2600 ≥ 2500, so an entry is added.
	 */
	public void	loadMoreIfNeeded() {
		if(diaryContainer == null) return;
		int n = diaryContainer.getChildCount();
		int i;
		for(i = 0; i < n; i++) {
			if(((ADiary) diaryContainer.getChildAt(i)).drawNextBlock() != 0) return;
		}
		View childV = getChildAt(0);
		if(childV == null) return;
		int height = getHeight();
		int cHeight = childV.getHeight();
		if(height * 2 + getScrollY() >= cHeight) {
			if(n > 0) {
				if(((ADiary) diaryContainer.getChildAt(n - 1)).drawNextBlock() != 0) return;
			}
			addDiary();
		}
		return;
	}

	/**
	 * Acts only in normal yearly mode and only for a year not newer than oldestYear. Walks from
	 * that year's view toward index 0, resetting each borderline to the background colour, and
	 * stops after the first view whose contents layout has children; each empty view moves
	 * oldestYear to its year + 1.
	 */
	public void	clearOldest(int oldest) {
		System.out.format("[AnnualDiary] MyScrollView.clearOldest(%d->%d)\n", oldestYear, oldest);
		if (direction != Direction.None) {
			return;
		}
		if(app.lookBackIndex != 0) {
			return;
		}
		if(oldest > oldestYear) {
			return;
		}
		int pos = positionByYear.get(oldest);
		for(int i = pos; i >= 0; --i) {
			ADiary ad = (ADiary) diaryContainer.getChildAt(i);
			ad.findViewById(R.id.borderline).setBackgroundColor(app.backgroundColor);
			if(((LinearLayout)ad.findViewById(R.id.contentsLayout)).getChildCount() != 0) {
				return;
			}
			oldestYear = ad.getYear() + 1;
		}
	}

	/**
	 * Asks the top diary to add an empty text; does nothing when the list is empty.
	 */
	public void	refreshTopDiary() {
		ADiary ad = (ADiary) diaryContainer.getChildAt(0);
		if(ad == null) {
			return;
		}
		ad.addEmptyText();
	}

	public void	removeLastDiary() {
		outOfMemory = true;
		// Drop the newest diary; further additions are refused from now on
		diaryContainer.removeViewAt(diaryContainer.getChildCount() - 1);
	}

	/**
	 * Returns false when no search is running. Otherwise it drops the search state, goes back to
	 * the start date and empties the list, which later draws refill through loadMoreIfNeeded.
	 */
	public boolean	cancelSearch() {
		if (direction == Direction.None) {
			return false;
		}
		direction = Direction.None;
		searchWords = "";
		searchFinished = false;
		foundFiles = new ArrayList<String>();
		currentDate = startDate;
		diaryContainer.removeAllViews();
		return true;
	}

	/**
	 * Restarts from the start date and clears the list; entries are then added on later draws
	 * through loadMoreIfNeeded.
	 */
	public void	startBackwardSearch(String words) {
		direction = Direction.Backward;
		searchWords = words;
		searchFinished = false;
		foundFiles = new ArrayList<String>();
		currentDate = startDate;
		diaryContainer.removeAllViews();
	}

	/**
	 * Same reset as startBackwardSearch, but the walk steps forward in time.
	 */
	public void	startForwardSearch(String words) {
		direction = Direction.Forward;
		searchWords = words;
		searchFinished = false;
		foundFiles = new ArrayList<String>();
		currentDate = startDate;
		diaryContainer.removeAllViews();
	}

	/**
	 * In normal yearly mode, moves oldestYear back to an older year and paints grey the
	 * borderlines from the old oldest year's view up to, but not including, the new one's. When
	 * the old oldest year has no view, e.g. the initial startYear + 1, painting starts at index 0.
	 */
	public void updateOldest(int oldest) {
		System.out.format("[AnnualDiary] MyScrollView.updateOldest(%d->%d)\n", oldestYear, oldest);
		if (direction != Direction.None) {
			return;
		}
		if (app.lookBackIndex != 0) {
			return;
		}
		if (oldest >= oldestYear) {
			return;
		}
		int posRemove = 0;
		if (positionByYear.containsKey(oldestYear)) {
			posRemove = positionByYear.get(oldestYear);
		}
		int posNew = positionByYear.get(oldest);
		for (int i = posRemove; i < posNew; i++) {
			ADiary ad = (ADiary) diaryContainer.getChildAt(i);
			ad.findViewById(R.id.borderline).setBackgroundColor(0xff808080);
		}
		oldestYear = oldest;
	}

	@Override
	protected void  onDraw(Canvas canvas) {
		super.onDraw(canvas);
		loadMoreIfNeeded();
	}

	/**
	 * Returning false for the back and forward keys leaves them unconsumed, so they pass on to
	 * other handlers.
	 */
	@Override
	public boolean	onKeyDown(int keyCode, KeyEvent event) {
		System.out.format("[AnnualDiary] SCROLL VIEW GET KEY: %d\n", keyCode);
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false;
		case KeyEvent.KEYCODE_FORWARD:
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void	onLayout(boolean isChanged, int left, int top, int right, int bottom) {
		super.onLayout(isChanged, left, top, right, bottom);
	}

	@Override
	protected void	onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * Must run before any entry is added: it sets app, positionByYear and diaryContainer, which
	 * other methods use without null checks, and it resets both dates to the given start.
	 */
	public void	setup(Calendar date) {
		System.out.format("[AnnualDiary] Scroll SetUp\n");
		app = AnnualDiaryApplication.instance;
		startYear = date.get(Calendar.YEAR);
		startMonth = date.get(Calendar.MONTH)+1;
		startDay = date.get(Calendar.DAY_OF_MONTH);
		startDate = date;
		currentDate = date;
		// startYear + 1 is above any year the scan can find, so it stands for "no file yet".
		oldestYear = startYear + 1;
		positionByYear = new TreeMap<Integer, Integer>();
		diaryContainer = (LinearLayout) findViewById(R.id.diariesLinearLayout);

		if (direction == Direction.None) {
			if (app.lookBackIndex == 0 ) {
				File directory = new File(
					AnnualDiaryApplication.instance.getDataFolder(),
					String.format("%02d%02d", startMonth, startDay)
				);
				diaryFiles = directory.listFiles();
				if(diaryFiles != null) {
					// Matches names of the form YYYY-MM-DD_digits for this folder's month and day
					// and captures the year.
					Pattern p = Pattern.compile(
						"^(\\d\\d\\d\\d)-"+
						String.format("%02d-%02d", startMonth, startDay)+
						"_(\\d+)(.*)$"
					);
					for(int i = 0; i < diaryFiles.length; i++) {
						File file = diaryFiles[i];
						String fileName = file.getName();

						System.out.format("[AnnualDiary] FIND FILE: %s\n", fileName);
						Matcher m = p.matcher(fileName);
						if(m.find()) {
							Integer year = Integer.parseInt(m.group(1));
							if(year < oldestYear) {
								oldestYear = year;
							}
						}
						else {
							System.out.format("[AnnualDiary] ERROR: Illegal file <%s>\n", file.getPath());
						}
					}
				} else {
					System.out.format("[AnnualDiary] FIND FILE NULL: %s\n", directory.getPath());
					// A folder that is missing or can't be listed gets created.
					directory.mkdirs();
				}
			}
		}
	}
}
