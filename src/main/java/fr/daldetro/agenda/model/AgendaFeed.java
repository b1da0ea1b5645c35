/*
 * Gathers what a feed parse produces: records of each kind (types, publics, lieux, organisateurs,
 * evenements) and, separately, the string ids of records of each kind marked deleted. Every list
 * is created with the object, so the add methods work from the start. They append in call order
 * without removing duplicates. Only the evenements list can be read back; the others surface only
 * as counts in toString.
 */
package fr.daldetro.agenda.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean for agenda feed data
 *
 */
public class AgendaFeed {
	private List<AgendaType> types = new ArrayList<AgendaType>();
	private List<AgendaPublic> publics = new ArrayList<AgendaPublic>();
	private List<AgendaLieu> lieux = new ArrayList<AgendaLieu>();
	private List<AgendaOrganisateur> organisateurs = new ArrayList<AgendaOrganisateur>();
	private List<AgendaEvenement> evenements = new ArrayList<AgendaEvenement>();

	private List<String> typesSupprimes = new ArrayList<String>();
	private List<String> publicsSupprimes = new ArrayList<String>();
	private List<String> lieuxSupprimes = new ArrayList<String>();
	private List<String> organisateursSupprimes = new ArrayList<String>();
	private List<String> evenementsSupprimes = new ArrayList<String>();

	/**
	 * Returns the list itself, so changes made by the caller show in this feed.
	 */
	public List<AgendaEvenement> getEvenements() {
		return evenements;
	}

	public void addType(AgendaType type) {
		this.types.add(type);
	}

	public void addPublic(AgendaPublic agendaPublic) {
		this.publics.add(agendaPublic);
	}

	public void addLieu(AgendaLieu lieu) {
		this.lieux.add(lieu);
	}

	public void addOrganisateur(AgendaOrganisateur organisateur) {
		this.organisateurs.add(organisateur);
	}

	public void addEvenement(AgendaEvenement evenement) {
		this.evenements.add(evenement);
	}
	public void addTypeSupprime(String typeSupprime) {
		this.typesSupprimes.add(typeSupprime);
	}

	public void addPublicSupprime(String publicSupprime) {
		this.publicsSupprimes.add(publicSupprime);
	}

	public void addLieuSupprime(String lieuSupprime) {
		this.lieuxSupprimes.add(lieuSupprime);
	}

	public void addOrganisateurSupprime(String organisateurSupprime) {
		this.organisateursSupprimes.add(organisateurSupprime);
	}

	public void addEvenementSupprime(String evenementSupprime) {
		this.evenementsSupprimes.add(evenementSupprime);
	}

	/**
	 * What was parsed: the number of records of each kind, then of deleted ids of each kind.
	 */
	@Override
	public String toString() {
		// For example, two events and one deleted lieu give "AgendaFeed [types=0, publics=0,
		// lieux=0, organisateurs=0, evenements=2; supprimes: types=0, publics=0, lieux=1,
		// organisateurs=0, evenements=0]".
		return "AgendaFeed [types=" + types.size() + ", publics=" + publics.size()
				+ ", lieux=" + lieux.size() + ", organisateurs=" + organisateurs.size()
				+ ", evenements=" + evenements.size()
				+ "; supprimes: types=" + typesSupprimes.size() + ", publics=" + publicsSupprimes.size()
				+ ", lieux=" + lieuxSupprimes.size() + ", organisateurs=" + organisateursSupprimes.size()
				+ ", evenements=" + evenementsSupprimes.size() + "]";
	}

}
