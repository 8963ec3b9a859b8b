/*
 * A list-row widget that draws a formula tree and lets keys edit it. The select action enters edit
 * mode or descends into the chosen child, directional actions move the selection, and activate
 * climbs back out, leaving edit mode at the top level. Every key press or activation refreshes the
 * soft commands through the owning screen and recomputes the size from the formula.
 */
package unnamed;

import Main.SuperClass;

/**
 * 按钮组件：显示并编辑一个公式
 */
public final class Button extends Widget {
    /** 按钮内容 */
    public FormulaNode content;
    
    /**
     * 生成指定内容的按钮
     * @param containerId 所属容器
     * @param container 所属屏幕
     * @param content 按钮内容
     */
    public Button(int containerId, BaseScreen container, FormulaNode content) {
        super(containerId, container);
        opaque = true;
        setEnabled(true);
        this.content = FormulaNode.wrapInSequence(content, 0);
        this.content.syncCursor();
        model.setScrolling(false);
        // markDirty below replaces these sizes with ones derived from the content.
        setWidth(20);
        setHeight(20);
        markDirty();
        kind = 2;
        setHighlighted(true);
    }
    
    /**
     * 渲染函数
     * @param x 画布X坐标
     * @param y 画布Y坐标
     */
    public final void paint(int x, int y) {
    	if (canSkipPaint()) {
    		return;
    	}
        // 用白色覆盖整行
        SuperClass.graphics.setColor(0xffffff);
        SuperClass.graphics.fillRect(0, y, GameCanvas.width, height);
        // 按钮聚焦且正在编辑时显示光标
        FormulaNode.showCursor = focused && busy;
        if (FormulaNode.showCursor) {
        	content.syncCursor();
        }
        // 如果该按钮聚焦了
        if (focused) {
            // 加个绿底
            SuperClass.graphics.setColor(0x4FE90C);
            GameCanvas.drawFrame(SuperClass.graphics, x, y, width, height - 2 - 1);
            SuperClass.graphics.setColor(0x37BA01);
            // 再用边界线圈出一个矩形
            SuperClass.graphics.drawRect(x + 1, y + 1, width - 2, height - 2 - 2 - 1);
        }
        // 如果该按钮处于高亮状态，在底部画一条线
        if (highlighted) {
        	SuperClass.graphics.setColor(0xE3B548);
        	int rightPadding = 10;
        	ListMenu menu = (ListMenu)screen;
        	// When the list overflows its viewport a scroll bar shows, and the underline shifts
        	// left by half the bar's width.
        	if (!menu.fitsViewport()) {
        		rightPadding = rightPadding - menu.scrollBar.width / 2;
        	}
        	SuperClass.graphics.drawLine(rightPadding, y + height - 1, rightPadding + screen.width - 20, y + height - 1);
        }
        // The content is inset 3 pixels from the left and centred vertically in height minus 3.
        content.paint(x + 3, y + (height - 3 - content.getHeight()) / 2);
        dirty = false;
    }
    
    /**
     * 根据内容重新计算尺寸
     */
    public final void markDirty() {
    	super.markDirty();
        if (content != null) {
            // Content of 40×12 gives a 45×19 button, 5 pixels added to the width and 7 to the
            // height.
            width = content.getWidth() + 3 + 3 - 1;
            height = content.getHeight() + 3 + 3 + 3 - 2;
        }
    }
    
    /**
     * 编辑中时按所选节点的类型设置前景色并通知屏幕
     */
    private void updateState() {
    	// The right command follows the selected node type: 76 for type 2, 43 for types 0 and 1,
    	// 103 otherwise; outside edit mode nothing changes.
    	if (busy) {
    		FormulaNode node = content.getSelected();
    		if (node.type == 2) {
    			rightCommand = 76;
    		} else if (node.type == 1 || node.type == 0) {
    			rightCommand = 43;
    		} else {
    			rightCommand = 103;
    		}
    		screen.setSoftCommandsFor(this);
    	}
    }
    
    public final void onKeyDown(int keyCode, int action) {
        switch (action) {
            case 1:
            case 2:
            	content.selectPrevious();
                break;
                
            case 5:
            case 6:
            	content.selectNext();
                break;
               
            case 8:
            	// While suppressNotify is set, select neither starts editing nor enters a child.
            	if (suppressNotify) {
            		break;
            	}
            	if (busy) {
            		// 进入所选的子节点
            		content.enterChild();
            	} else {
            		// 开始编辑
            		busy = true;
            		leftCommand = 0x70;
					screen.setSoftCommandsFor(this);
            		FormulaNode.showCursor = busy;
            	}
            	break;
        }   
        updateState();
        markDirty();
    }
    
    public final void activate() {
    	// 如果父节点为空，表明已操作到最顶层
    	if (content.getActiveNode().parent == null) {
        	busy = false;
        	FormulaNode.showCursor = false;
        	int btnCnt = ((ListMenu)screen).items.size();
        	rightCommand = btnCnt == 4 ? 0x44 : 0x49;
        	leftCommand = 0x04;
			screen.setSoftCommandsFor(this);
    	} else {
    		content.exitChild();
    	}
    	updateState();
    	markDirty();
    }
}
