import javax.microedition.lcdui.Graphics;

final class Facade {

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		MenuScreen.drawString(g, s, x, y, anchor);
	}

	public static int getTableEntry() {
		int row = 3;
		int idx = MenuScreen.charToGlyphIndex(53);
		return MenuScreen.glyphMetrics[row][idx];
	}

	public static int getOffsetValue() {
		return MenuScreen.getLineHeight() + MenuScreen.lineGap;
	}

	public static int swapState(int newSpacing) {
		int prev = MenuScreen.charSpacing;
		MenuScreen.charSpacing = newSpacing;
		return prev;
	}

	public static int lookupId(String text) {
		return MenuScreen.measureText(text);
	}
}
