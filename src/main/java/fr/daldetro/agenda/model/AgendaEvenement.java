/*
 * Holds one agenda event: string ids linking it to a type, public, place, organizer and idPere,
 * descriptive text and detail lists, plus the resolved place, nested events, a selection flag and
 * a cached date label. The String date setters parse dd/MM/yyyy and store null when the text is
 * null or cannot be parsed. getDateLabel builds a display label once and caches it. It uses the
 * single AgendaDate entry when there is exactly one, and otherwise the start and end dates. The
 * add methods need the lists created by the true constructor or supplied by a setter.
 */
package fr.daldetro.agenda.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AgendaEvenement {

	/**
	 * Shared by every instance for the String date setters; with no zone set here, a parsed date
	 * is the start of that day in the JVM default zone.
	 */
	private static final DateFormat DF = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Zone used for every formatted label.
	 */
	private static final TimeZone TZ = TimeZone.getTimeZone("Europe/Paris");

	// basics
	private String id;
	private Integer pk;
	private String titre;
	private String sousTitre;
	private String resume;
	private String idType;
	private String idPublic;
	private String idLieu;
	private String idOrganisateur;
	private String idPere;
	private AgendaPhoto photo;
	private List<Paragraphe> paragraphes;

	// Details
	private String commentaireLieu;
	private List<AgendaUne> unes;
	private Date dateDebut;
	private Date dateFin;
	private List<AgendaDate> dates;
	private String infoDate;
	private boolean datesDansInfosPratiques;
	private boolean datesListeDansInfosPratiques;
	private List<AgendaLien> liensBilleterie;
	private String locationsReservations;
	private String tarifs;
	private boolean entreeLibre;
	private List<AgendaLien> liensEnSavoirPlus;
	private List<AgendaPieceJointe> piecesJointes;
	private String html;
	
	// local
	private AgendaLieu lieu;
	private List<AgendaEvenement> evenements;
	private boolean selected;
	/**
	 * Cache for getDateLabel, null until its first call.
	 */
	private String dateLabel;

	public AgendaEvenement() {
		this(false);
	}

	/**
	 * True creates empty lists for paragraphes, unes, dates, both link lists and attachments.
	 * False, the default, leaves them null, so an add method throws NullPointerException until a
	 * setter supplies that list. unes has no setter, so on such an event addUne never succeeds.
	 */
	public AgendaEvenement(boolean withLists) {
		if (withLists) {
			paragraphes = new ArrayList<Paragraphe>();
			unes = new ArrayList<AgendaUne>();
			dates = new ArrayList<AgendaDate>();
			liensBilleterie = new ArrayList<AgendaLien>();
			liensEnSavoirPlus = new ArrayList<AgendaLien>();
			piecesJointes = new ArrayList<AgendaPieceJointe>();
		}
	}

	public Integer getPK() {
		return pk;
	}

	public void setPK(Integer pk) {
		this.pk = pk;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public String getSousTitre() {
		return sousTitre;
	}

	public void setSousTitre(String sousTitre) {
		this.sousTitre = sousTitre;
	}

	public String getResume() {
		return resume;
	}

	public void setResume(String resume) {
		this.resume = resume;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public String getIdPublic() {
		return idPublic;
	}

	public void setIdPublic(String idPublic) {
		this.idPublic = idPublic;
	}

	public String getIdLieu() {
		return idLieu;
	}

	public void setIdLieu(String idLieu) {
		this.idLieu = idLieu;
	}

	public String getIdOrganisateur() {
		return idOrganisateur;
	}

	public void setIdOrganisateur(String idOrganisateur) {
		this.idOrganisateur = idOrganisateur;
	}

	public String getIdPere() {
		return idPere;
	}

	public void setIdPere(String idPere) {
		this.idPere = idPere;
	}

	public List<Paragraphe> getParagraphes() {
		return paragraphes;
	}

	public void setParagraphes(List<Paragraphe> paragraphes) {
		this.paragraphes = paragraphes;
	}

	public void addParagraphe(Paragraphe paragraphe) {
		this.paragraphes.add(paragraphe);
	}

	public AgendaPhoto getPhoto() {
		return photo;
	}

	public void setPhoto(AgendaPhoto photo) {
		this.photo = photo;
	}

	public String getCommentaireLieu() {
		return commentaireLieu;
	}

	public void setCommentaireLieu(String commentaireLieu) {
		this.commentaireLieu = commentaireLieu;
	}

	public List<AgendaUne> getUnes() {
		return unes;
	}

	public void addUne(AgendaUne une) {
		this.unes.add(une);
	}

	public Date getDateDebut() {
		return dateDebut;
	}

	public void setDateDebut(Date dateDebut) {
		this.dateDebut = dateDebut;
	}

	/**
	 * Null clears the date, and text DF cannot parse also yields null rather than an error, so a
	 * bad value reads like a missing one.
	 */
	public void setDateDebut(String date) {
		if (date == null) {
			this.dateDebut = null;
			return;
		}
		try {
			this.dateDebut = DF.parse(date);
		} catch (ParseException e) {
			this.dateDebut = null;
		}
	}

	public Date getDateFin() {
		return dateFin;
	}

	public void setDateFin(Date dateFin) {
		this.dateFin = dateFin;
	}

	/**
	 * Same rules as setDateDebut(String).
	 */
	public void setDateFin(String date) {
		if (date == null) {
			this.dateFin = null;
			return;
		}

		try {
			this.dateFin = DF.parse(date);
		} catch (ParseException e) {
			this.dateFin = null;
		}

	}
	public List<AgendaDate> getDates() {
		return dates;
	}

	public void addDate(AgendaDate date) {
		this.dates.add(date);
	}

	public void setDates(List<AgendaDate> dates) {
		this.dates = dates;
	}

	public String getInfoDate() {
		return infoDate;
	}

	public void setInfoDate(String infoDate) {
		this.infoDate = infoDate;
	}

	public boolean isDatesDansInfosPratiques() {
		return datesDansInfosPratiques;
	}

	public void setDatesDansInfosPratiques(boolean datesDansInfosPratiques) {
		this.datesDansInfosPratiques = datesDansInfosPratiques;
	}

	public boolean isDatesListeDansInfosPratiques() {
		return datesListeDansInfosPratiques;
	}

	public void setDatesListeDansInfosPratiques(boolean datesListeDansInfosPratiques) {
		this.datesListeDansInfosPratiques = datesListeDansInfosPratiques;
	}

	public List<AgendaLien> getLiensBilleterie() {
		return liensBilleterie;
	}

	public void setLiensBilleterie(List<AgendaLien> liensBilleterie) {
		this.liensBilleterie = liensBilleterie;
	}

	public void addLienBilleterie(AgendaLien lien) {
		this.liensBilleterie.add(lien);
	}

	public String getLocationsReservations() {
		return locationsReservations;
	}

	public void setLocationsReservations(String locationsReservations) {
		this.locationsReservations = locationsReservations;
	}

	public String getTarifs() {
		return tarifs;
	}

	public void setTarifs(String tarifs) {
		this.tarifs = tarifs;
	}

	public boolean isEntreeLibre() {
		return entreeLibre;
	}

	public void setEntreeLibre(boolean entreeLibre) {
		this.entreeLibre = entreeLibre;
	}

	public List<AgendaLien> getLiensEnSavoirPlus() {
		return liensEnSavoirPlus;
	}

	public void setLiensEnSavoirPlus(List<AgendaLien> liensEnSavoirPlus) {
		this.liensEnSavoirPlus = liensEnSavoirPlus;
	}

	public void addLienEnSavoirPlus(AgendaLien lien) {
		this.liensEnSavoirPlus.add(lien);
	}

	public List<AgendaPieceJointe> getPiecesJointes() {
		return piecesJointes;
	}

	public void setPiecesJointes(List<AgendaPieceJointe> piecesJointes) {
		this.piecesJointes = piecesJointes;
	}

	public void addPieceJointe(AgendaPieceJointe jointe) {
		this.piecesJointes.add(jointe);
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public AgendaLieu getLieu() {
		return lieu;
	}

	public void setLieu(AgendaLieu lieu) {
		this.lieu = lieu;
	}

	/**
	 * Without a resolved place this reports 0, the same as a place at distance 0.
	 */
	public float getDistance() {
		if (this.lieu == null)
			return 0;
		return this.lieu.getDistance();
	}

	public List<AgendaEvenement> getEvenements() {
		return evenements;
	}

	public void setEvenements(List<AgendaEvenement> evenements) {
		this.evenements = evenements;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Computed on the first call and cached, so later date changes don't alter it.
	 */
	public String getDateLabel() {
		if (this.dateLabel == null) {
			if (dateDebut != null || dateFin != null) {
				List<AgendaDate> dates = getDates();
				// A single AgendaDate wins over the start and end range; an empty or longer list
				// falls back to the range.
				if (dates != null && dates.size() == 1) {
					// Day and month names come from the JVM default locale.
					DateFormat format = new SimpleDateFormat("EEEE d MMMM yyyy");
					format.setTimeZone(TZ);
					dateLabel = buildAgendaDate(format, dates.get(0));
				} else {
					// A lone start date reads as that day, a lone end date as "Jusqu'au", as on
					// the event page.
					dateLabel = buildDatesLibelle(dateDebut, dateFin != null ? dateFin : dateDebut);
				}
			} else {
				// The empty string is cached too, so an event without dates is not examined again.
				this.dateLabel = "";
			}
		}

		return this.dateLabel;
	}

	/**
	 * Appends the formatted day, then " à " and the time when present, then a space and the
	 * comment when present. For example, a time 20h30 and a comment complet give "<day> à 20h30
	 * complet".
	 */
	private static String buildAgendaDate(DateFormat format, AgendaDate date) {
		StringBuilder builder = new StringBuilder();
		builder.append(format.format(date.getDate()));
		if (date.getHeure() != null) {
			builder.append(" à ");
			builder.append(date.getHeure());
		}
		if (date.getCommentaire() != null) {
			builder.append(" ");
			builder.append(date.getCommentaire());
		}
		return builder.toString();
	}

	/**
	 * Precondition: the end date is non-null; a null start counts as already past. If they are
	 * equal, only the start date is formatted. Otherwise both dates are formatted.
	 */
	private static String buildDatesLibelle(Date dateDebut, Date dateFin) {

		// Si la date de fin est identique à celle de début,
		// on affiche juste "Le date de début".
		// Si la date de début est aujourd'hui ou déjà passée,
		// on affiche juste "Jusqu'au date de fin".
		// Sinon on indique les deux.
		StringBuilder builder = new StringBuilder();

		// Taken at the call, so an event's label depends on when it is first built.
		Date today = new Date();

		// Equal bounds come from getDateLabel when only a start is known; Date.equals compares the
		// millisecond values.
		if (dateFin.equals(dateDebut)) {
			DateFormat format = new SimpleDateFormat("'Le' dd/MM/yyyy");
			format.setTimeZone(TZ);
			builder.append(format.format(dateDebut));
		} else {
			DateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			format.setTimeZone(TZ);
			// before requires the start to be strictly later than now. A start of tomorrow with a
			// later end gives "Du <start> au <end>", while a start parsed as midnight today is
			// already past and gives "Jusqu'au <end>".
			if (dateDebut != null && today.before(dateDebut)) {
				builder.append("Du ");
				builder.append(format.format(dateDebut));
				builder.append(" au ");
				builder.append(format.format(dateFin));

			} else {
				builder.append("Jusqu'au ");
				builder.append(format.format(dateFin));
			}

		}

		return builder.toString();
	}
}
