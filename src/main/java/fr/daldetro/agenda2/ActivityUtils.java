/*
 * Static helpers that activities call to open screens, share or search events, quit, and run the
 * two-step data refresh. The refresh chains two background tasks. checkForUpdate asks the server
 * whether data changed since the last stored update. It then runs executeUpdate directly or asks
 * the user first, depending on the auto-update preference. Each step shows a dialog that its
 * callbacks close before reporting to the caller's UpdateCallback through updated, failed or
 * canceled. The "last_updated" preference links the steps: the updater task writes it after a
 * download, and it is read here to build the check URL.
 */
package fr.daldetro.agenda2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import fr.daldetro.agenda.model.AgendaEvenement;
import fr.daldetro.agenda.model.EvenementFilter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityUtils {

	private static final Logger LOG = LoggerFactory.getLogger(ActivityUtils.class.getSimpleName());
	
	/**
	 * Opens the event list limited to the ids held by the selection helper, titled with the
	 * selection label. An empty selection gives a zero-length id array, not null.
	 */
	public static void startSelectionActivity(Context context,
			SQLiteUserDataHelper selectionDataHelper) {
		Intent intent = new Intent(context, EventListFragmentActivity.class);
		EvenementFilter filter = new EvenementFilter(); 
		List<String> ids = selectionDataHelper.selectAll();
		filter.ids = ids.toArray(new String[ids.size()]);
		intent.putExtra("filter", filter);
		intent.putExtra("title",
				context.getText(R.string.my_selection));
		context.startActivity(intent);
	}
	
	public static void startMainActivity(Context context) {
		Intent intent = new Intent(context, MainSliderActivity.class);
		// With CLEAR_TOP, if the main screen is already in the task, the activities above it are
		// closed and it is brought forward instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void shareEvent(Context context, AgendaEvenement event) {
		// The subject carries the event title and the body carries only its web link; the chooser
		// lets the user pick the app.
		String url = createEventUrl(event);
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, event.getTitre());
		i.putExtra(android.content.Intent.EXTRA_TEXT, url);
		context.startActivity(Intent.createChooser(i, context.getResources()
				.getString(R.string.share_with)));
	}

	/**
	 * The id is appended as-is with no encoding, so an event with id 42 gives a link ending in
	 * "&id=42".
	 */
	public static String createEventUrl(AgendaEvenement event) {
		return "http://www.city-agenda.example/ebx/LinkResolverServlet?src=sp&classofcontent=evenement&id="
				+ event.getId();
	}

	/**
	 * finish closes this activity, then System.exit ends the whole process, so other activities
	 * and running tasks stop with it.
	 */
	public static void quit(Activity activity) {
		activity.finish();
		System.exit(0);
	}

	public static void preferences(Activity activity) {
		Intent intent = new Intent(activity, PreferencesActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Shows a dialog with one text field; OK opens the event list filtered by that keyword, with
	 * the keyword in the title.
	 */
	public static void search(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getText(R.string.menu_search));
		final EditText input = new EditText(activity);
		builder.setView(input);

		builder.setPositiveButton(activity.getText(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String keyword = input.getText().toString();
						// Empty input and the literal "#error#" are ignored: the dialog closes and
						// nothing opens.
						if ((TextUtils.isEmpty(keyword) == false)
								&& ("#error#".equals(keyword) == false)) {
							Intent i = new Intent(activity, EventListFragmentActivity.class);
							EvenementFilter filter = new EvenementFilter();
							filter.keyword = keyword;
							i.putExtra("filter", filter);
							i.putExtra(
									"title",
									activity.getString(R.string.menu_search) + " : "
											+ keyword);
							activity.startActivity(i);
						}
					}
				});

		// Cancel has no action beyond the dialog's own dismissal.
		builder.setNegativeButton(activity.getText(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		builder.show();
	}

	public static void checkForUpdate(final Activity activity, final String url,
			final AgendaDataHelperV2SQL agendaDataHelper, final DrawableManager drawableManager,
			final SharedPreferences settings, final UpdateCallback callback) {
		// last_updated is stored in milliseconds and sent in seconds; it is 0 before any update.
		// Example: 5,000 ms gives "?lastsyncdate=5&download=0". Only the check uses these
		// parameters; executeUpdate downloads from the bare url.
		String fullUrl = url + "?lastsyncdate="
				+ (getAgendaPreferences(activity).getLong(
						"last_updated", 0) / 1000) + "&download=0";
		LOG.info(fullUrl);

		// The dialog is shown before the task starts, and each of the three callbacks closes it.
		final ProgressDialog pDialog = startCheckProgress(activity);

		new AgendaDataCheckerTask(activity.getApplicationContext(),
				new AgendaDataCheckerCallback() {
					@Override
					public void onSuccess(boolean updatable) {
						if (updatable) {
							String autoUpdateKey = activity
									.getString(R.string.pref_autoupdate);
							// Auto-update defaults to true when the preference was never set, so
							// the download starts without asking.
							boolean autoUpdate = settings.getBoolean(autoUpdateKey, true);

							if (autoUpdate) {
								try {
									// executeUpdate only starts the download task and returns, so
									// the check dialog closes after the load dialog is already
									// showing. An exception thrown while starting it goes to
									// callback.failed.
									executeUpdate(activity, url, agendaDataHelper,
											drawableManager, settings, callback);
									endCheckProgress(activity, pDialog);
								} catch (Exception e) {
									endCheckProgress(activity, pDialog);
									callback.failed(e);
								}
							} else {
								endCheckProgress(activity, pDialog);
								// Without auto-update the user must confirm before anything is
								// downloaded.
								showUpdateDialog(activity, url, agendaDataHelper,
										drawableManager, settings, callback);
							}
						} else {
							endCheckProgress(activity, pDialog);
							// "Nothing new" is reported as canceled, not as a failure.
							callback.canceled();
						}
					}

					@Override
					public void onFailure(Exception e) {
						endCheckProgress(activity, pDialog);
						String message = activity.getString(R.string.update_check_failed);
						Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
						callback.failed(e);
					}

					@Override
					public void onCancel() {
						endCheckProgress(activity, pDialog);
						callback.canceled();
					}

				}).execute(fullUrl);
	}

	private static ProgressDialog startCheckProgress(Activity activity) {
		ProgressDialog pDialog = ProgressDialog.show(activity, "", activity
				.getString(R.string.update_checking), true);

		activity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
		return pDialog;
	}

	/**
	 * Exceptions from dismiss are swallowed so the activity's progress indicator is still turned
	 * off.
	 */
	private static void endCheckProgress(Activity activity, ProgressDialog pDialog) {
		try {
			pDialog.dismiss();
		} catch (Exception e) {
			// Nothing to do
		}

		activity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	private static AlertDialog showUpdateDialog(final Activity activity, final String url,
			final AgendaDataHelperV2SQL agendaDataHelper,
			final DrawableManager drawableManager, final SharedPreferences settings,
			final UpdateCallback callback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Back cannot dismiss it, so the only way out is through a button, and each button reaches
		// the callback: OK through executeUpdate, Cancel through canceled.
		builder.setCancelable(false);
		builder.setTitle(activity.getText(R.string.update_available));
		builder.setMessage(activity.getText(R.string.update_available_message));
		builder.setPositiveButton(activity.getText(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						try {
							executeUpdate(activity, url, agendaDataHelper, drawableManager,
									settings, callback);
						} catch (Exception e) {
							callback.failed(e);
						}
					}
				});
		builder.setNegativeButton(activity.getText(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						callback.canceled();
					}
				});
		return builder.show();
	}

	private static void executeUpdate(final Activity activity, final String url,
			final AgendaDataHelperV2SQL agendaDataHelper,
			final DrawableManager drawableManager, final SharedPreferences preferences,
			final UpdateCallback callback) {

		// The start time measures the download plus refresh for the success toast; a run that ends
		// 1,000 ms after this line shows "(1000 ms)".
		final long refreshStart = System.currentTimeMillis();
		// The drawable cache is emptied before the new data arrives.
		drawableManager.clearCache();
		final ProgressDialog pDialog = startLoadProgress(activity);
		activity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
		new AgendaDataUpdaterTask(activity.getApplicationContext(), agendaDataHelper,
				new AgendaDataUpdaterCallback() {
					@Override
					public void onSuccess(boolean updated) {
						endLoadProgress(activity, pDialog);
						String message;
						// updated is false when no file came (no network, or no zip content). That
						// case shows the failure message but still ends in callback.updated.
						if (updated) {
							long duration = System.currentTimeMillis() - refreshStart;
							message = activity.getString(R.string.update_successful) + " ("
									+ duration + " ms)";
						} else {
							message = activity.getString(R.string.update_failed);
						}

						Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
						callback.updated();
					}

					@Override
					public void onFailure(Exception e) {
						endLoadProgress(activity, pDialog);
						String message = activity.getString(R.string.update_failed);
						Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
						callback.failed(e);
					}

					@Override
					public void onCancel() {
						endLoadProgress(activity, pDialog);
						callback.canceled();
					}
				}).execute(url);
	}

	private static ProgressDialog startLoadProgress(Activity activity) {
		ProgressDialog pDialog = ProgressDialog.show(activity, "", activity
				.getString(R.string.loading), true);

		activity.setProgressBarIndeterminateVisibility(Boolean.TRUE);
		return pDialog;
	}

	private static void endLoadProgress(Activity activity, ProgressDialog pDialog) {
		try {
			pDialog.dismiss();
		} catch (Exception e) {
			// Nothing to do
		}

		activity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	public static SharedPreferences getAgendaPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * The exception goes to the default uncaught-exception handler for the current thread as if it
	 * had been thrown there; when no handler is set, the call does nothing.
	 */
	static public void startExceptionActivity(Exception e) {
		 
		 Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		 
		 if(handler != null) {
			 handler.uncaughtException(Thread.currentThread(), e);
		 }
	}
}
