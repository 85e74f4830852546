/*
 * Keeps a scrolling map view in one off-screen image that wraps in both directions. The map point
 * at offsetX is stored at column offsetX modulo the image width, so scrolling repaints only newly
 * exposed tile strips through owner.paintLayer rather than the whole image. scrollTo turns pointer
 * positions into deltas for moveBy. moveBy absorbs small moves in the tile offsets; past a
 * two-tile margin, it shifts the image origin by whole tiles and repaints the exposed strips. draw
 * then copies the visible window out of the image in four pieces. The image and its Graphics are
 * static and shared by every instance.
 */
package unnamed;

import com.ea.engine.core.EventHandler;

public final class ScrollingMap
{
	/**
	 * Repaints one quadrant of the wrapping image. With (x1, y1) as the origin's position in it, A
	 * spans from there to the right and bottom edges, B covers the columns left of x1, C the rows
	 * above y1, and D both. While inactive the whole quadrant is clipped; while active, flag true
	 * limits the clip to the one-tile column a move exposes, and false to the one-tile row.
	 */
	private void drawEdge( char edge, boolean flag )
	{
		// Offsets
		int x1 = offsetX % sharedBuffer.getWidth();
		int y1 = offsetY % sharedBuffer.getHeight();
	
		switch( edge )
		{
		// Example: image width 288 and offsetX 300 give x1 12, and the offset 12 - 300 = -288 puts
		// map column 300 at image column 12. B subtracts another 288, putting map column 576,
		// right after A's last, at column 0.
		case 'A':
			{
				if( !active )
				{
					sharedSurface.replaceClip( x1, y1, sharedBuffer.getWidth() - x1, sharedBuffer.getHeight() - y1 );
				}
				else
				{
					if( flag )
					{
						sharedSurface.replaceClip( x1, y1, tileWidth, sharedBuffer.getHeight() - y1 );
					}
					else
					{
						sharedSurface.replaceClip( x1, y1, sharedBuffer.getWidth() - x1, tileHeight );
					}
				}
				owner.paintLayer( 0, sharedSurface, x1 - offsetX, y1 - offsetY );
				break;
			}
		case 'B':
			{
				// With x1 at 0 nothing has wrapped; using the full width makes B coincide with A,
				// so its column clip falls on the image's right edge. C treats y1 the same way.
				if( x1 == 0 )
				{
					x1 = sharedBuffer.getWidth();
				}
		
				if( !active )
				{
					sharedSurface.replaceClip( 0, y1, x1, sharedBuffer.getHeight() - y1 );
				}
				else
				{
					if( flag )
					{
						sharedSurface.replaceClip( x1 - tileWidth, y1, tileWidth, sharedBuffer.getHeight() - y1 );
					}
					else
					{
						sharedSurface.replaceClip( 0, y1, x1, tileHeight );
					}
				}
				owner.paintLayer( 0, sharedSurface, x1 - offsetX - sharedBuffer.getWidth(), y1 - offsetY );
				break;
			}
		case 'C':
			{
				if( y1 == 0 )
				{
					y1 = sharedBuffer.getHeight();
				}
				if( !active )
				{
					sharedSurface.replaceClip( x1, 0, sharedBuffer.getWidth() - x1, y1 );
				}
				else
				{
					if( flag )
					{
						sharedSurface.replaceClip( x1, 0, tileWidth, y1 );
					}
					else
					{
						sharedSurface.replaceClip( x1, y1 - tileHeight, sharedBuffer.getWidth() - x1, tileHeight );
					}
				}
				owner.paintLayer( 0, sharedSurface, x1 - offsetX, y1 - offsetY - sharedBuffer.getHeight() );
				break;
			}
		case 'D':
			if( x1 == 0 )
			{
				x1 = sharedBuffer.getWidth();
			}
			if( y1 == 0 )
			{
				y1 = sharedBuffer.getHeight();
			}
	
			if( !active )
			{
				sharedSurface.replaceClip( 0, 0, x1, y1 );
			}
			else
			{
				if( flag )
				{
					sharedSurface.replaceClip( x1 - tileWidth, 0, tileWidth, y1 );
				}
				else
				{
					sharedSurface.replaceClip( 0, y1 - tileHeight, x1, tileHeight );
				}
			}
			owner.paintLayer( 0, sharedSurface, x1 - offsetX - sharedBuffer.getWidth(), y1 - offsetY - sharedBuffer.getHeight() );
			break;
		}
	}


	private static void blit( Graphics g, Image img, int clipX, int clipY, int clipWidth, int clipHeight, int drawX, int drawY, int flip )
	{
	    ImageRenderer.drawImageTransformed( g, img, clipX, clipY, clipWidth, clipHeight, 0, drawX, drawY, flip );
	}


