/*
 * Shows one agenda event as an HTML page built in code and rendered in a WebView, and lets the
 * user act on it. onCreate sets up the view and reads the event key from the launching intent.
 * Each onResume reloads the event from the agenda database, checks whether it is in the user's
 * selection, and rebuilds the whole page. displayEvent assembles the markup with helpers for
 * addresses, dates and the organiser block, and filters embedded HTML according to the link flags.
 * Taps in the page call a JavaScript bridge named mbdx, whose methods move to the UI thread and
 * reuse the selection, share and map actions that the options menu also calls.
 */
package fr.daldetro.agenda2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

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

public class EventActivity extends AbstractActivity {

    private static final Logger LOG = LoggerFactory.getLogger(EventActivity.class.getSimpleName());

    /**
     * Every date format in the page is given this zone, so calendar days render the same whatever
     * zone the device uses.
     */
    private static final TimeZone TZ = TimeZone.getTimeZone("Europe/Paris");

    /**
     * These ids are consecutive values from Menu.FIRST; onPrepareOptionsMenu creates items with
     * them and onOptionsItemSelected dispatches on them, so each id must stay distinct.
     */
    private static final int MENU_MAIN = Menu.FIRST;
    private static final int MENU_SELECTION = Menu.FIRST + 1;
    private static final int MENU_SELECTIONS = Menu.FIRST + 2;
    private static final int MENU_SHARE = Menu.FIRST + 3;

    /**
     * Opened in initDataHelpers, which runs from onCreate, and closed and set to null in
     * onDestroy, so neither helper is usable after the activity is destroyed.
     */
    private SQLiteUserDataHelper mUserDataHelper;
    private AgendaDataHelperV2SQL mAgendaDataHelper;


    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; the bridge methods post to it to leave the WebView's own calling thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Comes from the "key" intent extra and is passed unchanged to getEvenement; showEvent fills
     * the same extra with a parent event's PK.
     */
    private String mKey;
    /**
     * Replaced on every resume; read afterwards by the menu, the tracking calls and the bridge
     * runnables.
     */
    private AgendaEvenement mEvent;

    private WebView mWebView;

