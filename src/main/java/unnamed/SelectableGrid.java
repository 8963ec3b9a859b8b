/*
 * A one-row strip of cells, each drawn as one of four images by selection and focus state, with a
 * font glyph centred on it; scan chooses the run of glyph codes that fits the strip's width. The
 * static cursor is the focused cell relative to offset, wraps with left and right actions, and is
 * clamped when focus changes. The select action depends on mode: 2 appends a formula template
 * picked by cell and runs command 81, 0 appends the glyph itself, and other modes mark cells.
 */
package unnamed;

import Main.SuperClass;

/**
 * 可选格网格：逐格绘制字体中的字符，并按模式处理选择键<br>
 * 模式2插入公式模板，模式0插入所选字符，其余模式切换格的选中状态
 */
public final class SelectableGrid extends Widget {
    /** 单元格宽、高 */
    public int cellWidth, cellHeight;
    /** 未选、焦点未选、焦点已选、已选时所绘图片的 ID */
    public int normalColor, focusedColor, selectedFocusedColor, selectedColor;
    /** 网格模式、起始索引、末尾索引 */
    public int mode, offset, lastIndex = 0;
    /** 绘制字符所用的字体 */
    public BitmapFont glyphFont;
    /** 选中前是否先清空屏幕上第1、2个网格的选择 */
    public boolean exclusive;
    /** 各格的选中状态 */
    public int[] selections = null;
    /** 光标相对起始索引的位置 */
    public static int cursor = 0;
    
    /**
     * 生成带选中状态的网格
     * @param listId 列表 ID
     * @param screen 所属屏幕
     * @param mode 网格模式
     * @param n 格数
     * @param exclusive 选中前是否先清空第1、2个网格的选择
     */
    public SelectableGrid(int listId, BaseScreen screen, int mode, int n, boolean exclusive) {
    	this(listId, screen, mode);
        this.exclusive = exclusive;
        selections = new int[n];
        // Replaces the width from the other constructor. With 16-pixel cells and n = 5 it is
        // (16+1)*5+2 = 87, since each cell takes its width plus a 1-pixel gap.
        int width = (cellWidth + 1) * n + 2;
        setWidth(width);
    }
    
    /**
     * 生成网格
     * @param listId 列表 ID
     * @param screen 所属屏幕
     * @param mode 网格模式
     */
    public SelectableGrid(int listId, BaseScreen screen, int mode) {
        super(listId, screen);
        this.mode = mode;
        normalColor = SuperClass.imageId(835, 0, mode);
        focusedColor = SuperClass.imageId(836, 0, mode);
        selectedFocusedColor = SuperClass.imageId(837, 0, mode);
        selectedColor = SuperClass.imageId(850, 0, mode);
        // The cell size comes from the unselected image alone; the other three are drawn at the
        // same positions.
        cellWidth = SuperClass.imageWidth(normalColor);
        cellHeight = SuperClass.imageHeight(normalColor);
        // 设置内部模式标记
        multiItem = true;
        // 设置自身尺寸
        int width = ((GameCanvas.width - 10) / (cellWidth + 1)) * (cellWidth + 1) + 2;
        setWidth(width);
        setHeight(cellHeight + 2);
    }
    
    /**
     * 从起始索引起放入能容纳的字符
     * @param model 字体
     * @param minIndex 起始索引
     * @param maxIndex 最大索引
     * @return 首个未放入的索引；首字符宽度为0时返回-2，遇到宽度为0的字符时返回-1
     */
    public final int scan(BitmapFont model, int minIndex, int maxIndex) {
        // With width 223, 16-pixel cells, offset 10 and only non-zero widths up to maxIndex 100,
        // sum grows by 17 while sum+16 < 223, so 13 cells fit, lastIndex becomes 22 and 23 is
        // returned.
        glyphFont = model;
        offset = minIndex;
        int   sum = 0,
              i   = minIndex,
              sw  = model.widthOfCode(i);
        // 若第一个字符为非法宽度返回-2
        if (sw == 0) {
            // Returned when the very first code has zero width.
            return  - 2;
        }
        // 循环遍历确认最大索引
        while (sum + cellWidth < width && i <= maxIndex && sw != 0) {
        	sum += cellWidth + 1;
            if (++ i <= maxIndex) {
                sw = model.widthOfCode(i);
            }
        }
        // 设置实际最大索引
        this.lastIndex = i - 1;
        // The cursor is static, shared by every grid, so a fresh range starts at the first cell.
        cursor = 0;
        // -1 means a zero-width code ended the run; otherwise i is the first code that did not
        // fit.
        return sw == 0 ? -1 : i;
    }
    
    // 焦点改变时把光标限制在范围内
    public final boolean setFocused(boolean b) {
        if (this.focused != b) {
            // The shared cursor may have been moved on a grid with more cells, so it is pulled
            // back within this grid's range, and a negative value resets to 0.
            if (cursor + offset > lastIndex) {
                cursor = lastIndex - offset;
            }
            if (cursor + offset < offset) {
                cursor = 0;
            }
        }
        return super.setFocused(b);
    }
    
