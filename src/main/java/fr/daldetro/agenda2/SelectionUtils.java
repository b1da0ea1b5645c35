/*
 * Toggles an event's selection. The id is first removed from or added to the user-data database,
 * then the event's flag is flipped, and a short toast confirms which way it went.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import fr.daldetro.agenda.model.AgendaEvenement;

public class SelectionUtils {
    public static void toggleSelection(Context context, AgendaEvenement event, SQLiteUserDataHelper userDataDb) {
        Resources resources = context.getResources();
        String message = null;
        if (event.isSelected()) {
            userDataDb.delete(event.getId());
            event.setSelected(false);
            message = resources.getString(R.string.selection_removed);
        } else {
            userDataDb.insert(event.getId());
            event.setSelected(true);
            message = resources.getString(R.string.selection_added);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
