/*
 * Parses a table of byte-string cells from a buffer and draws it as a bordered grid. load reads
 * the row and column counts and every cell, sizes each column to its widest cell, classifies each
 * row and sets the widget size. paint reads the same cells, widths and kinds arrays, so load must
 * run first. Rows of kind 0 or 3 are drawn cell by cell, while rows of kind 1 or 2 become one
 * full-width band showing only the first cell.
 */
package unnamed;

public final class GridView extends Widget {
	public int rowCount;
	public int columnCount;
	public byte[][][] cells = null;
	public int rowHeight;
	public int[] widths = null;
	public int[] kinds = null;

	public GridView(int id, BaseScreen owner) {
		super(id, owner);
		setEnabled(true);
		opaque = true;
		kind = 4;
	}

	public final void load(ByteBuffer buf, int count) {
		buf.skip(count);
		rowCount = buf.readByte();
		columnCount = buf.readByte();
		// A negative count is clamped to zero so the array allocations below stay valid.
		if (rowCount < 0) {
			rowCount = 0;
		}
		if (columnCount < 0) {
			columnCount = 0;
		}
		cells = new byte[rowCount][][];
		kinds = new int[rowCount];
		widths = new int[columnCount];
		for (int i = 0; i < columnCount; i++) {
			widths[i] = 0;
		}
		BitmapFont font = defaultFont;
		for (int i = 0; i < rowCount; i++) {
			cells[i] = new byte[columnCount][];
			int o = 0;
			for (int j = 0; j < columnCount; j++) {
				cells[i][j] = buf.readOptionalBytes();
				if (!bytesEqual(cells[i][j], BitmapFont.EMPTY)) {
					o++;
				}
				int w;
				if ((w = font.measureWidth(cells[i][j])) > widths[j]) {
					widths[j] = w;
				}
			}
			// classify the row by its count of non-empty cells
			if (o == 0) {
				kinds[i] = 2;
				continue;
			}
			if (o == 1) {
				kinds[i] = 1;
				continue;
			}
			kinds[i] = 0;
		}
		if (rowCount > 0) {
			// The first row is forced to kind 3 whatever its contents, so it is always drawn cell
			// by cell.
			kinds[0] = 3;
		}
		int w = 0;
		// Each column gets 6 pixels of padding: measured widths 40 and 30 become 46 and 36, and
		// the widget 82 wide.
		for (int i = 0; i < columnCount; i++) {
			widths[i] += 6;
			w += widths[i];
		}
		setWidth(w);
		int health = font.height + 4;
		int selectHeight = health + 0;
		rowHeight = selectHeight + 1;
		// A row is the font height plus 4 plus one border line, so a 10-pixel font gives 15. The
		// extra pixel holds the last row's bottom border: three rows give 46.
		setHeight(rowCount * rowHeight + 1);
	}

	@Override
	public final void paint(int x2, int y2) {
		if (canSkipPaint()) {
			return;
		}
		int yOffset = y2;
		ListMenu x = (ListMenu) this.screen;
		BitmapFont font = defaultFont;
		if (x2 > 0) {
			graphics.setColor(this.screen.fillColor);
			graphics.fillRect(0, y2, x2, this.height);
		}
		if (x2 + this.width < GameCanvas.width) {
			graphics.setColor(this.screen.fillColor);
			graphics.fillRect(x2 + this.width, y2, GameCanvas.width - (x2 + this.width), this.height);
		}
		for (int i = 0; i < this.rowCount; i++) {
			int xOffset = x2;
			if (yOffset < x.contentStart + x.viewportLength || yOffset + this.rowHeight > x.contentStart) {
				switch (kinds[i]) {
					case 0:
					case 3:
						for (int j = 0; j < this.columnCount; j++) {
							graphics.setColor(kinds[i] == 0 ? 16777215 : 11388158);
							// drawRect with height rowHeight covers rowHeight+1 pixels, so
							// adjacent rows share one border line.
							graphics.fillRect(xOffset, yOffset, widths[j], this.rowHeight + 1);
							graphics.setColor(4092412);
							graphics.drawRect(xOffset, yOffset, widths[j] - 1, this.rowHeight);
							font.drawText(cells[i][j], xOffset + 2, yOffset + 4);
							xOffset += widths[j];
						}
						break;
					case 1:
					case 2:
						graphics.setColor(11388158);
						graphics.fillRect(xOffset, yOffset, this.width, this.rowHeight + 1);
						graphics.setColor(4092412);
						graphics.drawRect(xOffset, yOffset, this.width - 1, this.rowHeight);
						// A row with no columns has no first cell to draw.
						if (this.columnCount > 0) {
							font.drawText(cells[i][0], xOffset + 2, yOffset + 4);
						}
						break;
					default:
						break;
				}
			}
			yOffset += this.rowHeight;
		}
		if (this.focused) {
			graphics.setColor(5237004);
			GameCanvas.drawFrame(graphics, x2, y2, this.width - 1, this.height - 1);
			graphics.setColor(3652097);
			graphics.drawRect(x2 + 1, y2 + 1, this.width - 2 - 1, this.height - 2 - 1);
		}
		this.dirty = false;
	}
}
