package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaEvenement;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compare des événements entre eux par distance. 
 */
public class EventDistanceComparator implements Comparator<AgendaEvenement> {
    
    
    private static final Logger LOG = LoggerFactory.getLogger("EventDistanceComparator");
     

    /*
     * @see java.util.Comparator#compare(java.lang.Object,
     * java.lang.Object)
     */
    public int compare(AgendaEvenement arg0, AgendaEvenement arg1) {
        float d0 = arg0.getDistance();
        float d1 = arg1.getDistance();
        
        int ret;
        // Une distance nulle est plus petite
        if (d0 == 0) {
            if (d1 == 0) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else if (d1 == 0) {
            ret = +1;
        } else {
            ret = Float.compare(d0, d1);
        }
        // Si égalité, on se base sur le PK pour avoir une unicité et que le sort fonctionne
        if (ret == 0) {
            // Equal distances fall back to the primary key, so distinct events never compare as 0.
            ret = arg0.getPK().compareTo(arg1.getPK());
        }
        return ret;
    }
}
