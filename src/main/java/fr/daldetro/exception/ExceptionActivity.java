package fr.daldetro.exception;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crash screen: shows getViewResourceId() with Exit, Preview and Send buttons. The report holds the
 * ExceptionConstants keys; Send posts them as form fields to getUrl().
 * 
 * install() makes every uncaught exception start the given activity (in a new task, with the stack
 * trace in the APPLICATION_STACKTRACE extra) and end the process.
 * 
 * When getMessage() is not null, it replaces the text of the layout's TextView with id
 * android.R.id.message, if there is one.
 */
public abstract class ExceptionActivity extends Activity {

	private static final Logger LOG = LoggerFactory.getLogger("ExceptionActivity");

	private Map<String, String> mReport;

	/**
	 * To be called from Application.onCreate.
	 */
	public static void install(final Context context, final Class<? extends ExceptionActivity> activity) {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				LOG.error("Uncaught exception in " + thread.getName(), ex);
				StringWriter stackTrace = new StringWriter();
				ex.printStackTrace(new PrintWriter(stackTrace));

				Intent intent = new Intent(context, activity);
				intent.putExtra(ExceptionConstants.APPLICATION_STACKTRACE, stackTrace.toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);

				Process.killProcess(Process.myPid());
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getViewResourceId());

		mReport = buildReport();

		String message = getMessage();
		View messageView = findViewById(android.R.id.message);
		if (message != null && messageView instanceof TextView) {
			((TextView) messageView).setText(message);
		}

		findViewById(getButtonExitId()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Process.killProcess(Process.myPid());
			}
		});

		findViewById(getButtonPreviewId()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ExceptionActivity.this)
					.setMessage(getReportText())
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		});

		View sendButton = findViewById(getButtonSendId());
		if (isSend()) {
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					sendReport();
				}
			});
		} else {
			sendButton.setVisibility(View.GONE);
		}
	}

	private Map<String, String> buildReport() {
		Map<String, String> report = new LinkedHashMap<String, String>();
		report.put(ExceptionConstants.ANDROID_VERSION, Build.VERSION.RELEASE);
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.warn(e.toString());
		}
		report.put(ExceptionConstants.APPLICATION_VERSION, version);
		report.put(ExceptionConstants.PHONE_MODEL, Build.MODEL);
		report.put(ExceptionConstants.APPLICATION_PACKAGE, getPackageName());
		report.put(ExceptionConstants.APPLICATION_STACKTRACE,
				getIntent().getStringExtra(ExceptionConstants.APPLICATION_STACKTRACE));
		report.put(ExceptionConstants.SECURITY_TOKEN, getSecurityToken());
		report.put(ExceptionConstants.ADDITIONAL_DATA, getMoreDetails());
		return report;
	}

	/**
	 * The report as "KEY: value" lines, as shown by Preview.
	 */
	protected String getReportText() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : mReport.entrySet()) {
			String value = entry.getValue();
			text.append(entry.getKey()).append(": ").append(value == null ? "" : value).append('\n');
		}
		return text.toString();
	}

	private void sendReport() {
		Toast.makeText(this, "Envoi du rapport…", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> entry : mReport.entrySet()) {
						String value = entry.getValue();
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
					try {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = connection.getOutputStream();
						out.write(body.toString().getBytes("UTF-8"));
						out.close();
						int code = connection.getResponseCode();
						sent = code >= 200 && code < 300;
						LOG.debug("Report sent to " + getUrl() + " : " + code);
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					LOG.error(e.toString(), e);
				}

				final boolean success = sent;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (success) {
							Toast.makeText(ExceptionActivity.this, "Rapport envoyé, merci.", Toast.LENGTH_LONG).show();
							finish();
						} else {
							Toast.makeText(ExceptionActivity.this, "Échec de l'envoi du rapport.", Toast.LENGTH_LONG).show();
							findViewById(getButtonSendId()).setEnabled(true);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Additional data of the report (ADDITIONAL_DATA), or null.
	 */
	public abstract String getMoreDetails();

	/**
	 * Message shown instead of the layout's default text, or null.
	 */
	public abstract String getMessage();

	/**
	 * Whether the report may be sent (the Send button is hidden otherwise).
	 */
	public abstract boolean isSend();

	public abstract String getSecurityToken();

	public abstract String getUrl();

	protected abstract int getViewResourceId();

	protected abstract int getButtonExitId();

	protected abstract int getButtonPreviewId();

	protected abstract int getButtonSendId();
}