    /**
     * 左移/右移/选择键的处理函数
     * @param keyCode 键码
     * @param action 按键（左移/右移/选择）
     */
    public final void onKeyDown(int keyCode, int action) {
        switch (action) {
            case 2:
                // Left from the first cell wraps to the last, and right past the last wraps to the
                // first.
                if (-- cursor + offset < offset) {
                    cursor = lastIndex - offset;
                }
                break;
                
            case 5:
                if (++ cursor + offset > lastIndex) {
                    cursor = 0;
                }
                break;
               
            case 8:
            	// 模式2：插入所选的公式模板
            	if (mode == 2) {
            		FormulaNode node = null;
            		// The absolute cell index picks the template; cell 1 gives a fraction with 2
            		// children and cell 3 a sum with 3.
            		switch (cursor + offset) {
					case 0:
						node = FormulaNode.spacedSequence();
						break;
					case 1:
						node = FormulaNode.newWithChildren(FormulaNode.TYPE_FRACTION, 2);
						break;
					case 2:
						node = FormulaNode.newWithChildren(FormulaNode.TYPE_ROOT, 2);
						break;
					case 3:
						node = FormulaNode.newWithChildren(FormulaNode.TYPE_SUM, 3);
						break;
					case 4:
						node = FormulaNode.newWithChildren(FormulaNode.TYPE_PRODUCT, 3);
						break;
					case 5:
						node = FormulaNode.newWithChildren(FormulaNode.TYPE_LOG, 2);
						break;
					case 6:
						node = FormulaNode.spacedSequence(6);
						break;
					case 7:
						node = FormulaNode.spacedSequence(5);
						break;
					case 8:
						node = FormulaNode.newWithChildren(FormulaNode.TYPE_INTEGRAL, 4);
						break;
					case 9:
						node = FormulaNode.newWithChildren(FormulaNode.TYPE_DERIVATIVE, 2);
						break;
					case 10:
						node = FormulaNode.newWithChildren(FormulaNode.TYPE_MATRIX, 2);
						break;
					case 11:
						node = FormulaNode.newWithChildren(FormulaNode.TYPE_MATRIX, 3);
						break;
					case 12:
						node = FormulaNode.spacedSequence(4);
						break;
					case 13:
						node = FormulaNode.spacedSequence(3);
						break;
					case 14:
						node = FormulaNode.spacedSequence(1);
						break;
					case 15:
						node = FormulaNode.spacedSequence(2);
						break;
					case 16:
						node = FormulaNode.spacedSequence(7);
						break;
					}
					SuperClass.editedFormula.appendIfSequence(node);
					SuperClass.engine.executeCommand(81);
					// Returns rather than breaks, so this grid is not marked dirty here.
					return;
            	} else if (mode == 0) {
            		// 模式0：插入所选字符，数量已满时提示
            		if (SuperClass.editedFormula.childCount() >= 10) {
		                screen.game.showMessage(17);
		                break;
            		}
					// The node gets an index from the top 16 bits of the font's glyphImageId minus
					// 821, plus the absolute glyph code.
					SuperClass.editedFormula.appendIfSequence(FormulaNode.glyphNode((glyphFont.glyphImageId >> 16) - 821, cursor + offset));
					// The edited formula changed, so the screen re-lays out and its soft commands
					// are refreshed.
					screen.relayout(true);
					screen.updateSoftCommands();
					break;
            	} else if (exclusive) {
                    // The old state is read before the grids in slots 1 and 2 are cleared, so
                    // pressing a selected cell leaves all of them clear, while pressing another
                    // cell selects only that one.
                    boolean suc = selections[cursor] == 0;
                    SelectableGrid numGrid = (SelectableGrid)screen.findItemSlot(1);
                    numGrid.clearSelections();
                    SelectableGrid varGrid = (SelectableGrid)screen.findItemSlot(2);
                    varGrid.clearSelections();
                    if (suc) {
                        selections[cursor] = 1;
                    }
                } else {
                    // Non-exclusive grids flip the cell between 0 and 1.
                    selections[cursor] = 1 - selections[cursor];
                }
				modified = true;
                break;
        }   
        markDirty();
    }
    
    private void clearSelections() {
        for (int i = 0; i < selections.length; i++) {
            selections[i] = 0;
        }
        markDirty();
    }
    
    public final void paint(int x, int y) {
    	if (canSkipPaint()) {
    		return;
    	}
        // 字符宽度、已绘制的横向偏移、字符的纵向偏移
        int charWidth,
            l,
        	charTop;
        l = 1;
        // 字符在格内纵向居中
        charTop = (height - glyphFont.height) / 2;
        if (mode == 2) {
        	charTop--;
        }
        // 用屏幕背景色覆盖整个网格
        SuperClass.graphics.setColor(screen.fillColor);
        SuperClass.graphics.fillRect(x - 1, y - 1, width + 1, height + 1);
        for (int i = offset; i <= lastIndex; i++) {
            charWidth = glyphFont.widthOfCode(i);
            int aplId;
            int cx, cy;
            // selections is indexed relative to offset, the same base as cursor.
            if (selections != null && selections[i - offset] == 1) {
                // 已选：按是否为焦点格区分图片，焦点格上移一像素
                if (i == offset + cursor && focused) {
                    aplId = selectedFocusedColor;
                    cx = l + x;
                    cy = y - 1;
                } else {
                    aplId = selectedColor;
                    cx = l + x;
                    cy = y;
                }
            } else if (i == offset + cursor && focused) {
            	aplId = focusedColor;
            	cx = l + x;
            	cy = y - 1;
            } else {
            	aplId = normalColor;
            	cx = l + x;
            	cy = y;
            }
            GameCanvas.drawImageById(aplId, cx, cy);
            // 宽度为0的字符不绘制也不占位
            if (charWidth > 0) {
            	cx = l + x;
                glyphFont.drawChar(i, cx + (cellWidth - charWidth) / 2, y + charTop);
                l += cellWidth + 1;
            }
        }
        dirty = false;
    }
}
