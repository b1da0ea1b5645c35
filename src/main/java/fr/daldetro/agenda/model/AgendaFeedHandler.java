/*
 * Streams an agenda XML export through SAX, building event types, audiences, places, organisers
 * and events and inserting each one into storage through the data helper as soon as its closing
 * tag arrives. The same objects, plus the deleted ids listed in the export, are gathered in an
 * AgendaFeed that getFeed returns after the parse. The int field traitement works as a state
 * machine: startElement moves it into a top-level section or into a sub-section of an event, and
 * endElement moves it back on the matching closing tag, so a tag name shared by several sections
 * is routed by state. Text is collected in one StringBuilder that startElement clears and
 * characters appends to, and endElement reads it for leaf values. Inserts run inside transactions
 * opened in startDocument, committed in batches by saveData and closed in endDocument.
 */
package fr.daldetro.agenda.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the state of one parse in its fields. startDocument resets the feed, the state and the
 * counter but not the current* objects, which each section recreates before filling them.
 */
public class AgendaFeedHandler extends DefaultHandler
{

	/**
	 * Used only at debug level, to report an entity whose insert or feed registration threw.
	 */
	private static final Logger LOG = LoggerFactory.getLogger("AgendaFeedHandler");
	/**
	 * One static instance shared by every handler. It is used only by parseDate for the
	 * day/month/year text of dateEvenement entries.
	 */
	private static final DateFormat DF = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Tag names are compared case-insensitively. Names that occur in several sections, such as
	 * libelle, titre, dateDebut, url or id, are told apart by the value of traitement when the tag
	 * is seen.
	 */
	private static final String DOCUMENT = "document";
	private static final String TYPES = "typesEvenement";
	private static final String PUBLICS = "typesPublic";
	private static final String LIEUX = "lieux";
	private static final String ORGANISATEURS = "organisateurs";
	private static final String EVENEMENTS = "evenements";
	private static final String SUPPRIMES = "elementsSupprimes";
	private static final String PUBLIC_SUPPRIME = "typePublicSupp";
	private static final String TYPE_SUPPRIME = "typeEvenementSupp";
	private static final String LIEU_SUPPRIME = "lieuSupp";
	private static final String ORGANISATEUR_SUPPRIME = "organisateurSupp";
	private static final String EVENEMENT_SUPPRIME = "evenementSupp";
	private static final String TYPE = "typeEvenement";
	private static final String PUBLIC = "typePublic";
	private static final String LIEU = "lieu";
	private static final String ORGANISATEUR = "organisateur";
	private static final String EVENEMENT = "evenement";
	private static final String LIENS_SAVOIR_PLUS = "liensEnSavoirPlus";
	private static final String LIENS_BILLETERIE = "liensBilletterie";
	private static final String LOCATIONS_RESERVATIONS = "locationsReservations";
	private static final String CONTACT = "contact";
	private static final String LIEN = "lien";
	private static final String PARAGRAPHE = "paragraphe";
	private static final String PARAGRAPHES = "paragraphes";
	private static final String UNE = "une";
	private static final String PHOTO = "photo";
	private static final String DATES_LISTE_INFOPRAT = "listeDatesDansInfosPratiques";
	private static final String LIBELLES = "libelles";
	private static final String ID = "id";
	private static final String ID_PERE = "idPere";
	private static final String LIBELLE = "libelle";
	private static final String ADRESSE = "adresse";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String ADRESSE1 = "adresse1";
	private static final String ADRESSE2 = "adresse2";
	private static final String ADRESSE3 = "adresse3";
	private static final String CODE_POSTAL = "codePostal";
	private static final String NOM = "nom";
	private static final String COPYRIGHT = "copyright";
	private static final String LEGENDE = "legende";
	private static final String URL = "url";
	private static final String LOCALITE = "localite";
	private static final String QUARTIER = "quartier";
	private static final String DESCRIPTION = "description";
	private static final String SITE_WEB = "siteWeb";
	private static final String TELEPHONE = "tel";
	private static final String MAIL = "mail";
	private static final String DATES_EVENEMENT = "datesEvenement";
	private static final String TARIFS = "tarifs";
	private static final String ACCES_HANDICAPES = "accesHandicapes";
	private static final String ENTREE_LIBRE = "entreLibre";
	private static final String RESUME = "resume";
	private static final String TITRE = "titre";
	private static final String SOUS_TITRE = "sousTitre";
	private static final String ID_PUBLIC = "idTypePublic";
	private static final String ID_TYPE = "idTypeEvenement";
	private static final String ID_ORGANISATEUR = "idOrganisateur";
	private static final String ID_LIEU = "idLieu";
	private static final String ID_EVT_PERE = "idEvenementPere";
	private static final String DATE_DEBUT = "dateDebut";
	private static final String DATE_FIN = "dateFin";
	private static final String DATES_INFOPRAT = "datesDansInfosPratiques";
	private static final String DATES_INFO = "infoDate";
	private static final String LIEU_COMMENTAIRE = "commentaireLieu";
	private static final String TEXTE = "texte";
	private static final String AFFICHAGE = "affichage";
	private static final String DATE = "date";
	private static final String HEURE = "heure";
	private static final String PRIORITE = "priorite";