    /**
     * In the shown code these flags are only read, so the page always uses these values. commLinks
     * gates tel, mailto and site links in the organiser block; externalLinks gates anchors and
     * link lists; iframe gates embedded frames; the last two add the selection and share buttons.
     */
    private boolean commLinksEnabled = true;
    private boolean externalLinksEnabled = true;
    private boolean iframeEnabled = false;
    private boolean selectLinkEnabled = true;
    private boolean shareLinkEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSettings();
        initAnalytics();
        initDataHelpers();
        setContentView(R.layout.event_view);
        initToolbar();
        mWebView = findViewById(R.id.web_view);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        // JavaScript must be on because every in-page action is an onclick handler that calls the
        // bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        // The name registered here must match the "mbdx." prefix used in each onclick string that
        // displayEvent writes.
        mWebView.addJavascriptInterface(new EventJavaScriptInterface(), "mbdx");
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Read only here, not in onResume, so the event shown stays the same for the activity's
        // lifetime.
        mKey = getIntent().getStringExtra("key");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means selection changes made in other screens show up when the
        // user returns here.
        doGetEvent();
    }

    /**
     * Must run before onResume, because doGetEvent uses both helpers; onCreate calls it before the
     * layout is set.
     */
    protected void initDataHelpers() {
        mUserDataHelper = new SQLiteUserDataHelper(this);
        mAgendaDataHelper = new AgendaDataHelperV2SQL(this);
    }

    protected void closeDataHelpers() {
        mUserDataHelper.close();
        mUserDataHelper = null;
        mAgendaDataHelper.close();
        mAgendaDataHelper = null;
    }

    /**
     * Runs synchronously on the UI thread. The progress indicator is turned on before the database
     * reads and off after the page is built.
     */
    protected void doGetEvent() {
        setProgressBarIndeterminateVisibility(true);
        mEvent = mAgendaDataHelper.getEvenement(mKey);
        // The selection flag is refreshed only when the details load succeeds; otherwise the event
        // keeps whatever flag getEvenement returned.
        if (mAgendaDataHelper.loadEventDetails(mEvent)) {
            mEvent.setSelected(mUserDataHelper.exists(mEvent.getId()));
        }
        displayEvent();
        setProgressBarIndeterminateVisibility(false);
    }

    protected void displayEvent() {
        // This is the same web_view that onCreate stored in mWebView, looked up again here.
        WebView webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");

        final Resources res = getResources();
        final StringBuilder html = new StringBuilder();

        // The page is a single string with nested divs: the interface div, then content blocks,
        // each under a header div. The closing tags near the end depend on this nesting.
        html.append("<html>"); // debut de page
        html.append("<head>");
        html.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
        html.append("<link type=\"text/css\" rel=\"stylesheet\"");
        html.append(" href=\"./style.css\" />");
        html.append("</head>");
        html.append("<body>");
        html.append("<div class=\"interface\">");

        // bandeau
        if (mEvent.getIdType() != null){
            // The type banner appears only when the event has a type id and that type can be
            // loaded.
            final AgendaType agendaType = mAgendaDataHelper.getType(mEvent.getIdType());
            if (agendaType != null) {
                final List<MultiLangString> libelles = agendaType.getLibelles();
                html.append("<div class=\"header_abordeaux\">");
                // Each label is followed by a space, so labels A and B produce "A B " in the
                // banner.
                for (MultiLangString libelle : libelles) {
                    html.append(libelle.getValue()).append(" ");
                }
                html.append("</div>");
            }
        }

        html.append("<div class=\"content_abordeaux\">");

        // visuel
        if (mEvent.getPhoto() != null) {
            final AgendaPhoto photo = mEvent.getPhoto();
            if (photo != null) {
                html.append("<div class=\"gauche\">");
                html.append("<div class=\"visuel\">");
                html.append("<img src=\"").append(photo.getUrl());
                html.append("\" alt=\"").append(photo.getLegende());
                html.append("\" />");
                if (photo.getLegende() != null) {
                    html.append("<div class=\"legende\">");
                    html.append(photo.getLegende());
                    if (photo.getCopyright() != null) {
                        html.append("<br/>(&copy; ");
                        html.append(photo.getCopyright()).append(")");
                    }
                    html.append("</div>");
                }
                html.append("</div>");
                html.append("</div>");
            }

        }

        html.append("<div class=\"droite\">");

        // titre
        html.append("<div class=\"titre\">");
        // The title is HTML-encoded, so it shows as plain text; the subtitle below is appended
        // without encoding.
        html.append(TextUtils.htmlEncode(mEvent.getTitre()));
        html.append("</div>");

        // Type d'evenement
        if (mEvent.getSousTitre() != null) {
            final String type = mEvent.getSousTitre();
            html.append("<div class=\"type\">");
            html.append(type);
            html.append("</div>");
        }

        // lieu
        final AgendaLieu lieu;
        {
            // An embedded place object takes priority. Otherwise the place is looked up by id, and
            // with no id it stays null. The same value is used again in the practical-info block
            // further down.
            if (mEvent.getLieu() == null) {
                if (mEvent.getIdLieu() == null) {
                    lieu = null;
                } else {
                    lieu = mAgendaDataHelper.getLieu(mEvent.getIdLieu());
                }
            } else {
                lieu = mEvent.getLieu();
            }

            if (lieu != null && lieu.getNom() != null) {
                html.append("<div class=\"lieux\">");
                html.append(lieu.getNom());
                html.append("</div>");
            }
        }

        // date
        if (mEvent.getDateDebut() != null || mEvent.getDateFin() != null) {
            html.append("<div class=\"date\">");
            final List<AgendaDate> dates = mEvent.getDates();
            if (dates != null && dates.size() == 1) {
                final DateFormat df = new SimpleDateFormat("EEEE d MMMM yyyy");
                df.setTimeZone(TZ);
                appendAgendaDate(html, df, dates.get(0));

            } else {
                appendDatesLibelle(html);
            }

            html.append("</div>");
        }

        // thick seperator
        html.append("<hr class=\"sep2\" />");

        // resume
        if (mEvent.getResume() != null) {

            String resume = mEvent.getResume();

            // Anchors are stripped before encoding, so the summary always ends up as escaped text
            // inside its div.
            if (!externalLinksEnabled) {
                resume = HtmlUtils.stripAnchors(resume);
            }

            html.append("<div class=\"resume_abordeaux\">");
            html.append(TextUtils.htmlEncode(resume));
            html.append("</div>");
        }

        html.append("</div>"); // droite
        html.append("</div>"); // content_abordeaux

        html.append("<br style=\"clear:both;\" />");

        // Hierarchie
        if (mEvent.getIdPere() != null) {
            final AgendaEvenement pere = mAgendaDataHelper.getEvenement(mEvent.getIdPere());
            if (pere != null) {
                // The parent PK is placed inside single quotes in the onclick call; showEvent
                // passes it as the "key" extra to a new instance of this activity.
                html.append("<a onclick=\"mbdx.showEvent('");
                html.append(pere.getPK()).append("');\">");
                html.append("<div class=\"header_abordeaux_hierarchie\">");
                html.append(res.getString(R.string.as_part_of));
                html.append(" " + TextUtils.htmlEncode(pere.getTitre()));
                html.append("</div>");
                html.append("</a>");
            }
        }

        // Evenements
        if ((mEvent.getEvenements() != null) && (!mEvent.getEvenements().isEmpty())) {
            html.append("<a onclick=\"mbdx.showEventChildren();\">");
            html.append("<div class=\"header_abordeaux_hierarchie\">");
            html.append(res.getString(R.string.child_events));
            html.append(" " + TextUtils.htmlEncode(mEvent.getTitre()));
            html.append("</div>");
            html.append("</a>");
        }

        // Description
        {
            // Unlike the summary, the description is inserted as markup, after anchors and iframes
            // are removed when those flags are off. An empty or null description omits the whole
            // section, header included.
            String description = mEvent.getHtml();
            if (!TextUtils.isEmpty(description)) {

                if (!externalLinksEnabled) {
                    description = HtmlUtils.stripAnchors(description);
                }
                if (!iframeEnabled) {
                    description = HtmlUtils.stripIframes(description);
                }

                html.append("<div class=\"header_abordeaux\">");
                html.append(res.getString(R.string.description));
                html.append("</div>");
                html.append("<div class=\"content_abordeaux\">");

                html.append("<div class=\"description_abordeaux\">");
                html.append(description);
                html.append("</div>");

                html.append("</div>");
            }
        }

        // Infos pratiques
        html.append("<div class=\"header_abordeaux\">");
        html.append(res.getString(R.string.infos_pratiques));
        html.append("</div>");
        html.append("<div class=\"content_abordeaux\">");

        // Dates
        html.append("<div class=\"horaires\">");
        html.append("<span class=\"infoprat\">");
        html.append(res.getString(R.string.dates_times));
        html.append(" :</span>");

        // When the event asks for its date list here, each date is printed on its own line using
        // the localized date_format resource. Otherwise the same short label as in the header is
        // used.
        if (mEvent.isDatesListeDansInfosPratiques()) {
            final List<AgendaDate> dates = mEvent.getDates();
            if (!dates.isEmpty()) {
                final String dfStr = res.getString(R.string.date_format);
                final DateFormat df = new SimpleDateFormat(dfStr);
                df.setTimeZone(TZ);
                for (AgendaDate agDate : dates) {
                    appendAgendaDate(html, df, agDate);
                    html.append("<br />");
                }
            }
        } else {
            appendDatesLibelle(html);
        }

        // Free-text date notes go on a new line after the dates.
        final String dateInfo = mEvent.getInfoDate();
        if (!TextUtils.isEmpty(dateInfo)) {
            html.append("<br/>");
            html.append(dateInfo);
        }
        html.append("</div>");

        // Lieux
        if (lieu != null) {
            html.append("<hr class=\"sep\" />");
            html.append("<div class=\"lieux-evt\">");
            html.append("<span class=\"infoprat\">");
            html.append(res.getString(R.string.place));
            html.append(" :</span>");
            if (lieu.getNom() != null) {
                html.append(lieu.getNom());
            }

            final AgendaAdresse adresse = lieu.getAdresse();

            appendAdresse(html, adresse);

            if (lieu.isAccesHandicapes()){
                html.append("<br />");
                html.append(res.getString(R.string.accessible));
            }
            html.append("</div>");

            // Controls
            if (adresse != null) {
                final double lat = adresse.getLatitude();
                final double lon = adresse.getLongitude();

                // A coordinate of exactly zero on either axis counts as missing. For example, 45.5
                // and -0.5 become "geo:45.5,-0.5", which is passed to locateOnMaps through the
                // bridge.
                if (lat != 0 && lon != 0) {
                    final StringBuilder mapsUrl = new StringBuilder();
                    mapsUrl.append("geo:").append(lat).append(",").append(lon);
                    html.append("<div class=\"controls-lieux\">");

                    html.append("<div class=\"localiser\">");

                    html.append("<a onclick=\"mbdx.locateOnMaps('");
                    html.append(mapsUrl.toString()).append("');\">");
                    html.append("<div style=\"width:100%;\">");
                    html.append(res.getString(R.string.map_localize));
                    html.append("</div></a>");
                    html.append("</div>");

                    html.append("</div>");
                }
            }
        }

        // Tarifs
        final String tarifs = mEvent.getTarifs();
        if (!TextUtils.isEmpty(tarifs)) {
            html.append("<hr class=\"sep\" />");
            html.append("<div class=\"tarifs\">");
            html.append("<span class=\"infoprat\">");
            html.append(res.getString(R.string.rates));
            html.append(" :</span>");

            String tarifsHtml = tarifs;

            if (!externalLinksEnabled) {
                tarifsHtml = HtmlUtils.stripAnchors(tarifsHtml);
            }

            if (!iframeEnabled) {
                tarifsHtml = HtmlUtils.stripIframes(tarifsHtml);
            }

            html.append(tarifsHtml);

            html.append("</div>");
        }

        // Reservation
        {
            String locationsReservations = mEvent.getLocationsReservations();
            // The section appears if there is reservation text, ticket links, or both. With both,
            // the text comes first and the links follow after a line break.
            if (!TextUtils.isEmpty(locationsReservations) || !mEvent.getLiensBilleterie().isEmpty()) {
                html.append("<hr class=\"sep\" />");
                html.append("<div class=\"reservation\">");
                html.append("<span class=\"infoprat\">");
                html.append(res.getString(R.string.booking));
                html.append(" :</span>");

                if (!TextUtils.isEmpty(locationsReservations)) {

                    if (!externalLinksEnabled) {
                        locationsReservations = HtmlUtils.stripAnchors(locationsReservations);
                    }

                    if (!iframeEnabled) {
                        locationsReservations = HtmlUtils.stripIframes(locationsReservations);
                    }

                    html.append(locationsReservations);
                }

                final List<AgendaLien> billeteries = mEvent.getLiensBilleterie();

                if (!billeteries.isEmpty()) {
                    html.append("<br />");
                    for (AgendaLien al : billeteries) {
                        html.append("<span class=\"lnk\">");
                        // With external links off, only the label text is written, with no anchor
                        // around it.
                        if (externalLinksEnabled) {
                            html.append("<a href=\"").append(al.getUrl()).append("\">");
                        }
                        html.append(al.getLibelle());
                        if (externalLinksEnabled) {
                            html.append("</a>");
                        }
                        html.append("</span>");
                    }
                }

                html.append("</div>");
            }
        }

        // Renseignements
        if (mEvent.getIdOrganisateur() != null) {
            final AgendaOrganisateur organisateur = mAgendaDataHelper.getOrganisateur(mEvent.getIdOrganisateur());
            if (organisateur != null) {
                StringBuilder orgaHtml = getOrganisateurHtml(organisateur);

                if (!externalLinksEnabled) {
                    orgaHtml = new StringBuilder(HtmlUtils.stripAnchors(orgaHtml.toString()));
                }

                if (!iframeEnabled) {
                    orgaHtml = new StringBuilder(HtmlUtils.stripIframes(orgaHtml.toString()));
                }

                if (orgaHtml.length() > 0) {
                    html.append("<hr class=\"sep\" />");
                    html.append("<div class=\"renseignement\">");
                    html.append("<span class=\"infoprat\">");
                    html.append(res.getString(R.string.renseignements));
                    html.append(" :</span>");
                    html.append(orgaHtml);
                    html.append("</div>");
                }
            }
        }

        // En savoir plus
        {
            // Each "see more" link is a span that wraps an anchor, or just the label when external
            // links are off.
            final List<AgendaLien> enSavoirPlus = mEvent.getLiensEnSavoirPlus();

            if (!enSavoirPlus.isEmpty()) {
                html.append("<hr class=\"sep\" />");
                html.append("<div class=\"renseignement\">");
                html.append("<span class=\"infoprat\">");
                html.append(res.getString(R.string.see_more)).append(" :</span>");
                for (AgendaLien al : enSavoirPlus) {
                    html.append("<span class=\"lnk\">");
                    if (externalLinksEnabled) {
                        html.append("<a href=\"").append(al.getUrl()).append("\">");
                    }
                    html.append(al.getLibelle());
                    if (externalLinksEnabled) {
                        html.append("</a>");
                    }
                    html.append("</span>");
                }
                html.append("</div>");
            }
        }

        // PiecesJointes
        if (!mEvent.getPiecesJointes().isEmpty()) {

            html.append("<hr class=\"sep\" />");
            html.append("<div class=\"documents\">");
            html.append("<span class=\"infoprat\">");
            html.append(res.getString(R.string.documents)).append(" :</span>");
            for (AgendaPieceJointe pj : mEvent.getPiecesJointes()) {
                if (externalLinksEnabled) {
                    html.append("<a href=\"").append(pj.getUrl()).append("\">");
                }
                html.append("<span class=\"lnk\">");
                html.append(pj.getTitre()).append("</span>");
                if (externalLinksEnabled) {
                    html.append("</a>");
                }
            }
            html.append("</div>");
        }

        // A single separator comes before the action buttons when at least one is shown, and a
        // line break separates them only when both are shown.
        if (selectLinkEnabled || shareLinkEnabled) {
            html.append("<hr class=\"sep\" />");
        }
        if (selectLinkEnabled) {
            // selection
            html.append("<div class=\"item-programme\">");
            html.append("<a onclick=\"mbdx.toggleSelection();\">");
            html.append("<div style=\"width:100%;\">");
            // The label reflects the current flag. toggleSelection rebuilds the page, so the label
            // flips after each tap.
            if (mEvent.isSelected()) {
                html.append(res.getString(R.string.selection_remove));
            } else {
                html.append(res.getString(R.string.selection_add));
            }
            html.append("</div></a>");
            html.append("</div>");
        }

        // partage
        if (selectLinkEnabled && shareLinkEnabled){
            html.append("<br />");
        }
        if (shareLinkEnabled) {
            html.append("<div class=\"item-programme\">");
            html.append("<a onclick=\"mbdx.shareEvent();\">");
            html.append("<div style=\"width:100%;\">");
            html.append(res.getString(R.string.share));
            html.append("</div>");
            html.append("</a>");
            html.append("</div>");
        }

        // Footer
        html.append("<hr class=\"sep\" />");
        html.append("<div class=\"copyright\">");
        html.append("daldetro.fr &copy; Mairie de Bordeaux");
        html.append("</div>");

        html.append("</div>"); // content_abordeaux
        html.append("</div>"); // interface
        html.append("</body>");
        html.append("</html>"); // fin de page

        webView.loadDataWithBaseURL("file:///android_asset/html/blank.html",
                html.toString(), "text/html", "UTF-8", null);

        // Each render is tracked as "event/<id>/<title>", which includes re-renders after a
        // selection toggle.
        trackPageView("event/" + mEvent.getId() + "/" + mEvent.getTitre());
    }

    /**
     * Builds the organiser markup in order: name, description, address, phone, mail, site and
     * comment. Each part appears only when it is not empty. An empty buffer tells displayEvent to
     * drop the section.
     */
    private StringBuilder getOrganisateurHtml(AgendaOrganisateur organisateur) {
        final StringBuilder html = new StringBuilder();
        if (!TextUtils.isEmpty(organisateur.getNom())) {
            html.append(organisateur.getNom());
            html.append("<br />");
        }
        if (!TextUtils.isEmpty(organisateur.getDescription())){
            html.append(organisateur.getDescription());
            html.append("<br />");
        }
        if (organisateur.getAdresse() != null) {
            // appendAdresse may write nothing, so comparing lengths adds the trailing break only
            // when at least one address line was written.
            int size = html.length();
            appendAdresse(html, organisateur.getAdresse());
            if (size < html.length()) {
                html.append("<br />");
            }
        }
        final AgendaContact contact = organisateur.getContact();
        final String telephone = contact.getTelephone();
        final String mail = contact.getMail();
        final String siteWeb = contact.getSiteWeb();
        if (!TextUtils.isEmpty(telephone)) {
            // Each contact entry is a span with a fixed French label; when comm links are on, the
            // value is wrapped in a tel:, mailto: or web anchor.
            html.append("<span class=\"lnk\">Tel : ");
            if (commLinksEnabled) {
                html.append("<a href=\"tel:").append(telephone).append("\">");
            }
            html.append(telephone);
            if (commLinksEnabled) {
                html.append("</a>");
            }
            html.append("</span>");
        }
        if (!TextUtils.isEmpty(mail)) {
            html.append("<span class=\"lnk\">Courriel : ");
            if (commLinksEnabled) {
                html.append("<a href=\"mailto:").append(mail).append("\">");
            }
            html.append(mail);
            if (commLinksEnabled) {
                html.append("</a>");
            }
            html.append("</span>");
        }
        if (!TextUtils.isEmpty(siteWeb)) {
            html.append("<span class=\"lnk\">Site : ");
            if (commLinksEnabled) {
                String siteWebUrl;
                if (siteWeb.startsWith("http")) {
                    siteWebUrl = siteWeb;
                } else {
                    siteWebUrl = "http://"+siteWeb;
                }
                html.append("<a href=\"").append(siteWebUrl).append("\">");
            }
            html.append(siteWeb);
            if (commLinksEnabled) {
                html.append("</a>");
            }
            html.append("</span>");
        }
        if (!TextUtils.isEmpty(organisateur.getCommentaire())) {
            html.append(organisateur.getCommentaire());
        }
        return html;
    }

    /**
     * Each address line starts with a break, so the output can follow text on the same line. A
     * null address or all-empty fields write nothing.
     */
    private void appendAdresse(StringBuilder html, AgendaAdresse adresse) {
        if (adresse != null) {
            if (!TextUtils.isEmpty(adresse.getAdresse1())) {
                html.append("<br />");
                html.append(adresse.getAdresse1());
            }
            if (!TextUtils.isEmpty(adresse.getAdresse2())) {
                html.append("<br />");
                html.append(adresse.getAdresse2());
            }
            if (!TextUtils.isEmpty(adresse.getAdresse3())) {
                html.append("<br />");
                html.append(adresse.getAdresse3());
            }
            // The postal code and locality share one line. For example, code "33000" and locality
            // "Town" give "<br />33000&nbsp;Town", while the locality alone gives "<br />Town".
            final boolean codePostal;
            if (!TextUtils.isEmpty(adresse.getCodePostal())) {
                codePostal = true;
            } else {
                codePostal = false;
            }
            if (codePostal) {
                html.append("<br />");
                html.append(adresse.getCodePostal());
            }
            if (!TextUtils.isEmpty(adresse.getLocalite())) {
                if (codePostal) {
                    html.append("&nbsp;");
                } else {
                    html.append("<br />");
                }
                html.append(adresse.getLocalite());
            }
        }
    }

    /**
     * Writes the formatted date, then " à " and the hour if one is set, then a space and the
     * comment if there is one. Callers choose the pattern and add any line break.
     */
    private void appendAgendaDate(StringBuilder html, DateFormat df, AgendaDate agDate) {
        final Date date = agDate.getDate();
        html.append(df.format(date));

        if (agDate.getHeure() != null) {
            html.append(" à ").append(agDate.getHeure());
        }

        if (agDate.getCommentaire() != null) {
            html.append(" ").append(agDate.getCommentaire());
        }
    }

    private void appendDatesLibelle(StringBuilder html) {
        final Date now = new Date();
        final Date debut = mEvent.getDateDebut();
        final Date fin = mEvent.getDateFin();

        // No dates give no label; a start without an end reads as that day, an end without a
        // start as "Jusqu'au".
        if (debut == null && fin == null) {
            return;
        }
        // A start equal to the end is also shown as that single day.
        if (fin == null || fin.equals(debut)) {
            final DateFormat df = new SimpleDateFormat("'Le' dd/MM/yyyy");
            df.setTimeZone(TZ);
            html.append(df.format(debut));

        } else {
            final DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            df.setTimeZone(TZ);

            // The "from … to" range is used only while the event has not started yet. Once now is
            // on or after the start, only the end date is shown.
            if (debut != null && now.before(debut)) {
                html.append("Du ").append(df.format(debut));
                html.append(" au ").append(df.format(fin));
            } else {
                html.append("Jusqu'au ").append(df.format(fin));
            }
        }
    }

    /**
     * Analytics are finished before the database helpers are closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishAnalytics();
        closeDataHelpers();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, MENU_MAIN, 0, getText(R.string.menu_main))
            .setIcon(R.drawable.ic_menu_home);
        MenuItem item = menu.add(0, MENU_SELECTIONS, 0, getText(R.string.my_selection));
        item.setIcon(android.R.drawable.ic_menu_slideshow);
        if (mEvent.isSelected()) {
            menu.add(0, MENU_SELECTION, 0, getText(R.string.selection_remove))
                .setIcon(R.drawable.ic_menu_remove);
        } else{
            menu.add(0, MENU_SELECTION, 0, getText(R.string.selection_add))
                .setIcon(android.R.drawable.ic_menu_add);
        }
        menu.add(0, MENU_SHARE, 0, getText(R.string.share))
            .setIcon(android.R.drawable.ic_menu_share);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any id other than the four menu ids returns false, which reports the item as not
        // handled.
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_MAIN: {
                startMainActivity();
                break;
            }

            case MENU_SELECTION: {
                toggleSelection();
                break;
            }

            case MENU_SELECTIONS: {
                startSelectedActivity();
                break;
            }

            case MENU_SHARE: {
                shareEvent();
                break;
            }

            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Opens the user's selection screen with the open user-data helper, and logs the tap against
     * this event's id.
     */
    private void startSelectedActivity() {
        ActivityUtils.startSelectionActivity(this, mUserDataHelper);
        trackEvent("Event", "Selection", mEvent.getId(), 0L);
    }

    /**
     * The URI comes from the geo: string built in displayEvent. The tap is tracked whether or not
     * an application opened it.
     */
    private void locateOnMaps(String mapsUrl) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl)));
        } catch (ActivityNotFoundException e) {
            // no application shows geo URIs: the tap opens nothing
        }
        trackEvent("Event", "LocateOnMaps", mEvent.getId(), 0L);
    }

    /**
     * The whole page is rebuilt after the toggle so the selection button shows the new state; the
     * menu picks up the new state the next time it is prepared.
     */
    private void toggleSelection() {
        SelectionUtils.toggleSelection(this, mEvent, mUserDataHelper);
        displayEvent();
        trackEvent("Event", "ToggleSelection", mEvent.getId(), 0L);
    }

    /**
     * Hands the current event to the shared helper and tracks the share.
     */
    private void shareEvent() {
        ActivityUtils.shareEvent(this, mEvent);
        trackEvent("Event", "Share", mEvent.getId(), 0L);
    }

    /**
     * Methods called from page JavaScript through the "mbdx" name. Each one only posts a runnable
     * to mHandler, so the real work runs on the main thread where activities can be started and
     * views touched.
     */
    final class EventJavaScriptInterface {
        @JavascriptInterface
        public void showEvent(final String eventPK) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(EventActivity.this, EventActivity.class);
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
                    Intent intent = new Intent(EventActivity.this, EventListActivity.class);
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
        public void locateOnMaps(final String mapsUrl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    EventActivity.this.locateOnMaps(mapsUrl);
                }
            });
        }

        @JavascriptInterface
        public void toggleSelection() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    EventActivity.this.toggleSelection();
                }
            });
        }

        @JavascriptInterface
        public void shareEvent() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    EventActivity.this.shareEvent();
                }
            });
        }
    }
}
