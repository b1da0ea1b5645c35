/*
 * Receives the result of a place query: the loaded places, an error code, or a cancellation.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaLieu;

import java.util.List;

public interface PlaceQueryCallback {
	public void onSuccess(List<AgendaLieu> places);
	public void onFailure(int error);
	public void onCancel();
}
