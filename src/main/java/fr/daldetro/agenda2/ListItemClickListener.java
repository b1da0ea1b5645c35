/*
 * Receives the adapter position of a tapped list row.
 */
package fr.daldetro.agenda2;

interface ListItemClickListener {
    void onListItemClick(int clickedItemIndex);
}
