package fr.daldetro.agenda.model;

import java.util.Date;

/**
 * One occurrence of an event: the day (at midnight), an optional time text and comment, and a
 * display flag.
 */
public class AgendaDate {

	private Date date;
	private String heure;
	private String commentaire;
	private boolean affichage;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getHeure() {
		return heure;
	}

	public void setHeure(String heure) {
		this.heure = heure;
	}

	public String getCommentaire() {
		return commentaire;
	}

	public void setCommentaire(String commentaire) {
		this.commentaire = commentaire;
	}

	public boolean isAffichage() {
		return affichage;
	}

	public void setAffichage(boolean affichage) {
		this.affichage = affichage;
	}

}
