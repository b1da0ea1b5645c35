/*
 * Delivers a finished image load to its callback: error when the DrawableObject carries no
 * drawable, loaded otherwise.
 */
package fr.daldetro.agenda2;

import android.os.Handler;
import android.os.Message;

public class DrawableHandler extends Handler {

    /**
     * Binds to the creating thread's Looper, so the callbacks run on that thread.
     */
    public DrawableHandler() {
    }

    @Override
    public void handleMessage(Message inputMessage) {
        // gets the drawable holder from the incoming Message object.
        DrawableObject dos = (DrawableObject) inputMessage.obj;
        if (dos.drawable == null) {
            dos.callback.error();
        } else {
            dos.callback.loaded(dos.drawable);
        }
    }

}
