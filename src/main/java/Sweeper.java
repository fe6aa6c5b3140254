/**
 * Cursor over a numeric value that starts at the minimum, moves in steps of 5 while below 360, and
 * has -1 as an extra state below the minimum. Activate, deselect and clear each call the canvas
 * first, then push the value to it and redraw.
 */
final class Sweeper implements Cursor {

	GameCanvas owner;
	private int minValue;
	private int value;

	public Sweeper(GameCanvas owner, int minVal) {
		this.owner = owner;
		this.minValue = minVal;
		this.value = minValue;
	}

	public final void update() {
		owner.countFrame(4);
	}

	public final int getValue() {
		return value;
	}

	public final void activate() {
		owner.confirmValue();
		refresh();
	}

	public final void previous() {
		// Stepping back from the minimum gives -1. At -1 the value stays put, and next() returns
		// it to the minimum.
		if (value > minValue) {
			value -= 5;
		} else if (value == minValue) {
			value = -1;
		}
	}

	private void refresh() {
		owner.setValue(2, value, false);
		owner.redraw();
	}

	public final void deselect() {
		owner.restore();
		refresh();
	}

	public final void next() {
		if (value < 360) {
			if (value == -1) {
				value = minValue;
			} else {
				value += 5;
			}
		}
	}

	public final void clear() {
		owner.resetValue(4);
		owner.restore();
		refresh();
	}
}
