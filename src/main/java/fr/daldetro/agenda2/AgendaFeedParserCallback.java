/*
 * Outcomes of feed parsing: parsed feed, failure without cause, or cancellation.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.AgendaFeed;

public interface AgendaFeedParserCallback 
{
	public void onSuccess(AgendaFeed feed);
	public void onFailure();
	public void onCancel();
}
