/*
 * Orders agenda types by their first label, and orders equal labels by descending id.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaType;

import java.util.Comparator;

public class TypeTitleComparator implements Comparator<AgendaType> {
	@Override
	public int compare(AgendaType t1, AgendaType t2) {
		final int c = t1.getLibelles().get(0).getValue().compareTo(t2.getLibelles().get(0).getValue());
		if (c == 0) {
			// For example, ids 4 and 9 with the same label give 9 - 4 = 5, so the type with id 9
			// sorts first.
			return t2.getId() - t1.getId();
		} else {
			return c;
		}
	}
}
