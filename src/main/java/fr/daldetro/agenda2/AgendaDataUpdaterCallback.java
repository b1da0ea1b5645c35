/*
 * Outcomes of the data download: updated flag, error, or cancellation.
 */
package fr.daldetro.agenda2;

public interface AgendaDataUpdaterCallback 
{
	public void onSuccess(boolean updated);
	public void onFailure(Exception exception);
	public void onCancel();
}
