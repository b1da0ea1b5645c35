/*
 * Orders places by distance, nearest first, and breaks ties by id. A distance of exactly 0 comes
 * before every nonzero distance, and other distances use Float.compare. For example, distances 0,
 * 120.5 and 40 sort as 0, 40, 120.5, and two places both at 40 then follow their ids.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaLieu;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceDistanceComparator implements Comparator<AgendaLieu> {

    private static final Logger LOG = LoggerFactory
            .getLogger("PlaceDistanceComparator");

    @Override
	public int compare(AgendaLieu l1, AgendaLieu l2) {
		int compare;

        float d1 = l1.getDistance();
        float d2 = l2.getDistance();

        // A zero distance sorts before any known distance
        if (d1 == 0) {
            if (d2 == 0) {
                compare = 0;
            } else {
                compare = -1;
            }
        } else {
            if (d2 == 0) {
                compare = 1;
            } else {
                // Float.compare also gives NaN a fixed place, after every other value, so the sort
                // stays consistent.
                compare = Float.compare(d1, d2);
            }
        }

        if (compare == 0) {
            // The id tiebreak makes equal distances sort the same way every time; with distinct
            // ids, only the same place compares as 0.
            compare = l1.getId().compareTo(l2.getId());
        }

        return compare;
    }
}