	private static final String DATE_EVENEMENT = "dateEvenement";
	private static final String UNES = "unes";

	/**
	 * States 2 to 7 are entered from DOING_DOCUMENT and return to it. States 8 to 13 are entered
	 * only from DOING_EVENEMENTS and return there, so an event's sub-elements never reach the
	 * event-field branches.
	 */
	private static final int DOING_ROOT = 0;
	private static final int DOING_DOCUMENT = 1;
	private static final int DOING_TYPES = 2;
	private static final int DOING_PUBLICS = 3;
	private static final int DOING_LIEUX = 4;
	private static final int DOING_ORGANISATEURS = 5;
	private static final int DOING_EVENEMENTS = 6;
	private static final int DOING_SUPPRIMES = 7;
	private static final int DOING_LIENS_SAVOIR_PLUS = 8;
	private static final int DOING_LIENS_BILLETERIE = 9;
	private static final int DOING_DATES_EVENEMENT = 10;
	private static final int DOING_PARAGRAPHES = 11;
	private static final int DOING_UNES = 12;
	private static final int DOING_PHOTO = 13;

	/**
	 * Number of counted inserts after which saveData commits and opens the next transaction.
	 */
	private static final int MAX_FLUSH_SIZE = 100;
	/**
	 * The handler only drives the helper's transaction calls and per-entity inserts. How rows are
	 * stored is up to the helper.
	 */
	private final AgendaDataHelper mDataHelper;
	/**
	 * Replaced by a new AgendaFeed at each startDocument, so it stays null until a parse has
	 * begun.
	 */
	private AgendaFeed feed;
	/**
	 * Each current* object is created on its opening tag, filled by child end tags, and handed on
	 * and set to null on its closing tag. A child tag met while its holder is null throws
	 * NullPointerException out of endElement.
	 */
	private AgendaEvenement currentEvenement;
	private AgendaOrganisateur currentOrganisateur;
	private AgendaContact currentContact;
	private AgendaLieu currentLieu;
	private AgendaType currentType;
	private AgendaPublic currentPublic;
	private AgendaPhoto currentPhoto;
	// current parsing state, one of the DOING_* values
	private int traitement;
	private Paragraphe currentParagraphe;
	/**
	 * Holds one label while its text is read. The lg attribute is stored at start, and the text is
	 * stored at end.
	 */
	private MultiLangString currentMLString;
	/**
	 * Created by a libelles start tag and attached to the current type or audience when libelles
	 * ends. A libelle end outside libelles finds it null.
	 */
	private List<MultiLangString> currentLibelles;
	private AgendaAdresse currentAdresse;
	private AgendaLien currentLien;
	private AgendaUne currentUne;
	private AgendaDate currentDate;
	/**
	 * Cleared at every start tag, so at a leaf's end tag it holds exactly that leaf's text. At a
	 * parent's end tag it holds only the text that follows its last child's start.
	 */
	private final StringBuilder builder;
	/**
	 * Zero means no transaction is open. After the first saveData it runs from 1 to
	 * MAX_FLUSH_SIZE.
	 */
	private int mFlushCounter;

