/*
 * Orders events by title, then by end date when titles match; for example, two events titled
 * "Concert" sort by end date.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaEvenement;

import java.util.Comparator;

public class EventTitleComparator implements Comparator<AgendaEvenement> {

    @Override
    public int compare(AgendaEvenement e1, AgendaEvenement e2) {
        int c = e1.getTitre().compareTo(e2.getTitre());

        if (c == 0) {
            c = e1.getDateFin().compareTo(e2.getDateFin());
        }
        return c;
    }
}
