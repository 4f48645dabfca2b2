/*
 * A stack of at most 1000 strings. Pushing when it is full drops the oldest entry, so the newest
 * items are kept, and popping an empty stack returns null.
 */
package com.vellafen.wiztom;

class StringStack {
	final FullscreenActivity activity;
	
	private final int capacity;
	private String[] items;
	private int size;
 
	public StringStack(FullscreenActivity activity) {
		this.activity = activity;
		
		this.capacity = 1000;
		this.size = 0;
		this.items = new String[this.capacity];
	}
 
	public void clear() {
		for (int i = 0; i < items.length; i++) {
			this.items[i] = null;
		}
		this.size = 0;
	}

	public void push(String item) {
		// When full, every item shifts down one slot, which loses index 0, and the new item then
		// takes the freed last slot.
		if (this.size == this.items.length) {
			items[0] = null;
			for (int i = 0; i < items.length - 1; i++) {
				items[i] = items[i + 1]; 
			}
			this.size--;
		}
		items[this.size++] = new String(item);
	}
 
	public String pop() {
		if (this.size == 0) {
			return null;
		}
		return items[--this.size];
	}
 
}
