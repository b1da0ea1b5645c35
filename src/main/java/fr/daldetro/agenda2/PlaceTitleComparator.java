package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaLieu;

import java.util.Comparator;

/**
 * Orders places by name, then by id, so places with equal names keep a fixed order.
 */
public class PlaceTitleComparator implements Comparator<AgendaLieu> {

	@Override
	public int compare(AgendaLieu lhs, AgendaLieu rhs) {
		String leftHS = lhs.getNom();
		String rightHS = rhs.getNom();

		// The comparison is case-sensitive, so uppercase letters sort before lowercase.
		int ret = leftHS.compareTo(rightHS);

		// The titles are identical (fairly unlikely), so let's sort by ID
		if (ret == 0) {
			String idLeftHS = lhs.getId();
			String idRightHS = rhs.getId();
			ret = idLeftHS.compareTo(idRightHS);
		}

		return ret;
	}

}
