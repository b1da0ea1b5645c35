package fr.daldetro.agenda.model;

import java.util.List;

/**
 * Interface for asynchronous events retrieval.
 */
public interface EvenementsCallback {
	
	/**
	 * Build UI with the provided {@code evenements} list.
	 * 
	 * @param evenements
	 */
	public void onSuccess(final List<AgendaEvenement> evenements);
	
	/**
	 * Display an error message.
	 */
	public void onFailure();
	
}
