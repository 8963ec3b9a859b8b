/*
 * Draws a scroll or progress bar as a track image with a knob image offset along it. The offset is
 * value/max of barWidth, the track length less 19 px. setVariant picks the images and sets the
 * length from the canvas size, and the overridden setWidth and setHeight keep barWidth in step for
 * the slider's orientation.
 */
package unnamed;

import Main.SuperClass;

public final	class SliderItem
	extends Widget {

	/**
	 * Knob travel in pixels: a track length of 100 gives 81.
	 */
	private int barWidth;
	private int max;
	private int value;
	private int trackId;
	private int knobId;
	private boolean horizontal = false;

	public final void setHeight(int h) {
		super.setHeight(h);
		if ( !this.horizontal ) {
			this.barWidth = ( h - 18 - 1 );
		}
	}

	/**
	 * A vertical slider's height is the canvas height plus one of these entries; variant must be
	 * 0..4.
	 */
	public static final int[] yOffsets = {	-66,
											-88,
											-86,
											-108,
											-73 };
	/**
	 * A horizontal slider's width offsets; only variants 0 and 1 exist.
	 */
	public static final int[] xOffsets = { 	 0,
											-7 };

	public final void setVariant(int variant) {
		if ( this.horizontal ) {
			this.trackId = 	 SuperClass.imageId( 28, 0, variant );
			this.knobId  = 	 SuperClass.imageId( 27, 0, 0 );
			this.setWidth( 	 GameCanvas.width + xOffsets[variant] );
			this.setHeight(  7 );
			return;
		}
		// The vertical track id is the negative -(16 + variant), not built by imageId.
		this.trackId = 		-( 0x10 + variant );
		this.knobId =		 SuperClass.imageId( 25, 0, 0 );
		this.setWidth( 		 7 );
		this.setHeight( 	 GameCanvas.height + yOffsets[variant] );
	}

	public final void setWidth(int w) {
		super.setWidth(w);
		if ( this.horizontal ) {
			this.barWidth = ( w - 18 - 1 );
		}
	}

	public final void setProgress(int val,
								  int maxValue) {
		// Calls out of range, such as (7, 5) or max 0, are ignored and keep the old value and
		// enabled state.
		if ( val <= maxValue && val >= 0 && maxValue > 0 ) {
			this.value = val;
			this.max = maxValue;
			this.setEnabled(true);
			this.markDirty();
		}
	}

	public final void paint(int x,
							int y) {
		if (this.canSkipPaint()) {
			return;
		}
		GameCanvas.drawImageById
		( 
			this.trackId, 
			x, 
			y
		);
		if (this.enabled) {
			// Value 3 of max 6 on an 81 px bar places the knob 40 px from the track start.
			int offset = this.barWidth * this.value / this.max;
			// Covers the -1 markers from the constructor.
			if (this.value == -1 || this.max == -1) {
				offset = 0;
			}
			if (offset > this.barWidth) {
				offset = this.barWidth;
			}
			if ( this.horizontal ) {
				GameCanvas.drawImageById( this.knobId, 		x + offset, 	y 	);
			} else {
				GameCanvas.drawImageById( this.knobId, 		x, 				y + offset      );
			}
		}
		this.dirty = false;
	}

	public SliderItem(int z,
					  BaseScreen layer,
					  int variant,
					  boolean horizontal) {
		super(z, layer);
		// Set before setVariant, which branches on orientation.
		this.horizontal = horizontal;
		this.model.setScrolling( false );
		// The -1 markers stay until setProgress accepts a value.
		this.max = -1;
		this.value = -1;
		this.setVariant(variant);
	}
}