	/**
	 * No transaction is opened here. That waits for startDocument.
	 */
	public AgendaFeedHandler(AgendaDataHelper dataHelper) {
		super();
		mDataHelper = dataHelper;
		builder = new StringBuilder();
	}

	/**
	 * Holds only the entities whose insert succeeded, plus every deletion id seen, in document
	 * order.
	 */
	public AgendaFeed getFeed() {
		return feed;
	}


	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh feed per parse keeps results from a previous document out of this one.
		feed = new AgendaFeed();
		this.traitement = DOING_ROOT;
		this.mFlushCounter = 0;
		// Opens the first transaction before any insert, leaving the counter at 1.
		saveData();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		// Commits the last, partly filled batch. SAX stops the parse without calling endDocument
		// when a callback throws, so this final commit happens only on a completed parse.
		commitTransaction();
	}

	// Groups inserts into transactions, committing once MAX_FLUSH_SIZE inserts have been counted
	private void saveData() {
		// startDocument moves the counter from 0 to 1 and opens the first transaction. Each
		// successful insert then adds one, so the 100th insert finds 100, commits and begins the
		// next transaction, in which the 101st insert runs.
		if (mFlushCounter == 0) {
			mDataHelper.beginTransaction();
			mFlushCounter++;
		}
		else if (mFlushCounter < MAX_FLUSH_SIZE) {
			mFlushCounter++;
		}
		else {
			commitTransaction();
			saveData();
		}
	}

	/**
	 * setTransactionSuccessful is called before endTransaction. Resetting the counter to 0 makes
	 * the next saveData open a new transaction rather than count into a closed one.
	 */
	private void commitTransaction() {
		mDataHelper.setTransactionSuccessful();
		mDataHelper.endTransaction();
		mFlushCounter = 0;
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Without this reset, text from earlier siblings and surrounding whitespace would be
		// prepended to this element's value.
		builder.setLength(0);
		// SAX gives an empty localName when the parser is not namespace-aware. The qualified name
		// is used instead, so both parser setups match the same constants.
		if ("".equals(localName))
			localName = qName;
		String value;
		switch (traitement) {
			case DOING_ROOT:
				// Anything before the document element is ignored, and every later state is
				// reached only through it.
				if (localName.equalsIgnoreCase(DOCUMENT))
					traitement = DOING_DOCUMENT;
				break;
			case DOING_DOCUMENT:
				// Section tags are recognised only at document level. Any other tag at this level
				// is ignored.
				if (localName.equalsIgnoreCase(EVENEMENTS))
					traitement = DOING_EVENEMENTS;
				else if (localName.equalsIgnoreCase(ORGANISATEURS))
					traitement = DOING_ORGANISATEURS;
				else if (localName.equalsIgnoreCase(LIEUX))
					traitement = DOING_LIEUX;
				else if (localName.equalsIgnoreCase(TYPES))
					traitement = DOING_TYPES;
				else if (localName.equalsIgnoreCase(PUBLICS))
					traitement = DOING_PUBLICS;
				else if (localName.equalsIgnoreCase(SUPPRIMES))
					traitement = DOING_SUPPRIMES;
				break;
			case DOING_TYPES:
				// A libelle start records the language from the lg attribute, and its text is
				// stored when the element ends.
				if (localName.equalsIgnoreCase(LIBELLE)) {
					currentMLString = new MultiLangString();
					value = attributes.getValue("lg");
					currentMLString.setLanguage(value);
				}
				else if (localName.equalsIgnoreCase(LIBELLES))
					currentLibelles = new ArrayList<>();
				else if (localName.equalsIgnoreCase(TYPE)) {
					currentType = new AgendaType();
					value = attributes.getValue(ID);
					// Type ids are integers, unlike the string ids of the other entities. A
					// non-numeric id attribute throws NumberFormatException out of startElement,
					// which ends the parse. Without the attribute the id comes from the id child
					// element, which also overrides this value.
					if (value != null)
						currentType.setId(Integer.parseInt(value));
				}
				break;
			case DOING_PUBLICS:
				if (localName.equalsIgnoreCase(LIBELLE)) {
					currentMLString = new MultiLangString();
					value = attributes.getValue("lg");
					currentMLString.setLanguage(value);
				}
				else if (localName.equalsIgnoreCase(LIBELLES))
					currentLibelles = new ArrayList<>();
				else if (localName.equalsIgnoreCase(PUBLIC)) {
					currentPublic = new AgendaPublic();
					// The id attribute may be absent, in which case null is stored. A later id
					// child element replaces it.
					value = attributes.getValue(ID);
					currentPublic.setId(value);
				}
				break;
			case DOING_LIEUX:
				if (localName.equalsIgnoreCase(LIEU)) {
					currentLieu = new AgendaLieu();
					value = attributes.getValue(ID);
					currentLieu.setId(value);
				}
				else if (localName.equalsIgnoreCase(ADRESSE))
					currentAdresse = new AgendaAdresse();
				break;
			case DOING_ORGANISATEURS:
				if (localName.equalsIgnoreCase(ORGANISATEUR)) {
					currentOrganisateur = new AgendaOrganisateur();
					value = attributes.getValue(ID);
					currentOrganisateur.setId(value);
				}
				else if (localName.equalsIgnoreCase(ADRESSE))
					currentAdresse = new AgendaAdresse();
				else if (localName.equalsIgnoreCase(CONTACT))
					currentContact = new AgendaContact();
				break;
			case DOING_EVENEMENTS:
				// Sub-section tags switch the state so that their children, like titre inside a
				// paragraph or dateDebut inside une, are not taken as fields of the event.
				if (localName.equalsIgnoreCase(DATES_EVENEMENT))
					traitement = DOING_DATES_EVENEMENT;
				else if (localName.equalsIgnoreCase(PARAGRAPHES))
					traitement = DOING_PARAGRAPHES;
				else if (localName.equalsIgnoreCase(PHOTO)) {
					// The photo object is created here because DOING_PHOTO has no startElement
					// branch. Its children are leaves handled only at their end.
					currentPhoto = new AgendaPhoto();
					traitement = DOING_PHOTO;
				}
				else if (localName.equalsIgnoreCase(LIENS_SAVOIR_PLUS))
					traitement = DOING_LIENS_SAVOIR_PLUS;
				else if (localName.equalsIgnoreCase(LIENS_BILLETERIE))
					traitement = DOING_LIENS_BILLETERIE;
				else if (localName.equalsIgnoreCase(UNES))
					traitement = DOING_UNES;
				else if (localName.equalsIgnoreCase(EVENEMENT)) {
					// The id attribute may be null. An id child element, if present, overrides it
					// in endElement.
					currentEvenement = new AgendaEvenement(true);
					value = attributes.getValue(ID);
					currentEvenement.setId(value);
				}
				break;
			case DOING_SUPPRIMES:
				// Deletion entries carry their id only in an attribute. If the attribute is
				// missing, getValue returns null and that null is passed to the feed.
				if (localName.equalsIgnoreCase(TYPE_SUPPRIME)) {
					value = attributes.getValue(ID);
					feed.addTypeSupprime(value);
				}
				else if (localName.equalsIgnoreCase(PUBLIC_SUPPRIME)) {
					value = attributes.getValue(ID);
					feed.addPublicSupprime(value);
				}
				else if (localName.equalsIgnoreCase(LIEU_SUPPRIME)) {
					value = attributes.getValue(ID);
					feed.addLieuSupprime(value);
				}
				else if (localName.equalsIgnoreCase(ORGANISATEUR_SUPPRIME)) {
					value = attributes.getValue(ID);
					feed.addOrganisateurSupprime(value);
				}
				else if (localName.equalsIgnoreCase(EVENEMENT_SUPPRIME)) {
					value = attributes.getValue(ID);
					feed.addEvenementSupprime(value);
				}
				break;
			case DOING_LIENS_SAVOIR_PLUS:
			// Both link lists share this start branch. The list the link joins is chosen in
			// endElement by the current state.
			case DOING_LIENS_BILLETERIE:
				if (localName.equalsIgnoreCase(LIEN))
					currentLien = new AgendaLien();
				break;
			case DOING_DATES_EVENEMENT:
				if (localName.equalsIgnoreCase(DATE_EVENEMENT))
					currentDate = new AgendaDate();
				break;
			case DOING_PARAGRAPHES:
				if (localName.equalsIgnoreCase(PARAGRAPHE))
					currentParagraphe = new Paragraphe();
				break;
			case DOING_UNES:
				if (localName.equalsIgnoreCase(UNE))
					currentUne = new AgendaUne();
				break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if ("".equals(localName))
			localName = qName;
		switch (traitement) {
			case DOING_DOCUMENT:
				if (localName.equalsIgnoreCase(DOCUMENT))
					traitement = DOING_DOCUMENT;
				break;
			case DOING_TYPES:
				// The insert runs first. If it throws, the type is not added to the feed, the
				// batch counter is not advanced, the error is logged at debug, and the parse goes
				// on with the next element.
				if (localName.equalsIgnoreCase(TYPE)) {
					try {
						mDataHelper.insertType(currentType);
						feed.addType(currentType);
						saveData();
					}
					catch (Exception e) {
						int id = currentType.getId();
						LOG.debug(localName + " - " + id + " : " + e.toString());
					}
					// Cleared whether or not the insert succeeded, so a failed type cannot receive
					// later children.
					currentType = null;
				}
				else if (localName.equalsIgnoreCase(LIBELLE)) {
					// The libelle must sit inside a libelles wrapper, otherwise currentLibelles is
					// null here.
					currentMLString.setValue(builder.toString());
					currentLibelles.add(currentMLString);
					currentMLString = null;
				}
				else if (localName.equalsIgnoreCase(LIBELLES)) {
					currentType.setLibelles(currentLibelles);
					currentLibelles = null;
				}
				else if (localName.equalsIgnoreCase(ID))
					currentType.setId(Integer.parseInt(builder.toString()));
				else if (localName.equalsIgnoreCase(ID_PERE))
					currentType.setIdPere(Integer.parseInt(builder.toString()));
				else if (localName.equalsIgnoreCase(TYPES))
					traitement = DOING_DOCUMENT;
				break;
			case DOING_PUBLICS:
				// Same sequence as for types: insert, add to feed, count. Failures are logged and
				// dropped.
				if (localName.equalsIgnoreCase(PUBLIC)) {
					try {
						mDataHelper.insertPublic(currentPublic);
						feed.addPublic(currentPublic);
						saveData();
					}
					catch (Exception e) {
						String id = currentPublic.getId();
						LOG.debug(localName + " - " + id + " : " + e.toString());
					}
					currentPublic = null;
				}
				else if (localName.equalsIgnoreCase(LIBELLE)) {
					currentMLString.setValue(builder.toString());
					currentLibelles.add(currentMLString);
					currentMLString = null;
				}
				else if (localName.equalsIgnoreCase(LIBELLES)) {
					currentPublic.setLibelles(currentLibelles);
					currentLibelles = null;
				}
				else if (localName.equalsIgnoreCase(ID))
					currentPublic.setId(builder.toString());
				else if (localName.equalsIgnoreCase(PUBLICS))
					traitement = DOING_DOCUMENT;
				break;
			case DOING_LIEUX:
				// By this point the adresse child has already been attached, because its closing
				// tag comes first.
				if (localName.equalsIgnoreCase(LIEU)) {
					try {
						mDataHelper.insertLieu(currentLieu);
						feed.addLieu(currentLieu);
						saveData();
					}
					catch (Exception e) {
						String id = currentLieu.getId();
						LOG.debug(localName + " - " + id + " : " + e.toString());
					}
					currentLieu = null;
				}
				else if (localName.equalsIgnoreCase(ADRESSE)) {
					currentLieu.setAdresse(currentAdresse);
					currentAdresse = null;
				}
				else if (localName.equalsIgnoreCase(ADRESSE1))
					currentAdresse.setAdresse1(builder.toString());
				else if (localName.equalsIgnoreCase(ADRESSE2))
					currentAdresse.setAdresse2(builder.toString());
				else if (localName.equalsIgnoreCase(ADRESSE3))
					currentAdresse.setAdresse3(builder.toString());
				else if (localName.equalsIgnoreCase(CODE_POSTAL))
					currentAdresse.setCodePostal(builder.toString());
				else if (localName.equalsIgnoreCase(LOCALITE))
					currentAdresse.setLocalite(builder.toString());
				else if (localName.equalsIgnoreCase(LATITUDE)) {
					// Float.parseFloat accepts a dot decimal, so "45.76" gives 45.76f. "45,76" or
					// empty text throws and stores 0, which cannot be told apart from a real zero
					// coordinate.
					try {
						float latitude = Float.parseFloat(builder.toString());
						currentAdresse.setLatitude(latitude);
					}
					catch (Exception e) {
						currentAdresse.setLatitude(0);
					}
				}
				else if (localName.equalsIgnoreCase(LONGITUDE)) {
					try {
						float longitude = Float.parseFloat(builder.toString());
						currentAdresse.setLongitude(longitude);
					}
					catch (Exception e) {
						currentAdresse.setLongitude(0);
					}
				}
				else if (localName.equalsIgnoreCase(QUARTIER))
					currentLieu.setQuartier(builder.toString());
				else if (localName.equalsIgnoreCase(ACCES_HANDICAPES)) {
					// The match is exact and case-sensitive, so "True", "1" or padded text all
					// give false.
					boolean handi = "true".equals(builder.toString());
					currentLieu.setAccesHandicapes(handi);
				}
				else if (localName.equalsIgnoreCase(NOM))
					currentLieu.setNom(builder.toString());
				else if (localName.equalsIgnoreCase(ID))
					currentLieu.setId(builder.toString());
				else if (localName.equalsIgnoreCase(LIEUX))
					traitement = DOING_DOCUMENT;
				break;
			case DOING_ORGANISATEURS:
				// Contact and address children have already been attached by their own end tags
				// before this insert runs.
				if (localName.equalsIgnoreCase(ORGANISATEUR)) {
					try {
						mDataHelper.insertOrganisateur(currentOrganisateur);
						feed.addOrganisateur(currentOrganisateur);
						saveData();
					}
					catch (Exception e) {
						String id = currentOrganisateur.getId();
						LOG.debug(localName + " - " + id + " : " + e.toString());
					}
					currentOrganisateur = null;
				}
				else if (localName.equalsIgnoreCase(ADRESSE)) {
					currentOrganisateur.setAdresse(currentAdresse);
					currentAdresse = null;
				}
				else if (localName.equalsIgnoreCase(CODE_POSTAL))
					currentAdresse.setCodePostal(builder.toString());
				else if (localName.equalsIgnoreCase(ADRESSE1))
					currentAdresse.setAdresse1(builder.toString());
				else if (localName.equalsIgnoreCase(ADRESSE2))
					currentAdresse.setAdresse2(builder.toString());
				else if (localName.equalsIgnoreCase(ADRESSE3))
					currentAdresse.setAdresse3(builder.toString());
				else if (localName.equalsIgnoreCase(LOCALITE))
					currentAdresse.setLocalite(builder.toString());
				else if (localName.equalsIgnoreCase(LATITUDE)) {
					try {
						float latitude = Float.parseFloat(builder.toString());
						currentAdresse.setLatitude(latitude);
					}
					catch (Exception e) {
						currentAdresse.setLatitude(0);
					}
				}
				else if (localName.equalsIgnoreCase(LONGITUDE)) {
					try {
						float longitude = Float.parseFloat(builder.toString());
						currentAdresse.setLongitude(longitude);
					}
					catch (Exception e) {
						currentAdresse.setLongitude(0);
					}
				}
				else if (localName.equalsIgnoreCase(CONTACT)) {
					currentOrganisateur.setContact(currentContact);
					currentContact = null;
				}
				else if (localName.equalsIgnoreCase(MAIL))
					currentContact.setMail(builder.toString());
				else if (localName.equalsIgnoreCase(TELEPHONE))
					currentContact.setTelephone(builder.toString());
				else if (localName.equalsIgnoreCase(SITE_WEB))
					currentContact.setSiteWeb(builder.toString());
				else if (localName.equalsIgnoreCase(DESCRIPTION))
					currentOrganisateur.setDescription(builder.toString());
				else if (localName.equalsIgnoreCase(NOM))
					currentOrganisateur.setNom(builder.toString());
				else if (localName.equalsIgnoreCase(ID))
					currentOrganisateur.setId(builder.toString());
				else if (localName.equalsIgnoreCase(ORGANISATEURS))
					traitement = DOING_DOCUMENT;
				break;
			case DOING_EVENEMENTS:
				// Sub-sections end before the event does, so dates, paragraphs, photo, links and
				// front-page entries are already attached when the insert runs.
				if (localName.equalsIgnoreCase(EVENEMENT)) {
					try {
						mDataHelper.insertEvenement(currentEvenement);
						feed.addEvenement(currentEvenement);
						saveData();
					}
					catch (Exception e) {
						String id = currentEvenement.getId();
						LOG.debug(localName + " - " + id + " : " + e.toString());
					}
					currentEvenement = null;
				}
				else if (localName.equalsIgnoreCase(ID_TYPE))
					currentEvenement.setIdType(builder.toString());
				else if (localName.equalsIgnoreCase(ID_PUBLIC))
					currentEvenement.setIdPublic(builder.toString());
				else if (localName.equalsIgnoreCase(ID_LIEU))
					currentEvenement.setIdLieu(builder.toString());
				else if (localName.equalsIgnoreCase(ID_ORGANISATEUR))
					currentEvenement.setIdOrganisateur(builder.toString());
				else if (localName.equalsIgnoreCase(DATE_DEBUT))
					currentEvenement.setDateDebut(builder.toString());
				else if (localName.equalsIgnoreCase(DATE_FIN))
					currentEvenement.setDateFin(builder.toString());
				else if (localName.equalsIgnoreCase(DATES_INFOPRAT)) {
					boolean dansInfoPrat = "true".equals(builder.toString());
					currentEvenement.setDatesDansInfosPratiques(dansInfoPrat);
				}
				else if (localName.equalsIgnoreCase(DATES_INFO))
					currentEvenement.setInfoDate(builder.toString());
				else if (localName.equalsIgnoreCase(DATES_LISTE_INFOPRAT)) {
					boolean dansListePrat = "true".equals(builder.toString());
					currentEvenement.setDatesListeDansInfosPratiques(dansListePrat);

				}
				else if (localName.equalsIgnoreCase(TITRE))
					currentEvenement.setTitre(builder.toString());
				else if (localName.equalsIgnoreCase(SOUS_TITRE))
					currentEvenement.setSousTitre(builder.toString());
				else if (localName.equalsIgnoreCase(RESUME))
					currentEvenement.setResume(builder.toString());
				else if (localName.equalsIgnoreCase(TARIFS))
					currentEvenement.setTarifs(builder.toString());
				else if (localName.equalsIgnoreCase(LOCATIONS_RESERVATIONS))
					currentEvenement.setLocationsReservations(builder.toString());
				else if (localName.equalsIgnoreCase(ENTREE_LIBRE)) {
					boolean libre = "true".equals(builder.toString());
					currentEvenement.setEntreeLibre(libre);
				}
				else if (localName.equalsIgnoreCase(LIEU_COMMENTAIRE))
					currentEvenement.setCommentaireLieu(builder.toString());
				else if (localName.equalsIgnoreCase(ID_EVT_PERE))
					currentEvenement.setIdPere(builder.toString());
				else if (localName.equalsIgnoreCase(ID))
					currentEvenement.setId(builder.toString());
				else if (localName.equalsIgnoreCase(EVENEMENTS))
					traitement = DOING_DOCUMENT;
				break;
			case DOING_SUPPRIMES:
				// Deletion ids were already recorded at their start tags, so only the closing
				// wrapper matters here.
				if (localName.equalsIgnoreCase(SUPPRIMES))
					traitement = DOING_DOCUMENT;
				break;
			case DOING_LIENS_SAVOIR_PLUS:
				// A link requires an open event. Links outside evenement find currentEvenement
				// null.
				if (localName.equalsIgnoreCase(LIEN)) {
					currentEvenement.addLienEnSavoirPlus(currentLien);
					currentLien = null;
				}
				else if (localName.equalsIgnoreCase(LIBELLE))
					currentLien.setLibelle(builder.toString());
				else if (localName.equalsIgnoreCase(URL))
					currentLien.setUrl(builder.toString());
				else if (localName.equalsIgnoreCase(LIENS_SAVOIR_PLUS))
					traitement = DOING_EVENEMENTS;
				break;
			case DOING_LIENS_BILLETERIE:
				if (localName.equalsIgnoreCase(LIEN)) {
					currentEvenement.addLienBilleterie(currentLien);
					currentLien = null;
				}
				else if (localName.equalsIgnoreCase(LIBELLE))
					currentLien.setLibelle(builder.toString());
				else if (localName.equalsIgnoreCase(URL))
					currentLien.setUrl(builder.toString());
				else if (localName.equalsIgnoreCase(LIENS_BILLETERIE))
					traitement = DOING_EVENEMENTS;
				break;
			case DOING_DATES_EVENEMENT:
				// The date element's text is parsed when it ends. Unparseable text leaves a null
				// date on the entry rather than failing.
				if (localName.equalsIgnoreCase(DATE_EVENEMENT)) {
					currentEvenement.addDate(currentDate);
					currentDate = null;
				}
				else if (localName.equalsIgnoreCase(DATE))
					currentDate.setDate(parseDate(builder.toString()));
				else if (localName.equalsIgnoreCase(HEURE))
					currentDate.setHeure(builder.toString());
				else if (localName.equalsIgnoreCase(AFFICHAGE)) {
					boolean affichage = "true".equals(builder.toString());
					currentDate.setAffichage(affichage);
				}
				else if (localName.equalsIgnoreCase(DATES_EVENEMENT))
					traitement = DOING_EVENEMENTS;
				break;
			case DOING_PARAGRAPHES:
				if (localName.equalsIgnoreCase(PARAGRAPHE)) {
					// The titre and texte tags are read into the paragraph because the state is
					// DOING_PARAGRAPHES. Outside this state the same tags set event fields.
					currentEvenement.addParagraphe(currentParagraphe);
					currentParagraphe = null;
				}
				else if (localName.equalsIgnoreCase(TITRE))
					currentParagraphe.setTitre(builder.toString());
				else if (localName.equalsIgnoreCase(TEXTE))
					currentParagraphe.setTexte(builder.toString());
				else if (localName.equalsIgnoreCase(PARAGRAPHES))
					traitement = DOING_EVENEMENTS;
				break;
			case DOING_UNES:
				if (localName.equalsIgnoreCase(UNE)) {
					currentEvenement.addUne(currentUne);
					currentUne = null;
				}
				else if (localName.equalsIgnoreCase(DATE_DEBUT))
					currentUne.setDateDebut(builder.toString());
				else if (localName.equalsIgnoreCase(DATE_FIN))
					currentUne.setDateFin(builder.toString());
				else if (localName.equalsIgnoreCase(PRIORITE))
					currentUne.setPriorite(builder.toString());
				else if (localName.equalsIgnoreCase(UNES))
					traitement = DOING_EVENEMENTS;
				break;
			case DOING_PHOTO:
				// Photo is a single element rather than a wrapped list, so its own closing tag is
				// what returns the state to DOING_EVENEMENTS.
				if (localName.equalsIgnoreCase(PHOTO)) {
					currentEvenement.setPhoto(currentPhoto);
					currentPhoto = null;
					traitement = DOING_EVENEMENTS;
				}
				else if (localName.equalsIgnoreCase(URL))
					currentPhoto.setUrl(builder.toString());
				else if (localName.equalsIgnoreCase(LEGENDE))
					currentPhoto.setLegende(builder.toString());
				else if (localName.equalsIgnoreCase(COPYRIGHT))
					currentPhoto.setCopyright(builder.toString());
				break;

		}
	}

	/**
	 * Returns null when the text does not match the day/month/year pattern, for example "abc" or
	 * empty text. The exception is swallowed so a bad date does not stop the parse.
	 */
	private Date parseDate(String text) {

		Date date = null;
		try {
			// DateFormat.parse(String) reads from the start of the text and ignores any trailing
			// characters. SimpleDateFormat is lenient by default, so an out-of-range day rolls
			// into the next month instead of failing.
			date = DF.parse(text);
		} catch (ParseException e) {
			
		}
		return date;
	}


	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// A parser may deliver one text node in several chunks, so the text is appended rather
		// than replaced. The whole value is read at the end tag.
		builder.append(ch, start, length);
	}

}
