/*
 * Receives the outcome of an event query: the event list, a failure code, or a cancel.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaEvenement;

import java.util.List;

public interface EventQueryCallback {

    void onSuccess(List<AgendaEvenement> displayAgendaEvents);

    void onFailure(int code);

    void onCancel();
}
