/*
 * Static helpers that pass text drawing and width measurement to MenuScreen, and read or change
 * its font metrics and spacing fields.
 */
import javax.microedition.lcdui.Graphics;

final class Facade {

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		MenuScreen.drawString(g, s, x, y, anchor);
	}

	public static int getDigitHeight() {
		// Digit height is taken from row 3 of the glyph metrics for the glyph of '5'.
		return MenuScreen.glyphMetrics[3][MenuScreen.charToGlyphIndex('5')];
	}

	public static int getLinePitch() {
		return MenuScreen.getLineHeight() + MenuScreen.lineGap;
	}

	/**
	 * Returning the old spacing lets a caller put it back after a temporary change.
	 */
	public static int swapCharSpacing(int newSpacing) {
		int prev = MenuScreen.charSpacing;
		MenuScreen.charSpacing = newSpacing;
		return prev;
	}

	public static int measureText(String text) {
		return MenuScreen.measureText(text);
	}
}
