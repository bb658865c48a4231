/*
 * Two callbacks that a playlist row calls with its index: one on a click, one when its context
 * menu is built.
 */
package com.pritafen.pianomusic;

import android.view.ContextMenu;

/**
 * What a playlist row's click and long press reach.
 */
public interface PlaylistListeners {
    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }
}
