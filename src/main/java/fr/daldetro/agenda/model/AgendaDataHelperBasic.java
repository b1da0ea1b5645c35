/*
 * Gives every AgendaDataHelper operation a fixed answer and stores nothing. Each lookup and list
 * method returns null, loadEventDetails returns true, each insert returns 0, and deleteAll and the
 * three transaction calls do nothing. Code given this helper must cope with null results, since it
 * never returns an empty list.
 */
package fr.daldetro.agenda.model;

import java.util.List;

public class AgendaDataHelperBasic implements AgendaDataHelper {

	@Override
	public AgendaEvenement getEvenement(String id) {
		return null;
	}

	@Override
	public List<AgendaEvenement> getEvenements() {
		return null;
	}
	
	@Override
	public boolean loadEventDetails(AgendaEvenement evenement) {
		// Returns true though nothing is loaded, so the event keeps only the fields it already
		// had.
		return true;
	}

	@Override
	public AgendaLieu getLieu(String id) {
		return null;
	}

	@Override
	public List<AgendaLieu> getLieux() {
		return null;
	}

	@Override
	public AgendaOrganisateur getOrganisateur(String id) {
		return null;
	}

	@Override
	public List<AgendaOrganisateur> getOrganisateurs() {
		return null;
	}

	@Override
	public AgendaPublic getPublic(String id) {
		return null;
	}

	@Override
	public AgendaType getType(String id) {
		return null;
	}

	@Override
	public List<AgendaType> getTypes() {
		return null;
	}

	@Override
	public void deleteAll() {
	}

	@Override
	public long insertEvenement(AgendaEvenement evenement) {
		// Nothing is kept; every insert, of any kind, answers 0.
		return 0l;
	}

	@Override
	public long insertLieu(AgendaLieu lieu) {
		return 0l;
	}

	@Override
	public long insertOrganisateur(AgendaOrganisateur organisateur) {
		return 0l;
	}

	@Override
	public long insertType(AgendaType type) {
		return 0l;
	}

	@Override
	public long insertPublic(AgendaPublic ap) {
		return 0l;
	}

	@Override
	public void beginTransaction() {
	}

	@Override
	public void setTransactionSuccessful() {
	}

	@Override
	public void endTransaction() {
		
	}

	@Override
	public List<AgendaEvenement> getEvenements(EvenementFilter filter) {
		return null;
	}

	@Override
	public List<AgendaType> getTypes(TypeFilter filter) {
		return null;
	}

}