	/**
	 * alldraw is passed to drawEdge as its flag: true for column strips, false for row strips.
	 */
	private void drawEdges( boolean aEdge, boolean bEdge, boolean cEdge, boolean dEdge, boolean alldraw )
	{
	    if ( aEdge )
		{
			drawEdge( 'A', alldraw );
		}
			
		if ( bEdge )
		{
			drawEdge( 'B', alldraw );
		}
	
		if ( cEdge )
		{
			drawEdge( 'C', alldraw );
		}
			
		if ( dEdge )
		{
			drawEdge( 'D', alldraw );
		}
	}


	/**
	 * Keeps the view position offsetX + tileOffsetX equal to the clamped request and decides
	 * whether the image origin must move too. While inactive it never returns early and repaints
	 * every quadrant.
	 */
	private synchronized void moveBy( int deltaX, int deltaY )
	{
		if ( deltaX == 0 && deltaY == 0 && active )
		{
			return;
		}
	
	
		// Edges
	    if( offsetX + tileOffsetX + deltaX < 0 )
		{
			// The view's left edge stays between 0 and the map width minus the view width; the
			// vertical clamp below works the same way on heights.
			deltaX = -tileOffsetX - offsetX;
		}
		else
		{
			if ( offsetX + tileOffsetX + deltaX > viewWidth - bufferWidth )
			{
				deltaX = viewWidth - bufferWidth - tileOffsetX - offsetX;
			}
		}
		if( offsetY + tileOffsetY + deltaY < 0 )
		{
			deltaY = -tileOffsetY - offsetY;
		}
		else
		{
			if ( offsetY + tileOffsetY + deltaY > viewHeight - bufferHeight )
			{
				deltaY = viewHeight - bufferHeight - tileOffsetY - offsetY;
			}
		}  
			
		if( deltaX != 0 )
		{
			int lastTileOffsetX = tileOffsetX;
			//  Have to update tile by position.
			tileOffsetX += deltaX;
			// A tile offset still within 0 to two tiles only moves the window inside the painted
			// margin, so the origin stays and nothing is repainted.
			if ( tileOffsetX >= 0 && tileOffsetX <= ( tileWidth << 1 ) )
			{
				deltaX = 0;
			}
			else
			{
				// Otherwise the tile offset is recentred on one tile, and the origin moves by the
				// delta rounded away from zero to whole tiles. Example with 16-pixel tiles: tile
				// offset 30 plus delta 5 gives 35; cal is 19, the origin moves 16 and the tile
				// offset becomes 19, so the view still lands 35 past the old origin.
				tileOffsetX = tileWidth;
	
				int cal = lastTileOffsetX + deltaX - tileOffsetX;
				deltaX = deltaX / tileOffsetX * tileOffsetX + ( deltaX % tileOffsetX != 0 ? ( deltaX > 0 ? tileOffsetX : -tileOffsetX ) : 0 );

				// While inactive the origin goes one tile further back and the tile offset one
				// tile further forward, so the view position is unchanged.
				deltaX = ( ( !active ) ? ( -tileOffsetX ) : 0) + deltaX;

				tileOffsetX = cal - deltaX + tileOffsetX;
	
				// The origin is kept between 0 and the map width minus the full image width; the
				// tile offset absorbs any cut.
				if ( ( offsetX + deltaX ) < 0 )
				{
					// Begin
					tileOffsetX += offsetX + deltaX;
					deltaX = -offsetX;
				}
				else
				{
					if ( offsetX + deltaX > ( viewWidth - sharedBuffer.getWidth() ) )
					{
						// Until end.
						tileOffsetX -= viewWidth - sharedBuffer.getWidth() - offsetX - deltaX;
						deltaX = viewWidth - sharedBuffer.getWidth() - offsetX;
					}
				}
			}
		}
	
			
		if ( deltaY != 0 )
		{
			int lastTileOffsetY = tileOffsetY;
			//  Have to update tile by position.
			tileOffsetY += deltaY;
			if ( tileOffsetY >= 0 && tileOffsetY <= ( tileHeight << 1 ) )
			{
				deltaY = 0;
			}
			else
			{
				tileOffsetY = tileHeight;

				int cal = lastTileOffsetY + deltaY - tileOffsetY;
				deltaY = deltaY / tileOffsetY * tileOffsetY + ( deltaY % tileOffsetY != 0 ? ( deltaY > 0 ? tileOffsetY : -tileOffsetY ) : 0 );
	
				deltaY = ( ( !active ) ? ( -tileOffsetY ) : 0 ) + deltaY;

				tileOffsetY = cal - deltaY + tileOffsetY;
	
				if ( offsetY + deltaY < 0 )
				{
					tileOffsetY += ( offsetY + deltaY );
					deltaY = -offsetY;
				}
				else
				{
					if ( offsetY + deltaY > ( viewHeight - sharedBuffer.getHeight() ) )
					{
						tileOffsetY -= viewHeight - sharedBuffer.getHeight() - offsetY - deltaY;
						deltaY = viewHeight - sharedBuffer.getHeight() - offsetY;
					}
				}
			}
		}
	
	
		if( deltaX == 0 && deltaY == 0 && active )
		{				
			return;
		}

		offsetX += deltaX;
		offsetY += deltaY;

		if( lastX == offsetX && lastY == offsetY && active )
		{				
			return;
		}
	
	
		// Save the clip.
		int clipY = sharedSurface.getClipY();
		int clipX = sharedSurface.getClipX();
		int clipHeight = sharedSurface.getClipHeight();
		int clipWidth = sharedSurface.getClipWidth();
	
	
		// Inactive: each quadrant with content is repainted whole. B, C and D are skipped when the
		// origin sits on image column or row 0, because then nothing has wrapped.
		if( !active )
		{
			drawEdges(
				true, 
				offsetX % sharedBuffer.getWidth() != 0, 
				offsetY % sharedBuffer.getHeight() != 0, 
				offsetX % sharedBuffer.getWidth() != 0 && offsetY % sharedBuffer.getHeight() != 0, 
				true );
		}
		else
		{					
			// A move right exposes the column just left of x1 (B, plus D when rows have wrapped);
			// a move left exposes the column at x1 (A, plus C).
			boolean draw = true;
			boolean aEdge = false;
			boolean bEdge = false;
			boolean cEdge = false;
			boolean dEdge = false;
	
			// Move
			if( offsetX > lastX )
			{
				dEdge = offsetY % sharedBuffer.getHeight() != 0;
				bEdge = true;
			}
			else
			{
				if( offsetX < lastX )
				{
					cEdge = offsetY % sharedBuffer.getHeight() != 0;
					aEdge = true;
				}
				else
				{
					draw = false;
				}
			}
			if( draw )
			{
				drawEdges( aEdge, bEdge, cEdge, dEdge, true );
			}
	
			// Edge flags from the horizontal pass carry over.
			draw = true;
							
			// A move down exposes the row just above y1 (C, plus D when columns have wrapped); a
			// move up exposes the row at y1 (A, plus B). Because the flags carry over, a diagonal
			// move also repaints row strips in quadrants the horizontal pass chose.
			if( offsetY > lastY )
			{
				dEdge = offsetX % sharedBuffer.getWidth() != 0;
				cEdge = true;
			}
			else if ( offsetY < lastY )
			{
				bEdge = offsetX % sharedBuffer.getWidth() != 0;
				aEdge = true;
			}
			else
			{
				draw = false;
			}
	
			if( draw )
			{
				drawEdges( aEdge, bEdge, cEdge, dEdge, false );
			}
		}
	
		//  Recovery.
		sharedSurface.replaceClip( clipX, clipY, clipWidth, clipHeight );
		
		lastY = offsetY;
		lastX = offsetX;
	}


