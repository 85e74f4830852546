/*
 * Draws a frame primitive whose form depends on the widget type: type 13 paints a line or bar
 * chosen by style, and type 14 paints a box with an optional fill and an optional inset border.
 * readState and readProperties load the same type-specific fields from a stream, then hand the
 * rest of the stream to Widget. copyTo duplicates those fields, so all three must stay in step
 * with the fields paintChildren reads. Any type other than 13 or 14 loads and draws nothing here.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class FrameBorder extends Widget
{
    /**
     * Picks one of eight type-13 shapes, numbered 0 to 7; any other value draws nothing.
     */
    protected byte style;
    /**
     * Number of lines, thickness of the bar, or number of inset border rings; paintChildren skips
     * drawing when it is 0 or less.
     */
    protected short borderWidth;
    /**
     * Passed to setColor for the lines and the border; type 13 treats -1 as nothing to draw.
     */
    protected int imageId;
    /**
     * Fill colour for type 14; when alpha is below 255 it is packed together with alpha into one
     * int for ImageRenderer.drawTile.
     */
    protected int colorId;
    /**
     * Read as an unsigned byte, so it holds 0 to 255; only exactly 255 takes the plain setColor
     * path.
     */
    protected short alpha;
    protected boolean hasImage;
    protected boolean hasColor;
    /**
     * Passed with gradientDy as the arc arguments of the round-rect calls; when both are 0 the
     * type-14 box is drawn with plain rectangles instead.
     */
    protected short gradientDx;
    protected short gradientDy;
    
    /**
     * With these defaults a new border draws nothing until loaded: imageId is -1 for type 13, and
     * both flags are off for type 14.
     */
    public FrameBorder(int widgetType)
    {
        super(widgetType);
        
        style = 0;
        borderWidth = 1;
        imageId = -1;
        colorId = -1;
        alpha = 255;
        hasImage = false;
        hasColor = false;
        gradientDx = 0;
        gradientDy = 0;
    }
    
    
    /* -------------------------
        Basic Rendering
       ------------------------- */
    public final void paintChildren(Graphics gfx)
    {
        // Type 13 needs a positive width and an imageId other than -1. Type 14 draws its fill and
        // its border independently, each behind its own flag.
        switch(type)
        {
            case 13:
                if ((borderWidth > 0) && (imageId != -1))
                {
                    gfx.setColor(imageId);
                    switch(style)
                    {
                        case 0:
                            // Style 0 draws borderWidth parallel lines, each shifted one pixel
                            // right, from the top edge to the bottom; width 100, height 50 and
                            // borderWidth 3 give (0,0)-(97,50), (1,0)-(98,50) and (2,0)-(99,50).
                            for (int i = 0; i < borderWidth; ++i)
                            {
                                gfx.drawLine(i, 0, width - (borderWidth - i), height);
                            }
                            break;
                            
                        case 1:
                            // Style 1 is the mirrored diagonal, rising from bottom left to top
                            // right; with the same numbers the first line runs (3,50)-(100,0) and
                            // the last runs (1,50)-(98,0).
                            for (int i = 0; i < borderWidth; ++i)
                            {
                                gfx.drawLine(borderWidth - i, height, width - i, 0);
                            }
                            break;
                            
                        case 2:
                            gfx.drawRect(0, 0, borderWidth, height);
                            break;
                            
                        case 3:
                            // Centres the bar horizontally: width 100 and borderWidth 4 place it
                            // at x = 50 - 2 = 48. Styles 2 to 7 each make a single drawRect call
                            // sized by borderWidth.
                            gfx.drawRect((width >> 1) - (borderWidth / 2), 0, borderWidth, height);
                            break;
                            
                        case 4:
                            gfx.drawRect(width  - borderWidth, 0, borderWidth, height);
                            break;
                            
                        case 5:
                            gfx.drawRect(0, 0, width, borderWidth);
                            break;
                            
                        case 6:
                            gfx.drawRect(0, (height >> 1) - (borderWidth/2), width, borderWidth);
                            break;
                            
                        case 7:
                            gfx.drawRect(0, height - borderWidth, width, borderWidth);
                            break;
                            
                        default:
                            break;
                    }
                }
                break;
                
            case 14:
                if (hasColor)
                {
                    // At full alpha the fill goes through setColor; any lower alpha goes into the
                    // top byte instead, so alpha 128 gives (128 << 24) | colorId.
                    if (alpha == 255)
                    {
                        gfx.setColor(colorId);
                        if ((gradientDx == 0) && (gradientDy == 0))
                        {
                            gfx.drawRect(0, 0, width, height);
                        }
                        else
                        {
                            gfx.fillRoundRect(0, 0, width, height, gradientDx, gradientDy);
                        }
                    }
                    else
                    {
                        ImageRenderer.drawTile(gfx, (alpha << 24) | colorId, 0, 0, width, height);
                    }
                }
                // The border is drawn after the fill so that it lies on top of it.
                if (hasImage && (borderWidth > 0))
                {
                    gfx.setColor(imageId);
                    if ((gradientDx == 0) && (gradientDy == 0))
                    {
                        // Each ring is inset by i on every side; width 50 with borderWidth 2 gives
                        // rectangles (0,0,49,height-1) and (1,1,47,height-3).
                        for (int i = 0; i < borderWidth; ++i)
                        {
                            gfx.fillRect(i, i, width - i * 2 - 1, height - i * 2 - 1);
                        }
                    }
                    else
                    {
                        for (int i = 0; i < borderWidth; ++i)
                        {
                            gfx.drawRoundRect(i, i, width - i * 2 - 1, height - i * 2 - 1, gradientDx, gradientDy);
                        }
                    }
                }
                break;
                
            default:
                break;
        }
    }
    
    
    /* -------------------------
        Layout Methods
       ------------------------- */
    public final void setBounds(int newX, int newY, int newWidth, int newHeight)
    {
        super.setBounds(newX, newY, newWidth, newHeight);
    }
    
    
    /* -------------------------
        Class-Specific State Methods
       ------------------------- */
    public final void readState(DataInputStream dis) throws IOException
    {
        // Type 13 reads style, width and imageId. Type 14 reads a flag-guarded width/imageId pair,
        // then a flag-guarded alpha/colorId pair, then both arc values. Fields behind a false flag
        // keep their previous values, so an unset border keeps the default width of 1.
        if (type == 13)
        {
            style = dis.readByte();
            borderWidth = dis.readShort();
            imageId = dis.readInt();
        }
        else if (type == 14)
        {
            hasImage = dis.readBoolean();
            if (hasImage)
            {
                borderWidth = dis.readShort();
                imageId = dis.readInt();
            }
            
            hasColor = dis.readBoolean();
            if (hasColor)
            {
                alpha = (short)dis.readUnsignedByte();
                colorId = dis.readInt();
            }
            
            gradientDx = dis.readShort();
            gradientDy = dis.readShort();
        }
        
        // The type-specific fields come first in the stream, so Widget's part must be read after
        // them.
        super.readState(dis);
    }
    
    
    /* -------------------------
        Class-Specific Properties
       ------------------------- */
    public final void readProperties(DataInputStream dis) throws IOException
    {
        // Uses the same field order as readState, followed by Widget's own properties.
        if (type == 13)
        {
            style = dis.readByte();
            borderWidth = dis.readShort();
            imageId = dis.readInt();
        }
        else if (type == 14)
        {
            hasImage = dis.readBoolean();
            if (hasImage)
            {
                borderWidth = dis.readShort();
                imageId = dis.readInt();
            }
            
            hasColor = dis.readBoolean();
            if (hasColor)
            {
                alpha = (short)dis.readUnsignedByte();
                colorId = dis.readInt();
            }
            
            gradientDx = dis.readShort();
            gradientDy = dis.readShort();
        }
       
        super.readProperties(dis);
    }

    
    /* -------------------------
        Copying
       ------------------------- */
    public final Widget copyTo(Widget target)
    {
        // A non-null target must be a FrameBorder; with null, a new one of the same type is made.
        // Widget state is copied before the frame fields.
        FrameBorder copy = (FrameBorder)target;
        if (copy == null)
        {
            copy = new FrameBorder(type);
        }
        
        super.copyTo(copy);
        
        copy.style = style;
        copy.borderWidth = borderWidth;
        copy.imageId = imageId;
        
        copy.alpha = alpha;
        copy.colorId = colorId;
        copy.hasImage = hasImage;
        copy.hasColor = hasColor;
        
        copy.gradientDx = gradientDx;
        copy.gradientDy = gradientDy;
        
        return copy;
    }
    
    
    /* -------------------------
        Internal Widget Management Methods
       ------------------------- */
    public final Widget addChild(Widget child)
    {
        // No children allowed.
        return null;
    }
}
