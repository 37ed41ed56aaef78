/*
 * A dialog activity opened from the crash notification. It takes a report path from the intent and
 * accepts it only if the file sits directly inside crash_logs. It reads that file, cancels the
 * notification, and deletes the folder's files, so afterwards the text lives only in memory and in
 * saved state. Its buttons close the dialog, show the report inline, or send it through an email
 * chooser.
 */
package fennevio.lib.log;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.beta.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CrashReportActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Kept across recreation under the "log" key. crashFile is not saved.
	 */
	private String crashLog;
	private String crashFile;

	/**
	 * Canonical paths resolve ".." and symbolic links. A path like crash_logs/../x therefore fails
	 * the parent check, and files in subfolders are rejected too.
	 */
	private String resolveCrashFile(String path) {
		File dataDir = AppUtils.getDataDir(this);
		if (path == null || dataDir == null) {
			return null;
		}
		try {
			File dir = new File(dataDir, "crash_logs").getCanonicalFile();
			File file = new File(path).getCanonicalFile();
			return dir.equals(file.getParentFile()) ? file.getPath() : null;
		} catch (IOException e) {
			return null;
		}
	}

	private String readCrashFile() {
		if (crashFile == null) {
			return null;
		}
		String res = null;
		FileInputStream fis = null;
		InputStreamReader reader = null;
		BufferedReader bufReader = null;
		try {
			fis = new FileInputStream(crashFile);
			reader = new InputStreamReader(fis);
			bufReader = new BufferedReader(reader);
			StringBuilder buf = new StringBuilder();
			String line;
			while ((line = bufReader.readLine()) != null) {
				// Lines are joined with "\n", so the text always ends with a newline whatever the
				// file used.
				buf.append(line).append("\n");
			}
			res = buf.toString();
		} catch (Exception e) {
			res = null;
		} finally {
			try {
				if (bufReader != null) {
					bufReader.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	private void setupViews() {
		String appName = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();
		this.setContentView(R.layout.lib_log_crash_report_dialog);
		((TextView) findViewById(R.id.lib_log_crashdialog_title))
				.setText(getString(R.string.lib_log_crashdialog_title_appcrash, appName));
		((TextView) findViewById(R.id.lib_log_crashdialog_message))
				.setText(getString(R.string.lib_log_crashdialog_message_appcrash, appName));
		((Button) findViewById(R.id.lib_log_crashdialog_negative_button))
				.setText(R.string.lib_log_crashdialog_button_close);
		((Button) findViewById(R.id.lib_log_crashdialog_neutral_button))
				.setText(R.string.lib_log_crashdialog_button_view_report);
		((Button) findViewById(R.id.lib_log_crashdialog_positive_button))
				.setText(R.string.lib_log_crashdialog_button_send_report);
		findViewById(R.id.lib_log_crashdialog_negative_button)
				.setOnClickListener(this);
		findViewById(R.id.lib_log_crashdialog_neutral_button)
				.setOnClickListener(this);
		findViewById(R.id.lib_log_crashdialog_positive_button)
				.setOnClickListener(this);
	}

	/**
	 * Back does nothing, so the dialog can only be left with its buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lib_log_crashdialog_positive_button:
			// When there is no log, sending just closes the dialog.
			if (crashLog != null) {
				String appName = this.getApplicationInfo()
						.loadLabel(this.getPackageManager()).toString();
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_TEXT, crashLog);
				// The recipient comes from the optional string log_appcrash_report_email, else
				// from the built-in default.
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { AppUtils.getResourceString(this,
								"log_appcrash_report_email",
								getString(R.string.lib_log_appcrash_default_email)) });
				String subject = getString(
						R.string.lib_log_appcrash_mail_subj_text, appName);
				// An optional subject resource, formatted with the app name, takes the place of
				// the default subject.
				int resId = AppUtils.getResourceId(this, "string",
						"log_appcrash_report_email_subject");
				intent.putExtra(
						Intent.EXTRA_SUBJECT,
						(resId == 0) ? subject : getString(resId, appName));
				intent = Intent.createChooser(intent,
						getString(R.string.lib_log_appcrash_email_chooser_title));
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
			finish();
			break;
		// Shows the log in small, horizontally scrolling text and hides the view button, so this
		// runs at most once per layout.
		case R.id.lib_log_crashdialog_neutral_button:
			TextView tv = (TextView) this
					.findViewById(R.id.lib_log_crashdialog_message);
			if (tv != null) {
				findViewById(R.id.lib_log_crashdialog_neutral_button)
						.setVisibility(View.GONE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				tv.setHorizontallyScrolling(true);
				tv.setText((crashLog != null) ? crashLog
						: getString(R.string.lib_log_appcrash_text_wtf));
			}
			break;
		case R.id.lib_log_crashdialog_negative_button:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the report file is already deleted, so only the saved text is used and
		// nothing is read or deleted again.
		if (savedInstanceState != null) {
			crashLog = savedInstanceState.getString("log");
			setupViews();
			return;
		}
		Intent intent = this.getIntent();
		crashFile = intent.getStringExtra("crash_file");
		Logger.logError("crash file=%s", crashFile);
		crashFile = resolveCrashFile(crashFile);
		int crashNotifyId = intent.getIntExtra("crash_notify_id", -1);
		// Extra missing means -1, so cancel runs only for a real id.
		if (crashNotifyId >= 0) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(crashNotifyId);
		}
		if (crashFile != null) {
			crashLog = readCrashFile();
			setupViews();
			// Deletes every file in crash_logs, including older reports, after this one has been
			// read into memory.
			String dirStr = new File(crashFile).getParent();
			if (dirStr != null) {
				File dir = new File(dirStr);
				if (dir.isDirectory()) {
					File[] flist = dir.listFiles();
					for (File f : flist) {
						f.delete();
					}
				}
			}
			return;
		}
		// A missing or rejected path closes the activity with nothing shown.
		finish();
		return;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("log", crashLog);
		super.onSaveInstanceState(outState);
	}
}