	/**
	 * The static accessors report the shared image's full size, margins included. After
	 * releaseBuffer, getSurface returns null and the size getters throw until a constructor
	 * creates a new image.
	 */
	public static Graphics getSurface()
	{
		return sharedSurface;
	}

	
	public static int getBufferWidth()
	{
		return sharedBuffer.getWidth();
	}
	
	
	public static int getBufferHeight()
	{
		return sharedBuffer.getHeight();
	}
	
	
	public static void releaseBuffer()
	{
		sharedBuffer = null;
		sharedSurface = null;
	}
	
	
	/**
	 * Scrolls by the change in (mx, my) since the last call. After reset the previous position is
	 * 0, so the first call moves by the full coordinates and, still inactive, repaints the whole
	 * image before active is set.
	 */
	public final synchronized void scrollTo( int mx, int my )
	{
		moveBy( mx - touchX, my - touchY );
		touchX = mx;
		touchY = my;
		active = true;
	}


	/**
	 * Copies a bufferWidth by bufferHeight window to g at (x, y), starting at the origin's image
	 * position plus the tile offsets. The first blit runs to the image's right and bottom edges,
	 * and the others take the wrapped remainder from column 0, row 0 or both. Example: image width
	 * 272, bufferWidth 240, lastX 300 and tileOffsetX 16 give source column 44, a first piece 228
	 * wide and a wrapped piece 12 wide.
	 */
	public final synchronized void draw( Graphics g, int x, int y )
	{
		if( !active )
		{
			return;
		}
	
		final int offX = lastX % sharedBuffer.getWidth();
		final int offY = lastY % sharedBuffer.getHeight();				
		
		// Top-Left -> Right-Bottom.
		blit( 
			g, 
			sharedBuffer,
			offX + tileOffsetX,
			offY + tileOffsetY,
			sharedBuffer.getWidth() - offX - tileOffsetX,
			sharedBuffer.getHeight() - offY - tileOffsetY,
			x,
			y,
			0 );
	
		// Top-Right -> Left-Bottom.
		blit( 
			g, 
			sharedBuffer,
			0,
			offY + tileOffsetY,
			bufferWidth - ( sharedBuffer.getWidth() - offX - tileOffsetX ),
			sharedBuffer.getHeight() - offY - tileOffsetY,
			x + bufferWidth,
			y,
			24 );
	
		// Bottom-Left -> Right-Top.
		blit( 
			g,  
			sharedBuffer,
			offX + tileOffsetX,
			0,
			sharedBuffer.getWidth() - offX - tileOffsetX,
			bufferHeight - ( sharedBuffer.getHeight() - offY - tileOffsetY ),
			x,
			y + bufferHeight,
			36 );
	
		// Bottom-Right -> Left-Top.
		blit( 
			g, 
			sharedBuffer,
			0,
			0,
			bufferWidth - ( sharedBuffer.getWidth() - offX - tileOffsetX ),
			bufferHeight - ( sharedBuffer.getHeight() - offY - tileOffsetY ),
			x + bufferWidth,
			y + bufferHeight,
			40 );
	}


