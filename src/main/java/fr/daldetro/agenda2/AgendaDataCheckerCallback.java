/*
 * Outcomes of the update check: updatable flag, error, or cancellation.
 */
package fr.daldetro.agenda2;

public interface AgendaDataCheckerCallback 
{
	public void onSuccess(boolean updatable);
	public void onFailure(Exception exception);
	public void onCancel();
}
