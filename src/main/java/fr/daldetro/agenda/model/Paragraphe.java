package fr.daldetro.agenda.model;

/**
 * A paragraph of an event description. The texte is HTML.
 */
public class Paragraphe {

	private String titre;
	private String sousTitre;
	private String texte;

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

	public String getTexte() {
		return texte;
	}

	public void setTexte(String texte) {
		this.texte = texte;
	}

}