	public final synchronized boolean isActive()
	{
		return active;
	}


	/**
	 * Repaints all four quadrants whole with active cleared, so drawEdge uses full clips, then
	 * leaves the instance active.
	 */
	public final synchronized void refresh()
	{
		active = false;
	
		// Update.
		int clipY = sharedSurface.getClipY();
		int clipX = sharedSurface.getClipX();
		int clipHeight = sharedSurface.getClipHeight();
		int clipWidth = sharedSurface.getClipWidth();			
	
		drawEdges(
			true,
			true,
			true,
			true, 
			true );
	
		// Recover.
		sharedSurface.replaceClip( clipX, clipY, clipWidth, clipHeight );
	
		active = true;
	}


	public final synchronized void reset()
	{
		active = false;
		touchX =
		touchY = 0;
		lastX =
		lastY = 0;
		offsetX =
		offsetY = 0;
		tileOffsetX =
		tileOffsetY = 0;
	}


	public final void detach()
	{
		owner = null;
	}


	public ScrollingMap( EventHandler owner, int mapWidth, int mapHeight, int windowWidth, int windowHeight, int tileWidth, int tileHeight )
	{
		this.owner = owner;
	
		this.viewWidth = mapWidth;
		this.viewHeight = mapHeight;
	
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		// Window size rounded up to whole tiles.
		this.bufferWidth = windowWidth / tileWidth * tileWidth + ( windowWidth % tileWidth != 0 ? tileWidth : 0 );
		this.bufferHeight = windowHeight / tileHeight * tileHeight + ( windowHeight % tileHeight != 0 ? tileHeight : 0 );

		// Example: a 250-pixel window with 16-pixel tiles gives bufferWidth 256; the two-tile
		// margin makes the image 288 wide, room for tile offsets of 0 to two tiles.
		int bw = bufferWidth + ( tileWidth << 1 );
		int bh = bufferHeight + ( tileHeight << 1 );
		try
		{
			// An image of matching size is reused, otherwise replaced for every instance. Any
			// Exception or Error here is logged and swallowed, leaving the previous image in
			// place.
			if ( sharedBuffer == null || sharedBuffer.getWidth() != bw || sharedBuffer.getHeight() != bh )
			{
				sharedBuffer = Image.createImage( bw, bh );
				sharedSurface = sharedBuffer.getGraphics();
			}
		}
		catch( Exception ex )
		{
			Console.error( sharedBuffer + " CarmackBuffer Exception " + bw + "x" + bh, ex );
		}
		catch( Error err )
		{
			Console.error( sharedBuffer + " CarmackBuffer Error " + bw + "x" + bh, err );
		}
	}


	// Members
	// Statics
	private static Image		sharedBuffer;
	private static Graphics		sharedSurface;
	private int					lastX,
								lastY;
	/**
	 * Map position of the image origin, stored at column offsetX modulo the image width.
	 */
	private int					offsetX,
								offsetY;
	private int					tileOffsetX,
								tileOffsetY;
	private int					touchX,
								touchY;
	/**
	 * False after construction, after reset and during refresh; while false, draw does nothing and
	 * moveBy repaints in full.
	 */
	private boolean				active = false;
	private EventHandler 		owner;
	private final int			viewWidth,	// Map
								viewHeight;
	private final int			tileWidth,
								tileHeight;
	private int					bufferWidth,
								bufferHeight;
}
