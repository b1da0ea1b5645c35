/*
 * Holds a highlight's priority text and its start and end dates. The dates are parsed from
 * dd/MM/yyyy strings by one formatter shared by all instances, and text that fails to parse leaves
 * the date null. The dates can only be set from strings.
 */
package fr.daldetro.agenda.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class implementing an agenda highlight.
 *
 */
public class AgendaUne {
	private static final DateFormat DF = new SimpleDateFormat("dd/MM/yyyy");

	private String priorite;
	private Date dateDebut;
	private Date dateFin;

	public Date getDateDebut() {
		return dateDebut;
	}

	public void setDateDebut(String dateDebut) {
		try {
			this.dateDebut = DF.parse(dateDebut);
		} catch (ParseException e) {
			this.dateDebut = null;
		}
	}

	public Date getDateFin() {
		return dateFin;
	}

	public void setDateFin(String dateFin) {
		try {
			this.dateFin = DF.parse(dateFin);
		} catch (ParseException e) {
			this.dateFin = null;
		}
	}

	public String getPriorite() {
		return priorite;
	}

	public void setPriorite(String priorite) {
		this.priorite = priorite;
	}

}
