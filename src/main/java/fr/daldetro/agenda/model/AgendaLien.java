package fr.daldetro.agenda.model;

/**
 * A link (ticketing or "more info") with its label.
 */
public class AgendaLien {

	private String libelle;
	private String url;

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
