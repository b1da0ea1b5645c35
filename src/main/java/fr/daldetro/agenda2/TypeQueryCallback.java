/*
 * Receives the outcome of a finished type query: the type list with an optional parent, a failure
 * code, or a cancel.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaType;

import java.util.List;

public interface TypeQueryCallback {

	void onSuccess(List<AgendaType> types, AgendaType parent);

	void onFailure(int errorCode);

	void onCancel();
}
