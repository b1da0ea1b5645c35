package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaEvenement;

import java.util.Comparator;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compare des événements entre eux par date. 
 */
public class EventDateComparator implements Comparator<AgendaEvenement> {
    
    
    private static final Logger LOG = LoggerFactory.getLogger("EventDateComparator");
     

    /*
     * @see java.util.Comparator#compare(java.lang.Object,
     * java.lang.Object)
     */
    public int compare(AgendaEvenement arg0, AgendaEvenement arg1) {
        // Date de fin si non nulle, sinon date de début
        Date date1 = (arg0.getDateFin() == null)?arg0.getDateDebut():arg0.getDateFin();
        // Events without an end date are ordered by their start date.
        Date date2 = (arg1.getDateFin() == null)?arg1.getDateDebut():arg1.getDateFin();
        int ret;
        // NULL est plus petit
        if (date1 == null) {
            if (date2 == null) {
                ret = 0;
            } else {
                // An event with no date at all sorts before any dated event.
                ret = -1;
            }
        } else if (date2 == null) {
            ret = +1;
        } else {
            ret = date1.compareTo(date2);
        }
        // Si égalité, on se base sur le PK pour avoir une unicité et que le sort fonctionne
        if (ret == 0) {
            // Equal dates fall back to the primary key, so two distinct events never compare as 0.
            // This relies on getPK() being non-null.
            ret = arg0.getPK().compareTo(arg1.getPK());
        }
        return ret;
    }
}
