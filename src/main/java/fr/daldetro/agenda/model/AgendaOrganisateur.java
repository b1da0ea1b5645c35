package fr.daldetro.agenda.model;

/**
 * Class implementing an event organiser.
 */
public class AgendaOrganisateur {

	private String id;
	private String nom;
	private String description;
	private String commentaire;
	private AgendaAdresse adresse;
	private AgendaContact contact;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCommentaire() {
		return commentaire;
	}

	public void setCommentaire(String commentaire) {
		this.commentaire = commentaire;
	}

	public AgendaAdresse getAdresse() {
		return adresse;
	}

	public void setAdresse(AgendaAdresse adresse) {
		this.adresse = adresse;
	}

	public AgendaContact getContact() {
		return contact;
	}

	public void setContact(AgendaContact contact) {
		this.contact = contact;
	}

}
