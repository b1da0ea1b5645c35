/*
 * Extends the read operations of AgendaDataHelperV2 with a full delete, one insert per record kind
 * returning a long, and begin, mark-successful and end transaction calls.
 */
package fr.daldetro.agenda.model;

public interface AgendaDataHelper extends AgendaDataHelperV2 {

   // aka CRUD
   void deleteAll();
   long insertEvenement(AgendaEvenement evenement);
   long insertLieu(AgendaLieu lieu);
   long insertOrganisateur(AgendaOrganisateur organisateur);
   long insertType(AgendaType type);
   long insertPublic(AgendaPublic ap);

	// transaction methods
   void beginTransaction();
   void setTransactionSuccessful();
   void endTransaction();
}
