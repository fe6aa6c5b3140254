final class SelectionCursor implements Cursor {

	GameCanvas owner;
	private int index = -1;
	boolean enabled[] = null;

	public SelectionCursor(GameCanvas canvas, boolean en[], int idx) {
		owner = canvas;
		enabled = en;
		index = owner.getSelection(idx);
	}

	public final void update() {
	}

	public final int getValue() {
		return index;
	}

	public final void activate() {
		owner.confirmSelection();
		refresh();
	}

	// steps back to the previous enabled entry, wrapping to the end
	public final void previous() {
		// At least one entry must be enabled or this loop never ends; from -1 or 0 it wraps to the
		// last entry.
		do {
			if (index <= 0) {
				index = enabled.length;
			}
		} while (!enabled[--index]);
	}

	private void refresh() {
		owner.setSelection(index);
		owner.redraw();
	}

	public final void deselect() {
		owner.cancel();
		refresh();
	}

	// steps forward to the next enabled entry, wrapping to the start
	public final void next() {
		// Same precondition as previous(); resetting to -1 lets the pre-increment land on 0 after
		// the last entry.
		do {
			if (index >= enabled.length - 1)
				index = -1;
		} while (!enabled[++index]);
	}

	public final void clear() {
		owner.cancel();
		refresh();
	}
}
