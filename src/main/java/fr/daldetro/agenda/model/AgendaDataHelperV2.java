package fr.daldetro.agenda.model;

import java.util.List;

/**
 * Should be implemented by all Classes which implement the AgendaDataHelper interface.
 */

public interface AgendaDataHelperV2 {

	/**
	 * Read side of the store. AgendaDataHelper extends this, so every full helper provides both
	 * sides.
	 */
	List<AgendaEvenement> getEvenements(EvenementFilter filter);

	AgendaEvenement getEvenement(String id);
	
	List<AgendaEvenement> getEvenements();

	boolean loadEventDetails(AgendaEvenement evenement);

	// lieux
   AgendaLieu getLieu(String id);
   List<AgendaLieu> getLieux();

	// organisateurs
   AgendaOrganisateur getOrganisateur(String id);
   List<AgendaOrganisateur> getOrganisateurs();

	// publics
   AgendaPublic getPublic(String id);

	// type
   AgendaType getType(String id);
   List<AgendaType> getTypes();
	/**
	 * Types are looked up by String here, while AgendaType stores an int id.
	 */
	List<AgendaType> getTypes(TypeFilter filter);

}
