/*
 * Draws onto an Android Canvas for the Graphics API, with one antialiased paint for outlines and
 * lines, which also sets the text colour, and another for fills. It keeps its own clip rectangle
 * in translated coordinates: translate shifts it, setClip intersects the canvas clip and reads the
 * bounds back, and replaceClip rebuilds the canvas clip from the save stack. Image and text calls
 * turn anchor bits (TOP 16, LEFT 4, RIGHT 8, HCENTER 1, BOTTOM 32, VCENTER 2) into top-left or
 * baseline positions. Building it from a Bitmap attaches a canvas, selects the default font,
 * zeroes the translation and clips to the bitmap, and reset repeats that on the same canvas.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class CanvasGraphics extends Graphics {
    private static final DashPathEffect dashEffect = new DashPathEffect(new float[] { 5.0f, 5.0f }, 0.0f);

    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();
    private Bitmap bitmap;
    public Canvas canvas;
    private int pathMode = 0;
    private Matrix matrix = new Matrix();
    /**
     * Paint and font metrics for the current font from FontCache, used by drawString.
     */
    public TextMeasurer paintSet;
	protected TextStyle font;
    /**
     * Clip rectangle in the current translated coordinates; a zero width or height makes drawImage
     * skip.
     */
    protected int clipX = 0;
    protected int clipY = 0;
    protected int clipWidth = 0;
    protected int clipHeight = 0;
    private Region clipRegion = new Region();
    
    public CanvasGraphics() {
    	this.strokePaint.setAntiAlias(true);
    	this.strokePaint.setStyle(Paint.Style.STROKE);
    	this.fillPaint.setAntiAlias(true);
    	this.fillPaint.setStyle(Paint.Style.FILL);
    }
    
    public CanvasGraphics(Bitmap bitmap) {
    	this();
    	this.bitmap = bitmap;
    	
    	Canvas canvas = new Canvas(this.bitmap);
        this.attachCanvas(canvas);
    }

    private void attachCanvas(Canvas canvas) {
        this.canvas = canvas;
        this.setFont(TextStyle.getDefault());

        // Translating by the negated current offsets moves the canvas and the clip fields back by
        // whatever translation is in effect.
        this.translate(-super.getTranslateX(), -super.getTranslateY());
        // Only a bitmap-backed instance sets a clip here; without a bitmap the clip fields keep
        // their values.
        if (this.bitmap != null)
        	this.replaceClip(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
    }
    
    @Override
	public final int getClipHeight() {
		return this.clipHeight;
	}
    
    @Override
    public final void setColor(int color) {
		// Alpha is forced opaque on both paints, so 0x00FF00 becomes 0xFF00FF00, while the
		// superclass receives the colour as given.
		this.strokePaint.setColor(0xFF000000 | color);
		this.fillPaint.setColor(0xFF000000 | color);
		super.setColor(color);
    }
    
    @Override
    public final void translate(int x, int y) {
    	if(this.canvas != null)
    		this.canvas.translate(x, y);
		super.translate(x, y);
		// The clip fields move opposite to the translation so they stay in local coordinates:
		// translate(10, 0) with clipX 0 leaves clipX at -10.
		this.clipX -= x;
		this.clipY -= y;
    }
    
    @Override
	public final void setClip(int x, int y, int width, int height) {
		// This intersects with the current clip, so it can only shrink the clip. replaceClip
		// widens it again.
		this.canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
		// getClipBounds reports the intersected clip in local coordinates, which keeps the fields
		// in step with translate.
		Rect clip = this.canvas.getClipBounds();
		this.clipX = clip.left;
		this.clipY = clip.top;
		this.clipWidth = clip.right - this.clipX;
		this.clipHeight = clip.bottom - this.clipY;
	}
    
    @Override
    public final void drawRoundRect(int x_src, int y_src, int width, int height, int arcX, int arcY) {
		RectF rect = new RectF(x_src, y_src, x_src + width, y_src + height);
		this.canvas.drawRoundRect(rect, arcX, arcY, this.strokePaint);
    }
    
    @Override
    public final void clear(int color) {
		// drawColor fills the current clip, with the alpha byte forced to opaque as in setColor.
		this.canvas.drawColor(0xFF000000 | color);
    }
    
    @Override
	public final void setFont(TextStyle f) {
		if (f == null)
			f = TextStyle.getDefault();
		this.font = f;
		
		this.paintSet = FontCache.getEntry(f);
	}
    
    @Override
	public final void drawImage(Image img, int x, int y, int anchor) {
    	if (this.clipWidth > 0 && this.clipHeight > 0 && img != null) {
    		Bitmap image;

    		// Anchor 0 means TOP|LEFT, and with no horizontal or vertical bit set x or y stays the
    		// top-left corner.
    		if (anchor == 0)
				anchor = 20; // TOP | LEFT
			if ((anchor & 8) != 0) // RIGHT
				x -= img.getWidth();
			else if ((anchor & 1) != 0) // HCENTER
				x -= img.getWidth() / 2;
			if ((anchor & 32) != 0) // BOTTOM
				y -= img.getHeight();
			else if ((anchor & 2) != 0) // VCENTER
				y -= img.getHeight() / 2;
// Mutable images are read as Metrics and others as ImmutableImage to get the Bitmap; a null bitmap
// draws nothing.
if(img.isMutable())
			image = ((Metrics)img).getBitmap();
else
            image = ((ImmutableImage)img).getBitmap();
    		
    		if(image != null) {
    			this.canvas.drawBitmap(image, x, y, null);
    		}
    	}
    }
    
    @Override
    public final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
		if (width > 0 && height > 0) {
		    Bitmap bitmap = null;
			// A null image, a negative source origin and a mutable image whose graphics is this
			// one are all rejected with exceptions before any drawing.
			if (image == null) {
				throw new NullPointerException();
			}
			if ((srcX < 0) || (srcY < 0)) {
				throw new IllegalArgumentException("Area out of Image: x" + srcX + " y:" + srcY);
			}
			if (image.isMutable() && image.getGraphics() == this)
				throw new IllegalArgumentException("Image is source and target");
				
if(image.isMutable())
		bitmap = ((Metrics)image).getBitmap();
else
        bitmap = ((ImmutableImage)image).getBitmap();

			// Transforms 4, 5, 6 and 7 turn the region a quarter turn, so its width and height
			// swap on screen; iTx and iTy shift the rotated or mirrored bitmap so the chosen
			// region lands at the origin before the move to dst.
			int widthAfterTransformation = width;
			int heightAfterTransformation = height;
			int iTx = 0;
			int iTy = 0;
			this.matrix.reset();
			switch (transform) {
				case 1:
					this.matrix.preScale(-1f, 1f);
					this.matrix.preRotate(-180f);
					iTx = -srcX;
					iTy = height + srcY;
					break;
				case 2:
					this.matrix.preScale(-1f, 1f);
					iTx = width + srcX;
					iTy = -srcY;
					break;
				case 4:
					this.matrix.preScale(-1f, 1f);
					this.matrix.preRotate(-270f);
					iTx = -srcY;
					iTy = -srcX;
					widthAfterTransformation = height;
					heightAfterTransformation = width;
					break;
				case 7:
					this.matrix.preScale(-1f, 1f);
					this.matrix.preRotate(-90f);
					iTx = height + srcY;
					iTy = width + srcX;
					widthAfterTransformation = height;
					heightAfterTransformation = width;
					break;
				case 0:
					iTx = -srcX;
					iTy = -srcY;
					break;
				case 5: // Rotate 90 degrees clockwise 
					this.matrix.preRotate(90f); 
					iTx = height + srcY;
					iTy = -srcX;
					widthAfterTransformation = height;
					heightAfterTransformation = width;
					break;
				case 3: // Rotate 180 degrees clockwise 
					this.matrix.preRotate(180f);
					iTx = width + srcX;
					iTy = height + srcY;
					break;
				case 6: // Rotate 270 degrees (90 counterclockwise)
					this.matrix.preRotate(270f); 
					iTx = -srcY;
					iTy = width + srcX;
					widthAfterTransformation = height;
					heightAfterTransformation = width;
					break;
				default:
					throw new IllegalArgumentException("Bad transform");
			}

			// Exactly one horizontal and one vertical bit are accepted, and BASELINE or any
			// conflicting pair throws. Example: width 10, height 20 and transform 5 give 20 by 10,
			// and anchor 40 (RIGHT|BOTTOM) moves dstX 100 to 80 and dstY 50 to 40.
			if (anchor == 0) {
				anchor = 20; // TOP | LEFT
			}
			boolean hasError = (anchor & 64) != 0; // BASELINE
			if ((anchor & 4) != 0) {
				// LEFT can't be combined with RIGHT or HCENTER
				if ((anchor & 9) != 0) {
					hasError = true;
				}
			} else if ((anchor & 8) != 0) {
				// RIGHT can't be combined with HCENTER
				if ((anchor & 1) == 0) {
					dstX -= widthAfterTransformation;
				} else {
					hasError = true;
				}
			} else if ((anchor & 1) != 0) {
				// The unsigned shift halves the width, rounding down, so a width of 15 moves dstX
				// left by 7.
				dstX -= widthAfterTransformation >>> 1;
			} else {
				hasError = true;
			}
			if ((anchor & 16) != 0) {
				// TOP can't be combined with BOTTOM or VCENTER
				if ((anchor & 34) != 0) {
					hasError = true;
				}
			} else if ((anchor & 32) != 0) {
				// BOTTOM can't be combined with VCENTER
				if ((anchor & 2) == 0) {
					dstY -= heightAfterTransformation;
				} else {
					hasError = true;
				}
			} else if ((anchor & 2) != 0) {
				dstY -= heightAfterTransformation >>> 1;
			} else {
				hasError = true;
			}

			if (hasError)
				throw new IllegalArgumentException("Bad Anchor");
			
			// save and restore limit the destination clip and translation to this one draw.
			this.canvas.save();
			this.canvas.clipRect(dstX, dstY, dstX + widthAfterTransformation, dstY + heightAfterTransformation, Region.Op.INTERSECT);
			this.canvas.translate(iTx + dstX, iTy + dstY);
			this.canvas.drawBitmap(bitmap, this.matrix, null);
			this.canvas.restore();
		}
    }
    
    @Override
	public final void drawString(String s, int x, int y, int anchor) {
		// a Paint draws text relative to its baseline, so shift y by the font metrics
		if (anchor == 0)
			anchor = 20; // TOP | LEFT
		// TOP subtracts metrics.top, which is negative above the baseline, so top -12 turns y 0
		// into baseline 12. VCENTER adds half the text height less the descent, so ascent -10 and
		// descent 4 give +3.
		if ((anchor & 16) != 0) // TOP
			y -= this.paintSet.metrics.top;
		else if ((anchor & 32) != 0) // BOTTOM
			y -= this.paintSet.metrics.bottom;
		else if ((anchor & 2) != 0) // VCENTER
			y += (this.paintSet.metrics.descent - this.paintSet.metrics.ascent)/2 - this.paintSet.metrics.descent;
		
		// The alignment is stored on the shared font paint, so an anchor with no horizontal bit
		// reuses whatever alignment the last call left.
		if ((anchor & 1) != 0) // HCENTER
			this.paintSet.paint.setTextAlign(Paint.Align.CENTER);
		else if ((anchor & 8) != 0) // RIGHT
			this.paintSet.paint.setTextAlign(Paint.Align.RIGHT);
		else if ((anchor & 4) != 0) // LEFT
			this.paintSet.paint.setTextAlign(Paint.Align.LEFT);

		// Text takes the stroke colour, whose alpha is already forced opaque.
		this.paintSet.paint.setColor(this.strokePaint.getColor());
		this.canvas.drawText(s , x , y, this.paintSet.paint);
	}
    
    @Override
	public final void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		throw new NullPointerException();
	}
    
    @Override
    public final int getClipWidth() {
		return this.clipWidth;
	}
    
    @Override
    public final void setStrokeStyle(int arg) {
    	// Whatever the argument, both paints lose their path effect and lines draw solid.
    	this.pathMode = 0;
		this.strokePaint.setPathEffect(null);
		this.fillPaint.setPathEffect(null);
    }
    
    @Override
    public final void drawLine(int x1, int y1, int x2, int y2) {
		// Each far endpoint is pushed one pixel further so the line includes its last pixel:
		// (0,0)-(10,0) is drawn as (0,0)-(11,1).
		if (x1 > x2) {
			x1++;
		} else {
			x2++;
		}
		if (y1 > y2) {
			y1++;
		} else {
			y2++;
		}
		this.canvas.drawLine(x1, y1, x2, y2, this.strokePaint);
	}
    
    @Override
    public final void fillRoundRect(int x_src, int y_src, int width, int height, int arcX, int arcY) {
		RectF rect = new RectF(x_src, y_src, x_src + width, y_src + height);
		this.canvas.drawRoundRect(rect, arcX, arcY, this.fillPaint);
	}
    
    @Override
    public final int getClipX() {
		return this.clipX;
	}
    
    @Override
    public final void fillRect(int x, int y, int width, int height) {
		this.canvas.drawRect(x, y, x + width, y + height, this.fillPaint);
	}
    
    @Override
	public final int getClipY() {
		return this.clipY;
	}
    
    @Override
    public final void drawRect(int x, int y, int width, int height) {
		this.canvas.drawRect(x, y, x + width, y + height, this.strokePaint);
	}
    
    @Override
	public final TextStyle getFont() {
		return this.font;
	}
    
    @Override
    public final void replaceClip(int x, int y, int width, int height) {
		// The fields are updated even for an empty size, but the canvas clip changes only when
		// both sides are positive.
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;

		if (width > 0 && height > 0) {
			// The region is in untranslated canvas coordinates: translateX 5 and x 10 with width
			// 20 span 15 to 35.
			this.clipRegion.set(this.translateX + x, this.translateY + y, x + width + this.translateX, y + height + this.translateY);
			// A canvas clip only narrows (clipRegion with REPLACE does nothing on this Android), so
			// the canvas goes back to its unclipped state, takes the region and then the translation.
			this.canvas.restoreToCount(1);
			this.canvas.save();
			this.canvas.clipRect(this.clipRegion.getBounds());
			this.canvas.translate(this.translateX, this.translateY);
		}
	}
    
    @Override
    public final void reset() {
		// Reattaches the current canvas: default font, zero translation and, for a bitmap, a clip
		// covering the whole bitmap.
		this.attachCanvas(this.canvas);
	}
}
