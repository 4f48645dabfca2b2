/*
 * Allocates three public arrays of 1024 slots each, for texts, ids and counts. The activity
 * reference is only stored.
 */
package com.vellafen.wiztom;

public class TextBuffer {
    public String[] texts;
    public int[] ids;
    public int[] counts;
    
    final FullscreenActivity activity;

    public TextBuffer(final FullscreenActivity activity) {
    	this.activity = activity;
        texts = new String[1024];
        ids = new int[1024];
        counts = new int[1024];
    }
}
