/*
 * Contract for asking whether scrolling is under way and receiving the idle view group.
 */
package fr.daldetro.agenda2;

import android.view.ViewGroup;

interface ScrollingListener {
    boolean isScrolling();

    void onScrollIdle(ViewGroup viewGroup);
}
