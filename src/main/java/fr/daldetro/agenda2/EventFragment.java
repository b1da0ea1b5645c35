/*
 * Shows one agenda event as a page of HTML built in code and loaded into a WebView, and turns taps
 * in that page into app actions. onViewCreated configures the WebView, reads the "key" argument
 * and calls doGetEvent, which loads the event, its details and its selected flag into mEvent
 * before displayEvent renders it. Links in the page call the JavaScript bridge registered as
 * "mbdx", whose methods post their work to mHandler. The options menu offers the same select and
 * share actions, so toggling the selection re-renders the page and rebuilds the menu to keep the
 * two labels in step.
 */
package fr.daldetro.agenda2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import fr.daldetro.agenda.model.AgendaAdresse;
import fr.daldetro.agenda.model.AgendaContact;
import fr.daldetro.agenda.model.AgendaDate;
import fr.daldetro.agenda.model.AgendaEvenement;
import fr.daldetro.agenda.model.AgendaLien;
import fr.daldetro.agenda.model.AgendaLieu;
import fr.daldetro.agenda.model.AgendaOrganisateur;
import fr.daldetro.agenda.model.AgendaPhoto;
import fr.daldetro.agenda.model.AgendaPieceJointe;
import fr.daldetro.agenda.model.AgendaType;
import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.MultiLangString;
import fr.daldetro.utils.HtmlUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFragment extends AbstractDataFragment {

	private static final Logger LOG = LoggerFactory.getLogger(EventFragment.class.getSimpleName());
	/**
	 * Every date formatter in this class uses this zone, so the day and month shown for an event
	 * do not depend on the device's time zone.
	 */
	private static final TimeZone TZ = TimeZone.getTimeZone("Europe/Paris");
	/**
	 * Item ids for the options menu, consecutive from Menu.FIRST; onOptionsItemSelected switches
	 * on these values.
	 */
	private static final int MENU_MAIN = Menu.FIRST;
	private static final int MENU_SELECTION = Menu.FIRST + 1;
	private static final int MENU_SELECTIONS = Menu.FIRST + 2;
	private static final int MENU_SHARE = Menu.FIRST + 3;

	/**
	 * Loaded by doGetEvent; displayEvent, the menu and every bridge callback read it, so they must
	 * not run before it is set.
	 */
	private AgendaEvenement mEvent;
	private String mKey;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the bridge methods post to
	 * it because the WebView calls them on its own background thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Constant switches that include or leave out parts of the page and menu; iframeEnabled is
	 * false, so every block of event HTML goes through HtmlUtils.stripIframes before display.
	 */
	private final boolean commLinksEnabled = true;
	private final boolean externalLinksEnabled = true;
	private final boolean iframeEnabled = false;
	private final boolean selectLinkEnabled = true;
	private final boolean shareLinkEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
		super.onCreateView(inflater, container, savedState);

		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);

		final View view = inflater.inflate(R.layout.event_fragment_view, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentActivity activity = getActivity();
		activity.invalidateOptionsMenu();

		// JavaScript must be on for the onclick handlers in the generated page, which call methods
		// on the object exposed here under the name "mbdx".
		final WebView webview = view.findViewById(R.id.web_view);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webview.addJavascriptInterface(new EventJavaScriptInterface(), "mbdx");
		webview.setBackgroundColor(Color.TRANSPARENT);

		Bundle args = getArguments();
		// The event's key comes only from the fragment arguments; the event is loaded and
		// displayed as soon as the view exists.
		mKey = args.getString("key");
		doGetEvent();
	}

	/**
	 * Loads the event, then renders it, between showing and hiding the activity's indeterminate
	 * progress indicator.
	 */
	protected void doGetEvent() {
		FragmentActivity activity = getActivity();
		activity.setProgressBarIndeterminateVisibility(true);

		mEvent = mAgendaDataHelper.getEvenement(mKey);
		// Charger les détails de l'événement
		if (mAgendaDataHelper.loadEventDetails(mEvent)) {
			// The selected flag is set only when loadEventDetails reports success; it is true when
			// the user data store holds an entry for this event id.
			mEvent.setSelected(mUserDataHelper.exists(mEvent.getId()));
		}
		displayEvent();

		activity.setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Builds main HTML page
	 */
	protected void displayEvent() {
		// Rebuilds the whole page on each call, so toggleSelection can call it again to refresh
		// the selection button label.
		final WebView webview = getView().findViewById(R.id.web_view);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		Resources res = getResources();
		StringBuilder buf = new StringBuilder();
		buf
			.append("<html>")
				.append("<head>")
					.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">")
					.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"./style.css\" />")
				.append("</head>")
				.append("<body>")
					.append("<div class=\"interface\">");
		// The type header joins the value of every label of the event's type, each followed by one
		// space; it is left out when the event has no type id or no type matches it.
		if (mEvent.getIdType() != null) {
			AgendaType type = mAgendaDataHelper.getType(mEvent.getIdType());
			if (type != null) {
				List<MultiLangString> libelles = type.getLibelles();
				buf.append("<div class=\"header_abordeaux\">");
				for (MultiLangString libelle : libelles) {
					buf
						.append(libelle.getValue())
						.append(" ");
				}					
				buf
					.append("</div>");
			}
		}
		buf
			.append("<div class=\"content_abordeaux\">");
		if (mEvent.getPhoto() != null) {
			AgendaPhoto photo = mEvent.getPhoto();
			// Ajouter une photo
			if (photo != null) {
				buf
					.append("<div class=\"gauche\">")
						.append("<div class=\"visuel\">")
							.append("<img src=\"")
								.append(photo.getUrl())
								.append("\" alt=\"")
								.append(photo.getLegende())
								.append("\" />");
				if (photo.getLegende() != null) {
					buf.append("<div class=\"legende\">");
					buf.append(photo.getLegende());
					if (photo.getCopyright() != null) {
						buf
							.append("<br/>")
							.append("(&copy; ")
							.append(photo.getCopyright())
							.append(")");
					}
					buf.append("</div>");
				}
				buf
						.append("</div>")
					.append("</div>");
			}
		}
		// The title and, further down, the summary and the parent title pass through
		// TextUtils.htmlEncode, so their markup characters show as text.
		buf
			.append("<div class=\"droite\">")
				.append("<div class=\"titre\">")
					.append(TextUtils.htmlEncode(mEvent.getTitre()))
				.append("</div>");
		if (mEvent.getSousTitre() != null) {
			String type = mEvent.getSousTitre();
			buf
				.append("<div class=\"type\">")
					.append(type)
				.append("</div>");
		}
		// A place embedded in the event wins over a lookup by place id; the result is kept in lieu
		// and used again for the place section of the practical information.
		AgendaLieu lieu = null;
		if (mEvent.getLieu() == null) {
			if (mEvent.getIdLieu() != null) {
				lieu = mAgendaDataHelper.getLieu(mEvent.getIdLieu());
			}
		}
		else {
			lieu = mEvent.getLieu();
		}
		if (lieu != null && lieu.getNom() != null) {
			buf
				.append("<div class=\"lieux\">")
					.append(lieu.getNom())
				.append("</div>");
		}
		if (mEvent.getDateDebut() != null || mEvent.getDateFin() != null) {
			buf
				.append("<div class=\"date\">");
			List<AgendaDate> dates = mEvent.getDates();
			// With exactly one date the header shows it in full (weekday, day, month name, year in
			// the default locale); with none or several it shows the summary built by
			// appendDatesLibelle.
			if (dates != null && dates.size() == 1) {
				DateFormat format = new SimpleDateFormat("EEEE d MMMM yyyy");
				format.setTimeZone(TZ);
				appendAgendaDate(buf, format, dates.get(0));
			}
			else {
				appendDatesLibelle(buf);
			}
			buf
				.append("</div>");
		}
		buf
			.append("<hr class=\"sep2\" />");
		if (mEvent.getResume() != null) {
			String resume = mEvent.getResume();
			buf
				.append("<div class=\"resume_abordeaux\">")
					.append(TextUtils.htmlEncode(resume))
				.append("</div>");
		}
		buf
			.append("</div>")
		.append("</div>")
		.append("<br style=\"clear:both;\" />");
		// A banner linking to the parent event is added only when the parent id resolves; the
		// click passes the parent's PK to mbdx.showEvent.
		if (mEvent.getIdPere() != null) {
			AgendaEvenement pere = mAgendaDataHelper.getEvenement(mEvent.getIdPere());
			if (pere != null) {
				buf
					.append("<a onclick=\"mbdx.showEvent('")
					.append(pere.getPK())
					.append("');\">")
					.append("<div class=\"header_abordeaux_hierarchie\">")
					.append(res.getString(R.string.as_part_of))
					.append(" ")
					.append(TextUtils.htmlEncode(pere.getTitre()))
					.append("</div>")
					.append("</a>");
			}
		}
		// A banner linking to the child event list appears when the event has at least one child
		// event.
		if (mEvent.getEvenements() != null && !mEvent.getEvenements().isEmpty()) {
			buf
				.append("<a onclick=\"mbdx.showEventChildren();\">")
				.append("<div class=\"header_abordeaux_hierarchie\">")
				.append(res.getString(R.string.child_events))
				.append(" ")
				.append(TextUtils.htmlEncode(mEvent.getTitre()))
				.append("</div>")
				.append("</a>");
		}
		String html = mEvent.getHtml();
		if (!TextUtils.isEmpty(html)) {
			if (!iframeEnabled) {
				html = HtmlUtils.stripIframes(html);
			}
			buf
				.append("<div class=\"header_abordeaux\">")
					.append(res.getString(R.string.description))
				.append("</div>")
				.append("<div class=\"content_abordeaux\">")
					.append("<div class=\"description_abordeaux\">")
					.append(html)
					.append("</div>")
				.append("</div>");
		}
		buf
			.append("<div class=\"header_abordeaux\">")
				.append(res.getString(R.string.infos_pratiques))
			.append("</div>")
			.append("<div class=\"content_abordeaux\">");
			buf.append("<div class=\"horaires\">")
				.append("<span class=\"infoprat\">")
				.append(res.getString(R.string.dates_times))
				.append(" :</span>");
			// The practical information shows either one line per date, in the format from the
			// date_format string resource, or the same start-end summary as the header, as the
			// event's flag decides.
			if (mEvent.isDatesListeDansInfosPratiques()) {
				List<AgendaDate> dates = mEvent.getDates();
				if (!dates.isEmpty()) {
					String datesFormat = res.getString(R.string.date_format);
					DateFormat format = new SimpleDateFormat(datesFormat);
					format.setTimeZone(TZ);
					for (AgendaDate date : dates) {
						appendAgendaDate(buf, format, date);
						buf.append("<br />");
					}
				}
			}
			else {
				appendDatesLibelle(buf);
			}
			String infoDate = mEvent.getInfoDate();
			if (!TextUtils.isEmpty(infoDate)) {
				buf.append("<br/>")
					.append(infoDate);
			}
		buf
			.append("</div>");
		// The place section is written whenever a place was found, even with no name; the name and
		// address lines are each added only if present.
		if (lieu != null) {
			buf.append("<hr class=\"sep\" />");
			buf.append("<div class=\"lieux-evt\">")
				.append("<span class=\"infoprat\">")
				.append(res.getString(R.string.place))
				.append(" :</span>");
			if (lieu.getNom() != null) {
				buf.append(lieu.getNom());
			}
			AgendaAdresse adresse = lieu.getAdresse();
			appendAdresse(buf, adresse);
			if (lieu.isAccesHandicapes()) {
				buf
					.append("<br />")
					.append(res.getString(R.string.accessible));
			}
			buf.append("</div>");
			if (adresse != null) {
				double lat = adresse.getLatitude();
				double lng = adresse.getLongitude();
				// A map link needs both coordinates non-zero; latitude 45.5 and longitude 2.25
				// give the URI "geo:45.5,2.25", which the page passes back to mbdx.locateOnMaps.
				if (lat != 0 && lng != 0) {
					StringBuilder url = new StringBuilder("geo:").append(lat).append(",").append(lng);
					buf.append("<div class=\"controls-lieux\">")
						.append("<div class=\"localiser\">")
						.append("<a onclick=\"mbdx.locateOnMaps('")
						.append(url)
						.append("');\">")
						.append("<div style=\"width:100%;\">")
						.append(res.getString(R.string.map_localize))
						.append("</div></a>")
						.append("</div>")
						.append("</div>");
				}
			}
			
		}
		String tarifs = mEvent.getTarifs();
		if (!TextUtils.isEmpty(tarifs)) {
			if (!iframeEnabled) {
				tarifs = HtmlUtils.stripIframes(tarifs);
			}
			buf.append("<hr class=\"sep\" />");
			buf.append("<div class=\"tarifs\">")
				.append("<span class=\"infoprat\">")
				.append(res.getString(R.string.rates))
				.append(" :</span>")
				.append(tarifs)
			.append("</div>");
		}
		String locationsReservations = mEvent.getLocationsReservations();
		// The booking section appears when there is reservation text, ticket links, or both; the
		// line break before the links is added only when links exist.
		if (!TextUtils.isEmpty(locationsReservations) || !mEvent.getLiensBilleterie().isEmpty()) {
			buf.append("<hr class=\"sep\" />");
			buf.append("<div class=\"reservation\">")
				.append("<span class=\"infoprat\">")
				.append(res.getString(R.string.booking))
				.append(" :</span>");
			if (!TextUtils.isEmpty(locationsReservations)) {
				if (!iframeEnabled) {
					locationsReservations = HtmlUtils.stripIframes(locationsReservations);
				}
				buf.append(locationsReservations);
			}
			List<AgendaLien> liensBilleterie = mEvent.getLiensBilleterie();
			if (!liensBilleterie.isEmpty()) {
				buf.append("<br />");
				for (AgendaLien lien : liensBilleterie) {
					buf.append("<span class=\"lnk\">")
						.append("<a href=\"")
						.append(lien.getUrl())
						.append("\">")
						.append(lien.getLibelle())
						.append("</a>")
					.append("</span>");
				}
			}
			buf.append("</div>");
		}
		// The organizer block is built separately so its iframes can be stripped as a whole, and
		// it is added only if the result is not empty, which skips organizers with no displayable
		// data.
		if (commLinksEnabled && mEvent.getIdOrganisateur() != null) {
			AgendaOrganisateur organisateur = mAgendaDataHelper.getOrganisateur(mEvent.getIdOrganisateur());
			if (organisateur != null) {
				StringBuilder orgaBuf = getOrganisateurHtml(organisateur);
				String orgaBufStr = orgaBuf.toString();
				if (!iframeEnabled) {
					orgaBufStr = HtmlUtils.stripIframes(orgaBufStr);
				}
				orgaBuf = new StringBuilder(orgaBufStr);
				if (orgaBuf.length() > 0) {
					buf.append("<hr class=\"sep\" />");
					buf.append("<div class=\"renseignement\">")
						.append("<span class=\"infoprat\">")
						.append(res.getString(R.string.renseignements))
						.append(" :</span>")
						.append(orgaBuf)
					.append("</div>");
				}
			}
		}
		if (commLinksEnabled) {
			List<AgendaLien> liensEnSavoirPlus = mEvent.getLiensEnSavoirPlus();
			if (!liensEnSavoirPlus.isEmpty()) {
				buf.append("<hr class=\"sep\" />");
				buf.append("<div class=\"renseignement\">")
					.append("<span class=\"infoprat\">")
					.append(res.getString(R.string.see_more))
					.append(" :</span>");
				for (AgendaLien lien : liensEnSavoirPlus) {
					buf.append("<span class=\"lnk\">")
						.append("<a href=\"")
						.append(lien.getUrl())
						.append("\">")
						.append(lien.getLibelle())
						.append("</a>")
					.append("</span>");
				}
				buf.append("</div>");
			}
		}
		if (!mEvent.getPiecesJointes().isEmpty()) {
			buf.append("<hr class=\"sep\" />");
			buf.append("<div class=\"documents\">")
				.append("<span class=\"infoprat\">")
				.append(res.getString(R.string.documents))
				.append(" :</span>");
				for (AgendaPieceJointe piece : mEvent.getPiecesJointes()) {
					buf.append("<a href=\"")
						.append(piece.getUrl())
						.append("\">")
						.append("<span class=\"lnk\">")
						.append(piece.getTitre())
						.append("</span>")
					.append("</a>");
				}
			buf.append("</div>");
		}
		// The button label reflects mEvent.isSelected at render time, which is why toggleSelection
		// renders the page again after changing the selection.
		if (selectLinkEnabled) {
			buf
				.append("<hr class=\"sep\" />")
				.append("<div class=\"item-programme\">")
				.append("<a onclick=\"mbdx.toggleSelection();\">")
				.append("<div style=\"width:100%;\">");
			if (mEvent.isSelected()) {
				buf
					.append(res.getString(R.string.selection_remove));
			}
			else {
				buf
					.append(res.getString(R.string.selection_add));
			}
			buf.append("</div></a>")
			.append("</div>");
		}
		if (shareLinkEnabled) {
			buf
				.append("<br />")
				.append("<div class=\"item-programme\">")
				.append("<a onclick=\"mbdx.shareEvent();\">")
				.append("<div style=\"width:100%;\">")
				.append(res.getString(R.string.share))
				.append("</div>")
				.append("</a>")
				.append("</div>");
		}
		buf.append("<hr class=\"sep\" />")
			.append("<div class=\"copyright\">")
				.append("agenda.example &copy; Ville Exemple")
			.append("</div>")
		.append("</div>")
		.append("</div>")
		.append("</body>")
		.append("</html>");
		// The base URL places the page in the assets html folder, so the relative "./style.css"
		// link resolves to the stylesheet next to blank.html.
		webview.loadDataWithBaseURL("file:///android_asset/html/blank.html", buf.toString(),
				"text/html", "UTF-8", null);

		// Each render, including the ones after a selection toggle, records a page view whose path
		// holds the event id and title.
		trackPageView("event/" + mEvent.getId() + "/" + mEvent.getTitre());
	}

	/**
	 * Returns the organizer's name, description, address, contact links and comment as HTML, each
	 * part only when not empty; an empty builder means nothing to show.
	 */
	private StringBuilder getOrganisateurHtml(AgendaOrganisateur orga) {
		StringBuilder buf = new StringBuilder();
		if (!TextUtils.isEmpty(orga.getNom())) {
			buf
				.append(orga.getNom())
				.append("<br />");
		}
		if (!TextUtils.isEmpty(orga.getDescription())) {
			buf
				.append(orga.getDescription())
				.append("<br />");
		}
		// The length before the address is kept so a closing line break is added only if
		// appendAdresse actually wrote something.
		int size = buf.length();
		if (orga.getAdresse() != null) {
			appendAdresse(buf, orga.getAdresse());
			if (size < buf.length()) {
				buf.append("<br />");
			}
		}
		// The contact is dereferenced without a check, so an organizer reaching this method is
		// expected to carry one.
		AgendaContact contact = orga.getContact();
		String telephone = contact.getTelephone();
		String mail = contact.getMail();
		String site = contact.getSiteWeb();
		if (!TextUtils.isEmpty(telephone)) {
			buf.append("<span class=\"lnk\">")
				.append("Tel : ")
				.append("<a href=\"tel:")
				.append(telephone)
				.append("\">")
				.append(telephone)
				.append("</a>")
			.append("</span>");
		}
		if (commLinksEnabled && !TextUtils.isEmpty(mail)) {
			buf.append("<span class=\"lnk\">")
				.append("Courriel : ")
				.append("<a href=\"mailto:")
				.append(mail)
				.append("\">")
				.append(mail)
				.append("</a>")
			.append("</span>");
		}
		if (externalLinksEnabled && !TextUtils.isEmpty(site)) {
			buf.append("<span class=\"lnk\">")
				.append("Site : ");
			String url = site.startsWith("http") ? site: "http://" + site;
			buf.append("<a href=\"").append(url).append("\">")
				.append(site)
				.append("</a>")
			.append("</span>");
		}
		if (!TextUtils.isEmpty(orga.getCommentaire())) {
			buf.append(orga.getCommentaire());
		}
		return buf;
	}

	/**
	 * Writes each non-empty address line after a line break; a null address writes nothing.
	 */
	private void appendAdresse(StringBuilder buf, AgendaAdresse adresse) {
		if (adresse != null) {
			if (!TextUtils.isEmpty(adresse.getAdresse1())) {
				buf.append("<br />").append(adresse.getAdresse1());
			}
			if (!TextUtils.isEmpty(adresse.getAdresse2())) {
				buf.append("<br />").append(adresse.getAdresse2());
			}
			if (!TextUtils.isEmpty(adresse.getAdresse3())) {
				buf.append("<br />").append(adresse.getAdresse3());
			}
			// Postal code and town share one line: code "12345" and town "Ville" give "<br
			// />12345&nbsp;Ville"; a town alone starts its own line.
			boolean hasCodePostal = !TextUtils.isEmpty(adresse.getCodePostal());
			if (hasCodePostal) {
				buf.append("<br />").append(adresse.getCodePostal());
			}
			if (!TextUtils.isEmpty(adresse.getLocalite())) {
				if (hasCodePostal) {
					buf.append("&nbsp;");
				}
				else {
					buf.append("<br />");
				}
				buf.append(adresse.getLocalite());
			}
		}
	}

	/**
	 * Writes the formatted date, then " à " and the hour when one is set, then the date's comment
	 * after a space.
	 */
	private void appendAgendaDate(StringBuilder buf, DateFormat format, AgendaDate date) {
		buf.append(format.format(date.getDate()));
		if (date.getHeure() != null) {
			buf.append(" à ").append(date.getHeure());
		}
		if (date.getCommentaire() != null) {
			buf.append(" ").append(date.getCommentaire());
		}
	}

	private void appendDatesLibelle(StringBuilder buf) {
		Date today = new Date(); 
		Date dateDebut = mEvent.getDateDebut();
		Date dateFin = mEvent.getDateFin();
		// No dates give no label; a start without an end reads as that day, an end without a
		// start as "Jusqu'au".
		if (dateDebut == null && dateFin == null) {
			return;
		}
		// A start with no end, or an end equal to the start, gives "Le dd/MM/yyyy"; this branch
		// only runs with a start date, since both null returned above and a missing start with an
		// end fails the equals test.
		if (dateFin == null || dateFin.equals(dateDebut)) {
			DateFormat format = new SimpleDateFormat("'Le' dd/MM/yyyy");
			format.setTimeZone(TZ);
			buf.append(format.format(dateDebut));
		}
		else {
			DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			format.setTimeZone(TZ);
			// Before the start date the label gives the full range "Du start au end"; once the
			// start has passed, or with no start, it shows only "Jusqu'au end", the date being
			// compared with the current time.
			if (dateDebut != null && today.before(dateDebut)) {
				buf.append("Du ")
					.append(format.format(dateDebut))
					.append(" au ")
					.append(format.format(dateFin));
			}
			else {
				buf.append("Jusqu'au ")
					.append(format.format(dateFin));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared and rebuilt on each call, so after invalidateOptionsMenu the
		// selection item's title and icon match the current state; mEvent must already be loaded
		// here.
		menu.clear();
		menu.add(0, MENU_MAIN, 0, getText(R.string.menu_main)).setIcon(R.drawable.ic_menu_home);
		menu.add(0, MENU_SELECTIONS, 0, getText(R.string.my_selection)).setIcon(android.R.drawable.ic_menu_slideshow);
		if (mEvent.isSelected()) {
			menu.add(0, MENU_SELECTION, 0, getText(R.string.selection_remove)).setIcon(R.drawable.ic_menu_remove);					
		}
		else {
			menu.add(0, MENU_SELECTION, 0, getText(R.string.selection_add)).setIcon(android.R.drawable.ic_menu_add);
		}
		if (shareLinkEnabled) {
			menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Returns true for the four items this fragment adds and false for any other id, so other
		// handlers can still receive it.
		switch (itemId) {
		case MENU_MAIN:
			doMain();
			return true;
		case MENU_SELECTION:
			toggleSelection();
			return true;
		case MENU_SELECTIONS:
			startSelectedActivity();
			return true;
		case MENU_SHARE:
			if (shareLinkEnabled) {
				shareEvent();
			}
			return true;
		}
		return false;
	}

	private void startSelectedActivity() {
		ActivityUtils.startSelectionActivity(getActivity(), mUserDataHelper);
		trackEvent("Event", "Selection", mEvent.getId(), 0L);
	}

	/**
	 * When no installed application handles the geo URI the exception is caught and nothing opens;
	 * the tap is tracked either way.
	 */
	private void locateOnMaps(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivity(i);
		}
		catch (ActivityNotFoundException e) {
			// no application shows geo URIs: the tap opens nothing
		}
		trackEvent("Event", "LocateOnMaps", mEvent.getId(), 0L);
	}

	/**
	 * Order matters: the selection is changed first, then the page is redrawn and the menu
	 * invalidated so both show the new add or remove label.
	 */
	private void toggleSelection() {
		SelectionUtils.toggleSelection(getActivity(), mEvent, mUserDataHelper);
		displayEvent();
		getActivity().invalidateOptionsMenu();
		trackEvent("Event", "ToggleSelection", mEvent.getId(), 0L);
	}

	private void shareEvent() {
		ActivityUtils.shareEvent(getContext(), mEvent);
		trackEvent("Event", "Share", mEvent.getId(), 0L);
	}

	/**
	 * JavaScript API
	 */
	final class EventJavaScriptInterface {

		@JavascriptInterface
		public void showEvent(final String eventPK) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getContext(), EventFragmentActivity.class);
					intent.putExtra("key", eventPK);
					startActivity(intent);
					trackEvent("Event", "Click", "parent[" + mEvent.getId() + "]", 0L);
				}
			});
		}

		@JavascriptInterface
		public void showEventChildren() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getContext(), EventListFragmentActivity.class);
					EvenementFilter filter = new EvenementFilter();
					filter.pkPere = mEvent.getPK();
					intent.putExtra("filter", filter);
					intent.putExtra("title", mEvent.getTitre());
					startActivity(intent);
					trackEvent("Event", "Click", "children[" + mEvent.getId() + "]", 0L);
				}
			});
		}

		@JavascriptInterface
		public void locateOnMaps(final String url) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					EventFragment.this.locateOnMaps(url);
				}
			});
		}

		@JavascriptInterface
		public void toggleSelection() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					EventFragment.this.toggleSelection();
				}
			});
		}

		@JavascriptInterface
		public void shareEvent() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					EventFragment.this.shareEvent();
				}
			});
		}
	}
}
