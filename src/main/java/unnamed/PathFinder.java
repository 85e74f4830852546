/*
 * Finds a route between two grid cells with an A* search over eight neighbours, where grid.apply
 * decides which cells may be entered. findPath seeds an open binary heap with the start, then
 * repeatedly pops the lowest-score node, appends it to the closed list and lets expand add or
 * improve its neighbours, until the goal enters the open list or the heap empties; it then follows
 * parent coordinates back from the goal. Rows in both lists hold x, y, parent x, parent y, steps
 * from start, and steps plus Manhattan distance to the goal.
 */
package unnamed;

public final class PathFinder
{
	/**
	 * Exchanges the values of two rows, so heap moves shift whole nodes while each row array stays
	 * in its slot.
	 */
	private void swap( int index1, int index2 )
	{
		int swap0;
		swap0 = openList[index1][0];
		openList[index1][0]	= openList[index2][0];
		openList[index2][0]	= swap0;
		int swap1;
		swap1 = openList[index1][1];
		openList[index1][1]	= openList[index2][1];
		openList[index2][1]	= swap1;
		int swap2;
		swap2 = openList[index1][2];
		openList[index1][2]	= openList[index2][2];
		openList[index2][2]	= swap2;
		int swap3;
		swap3 = openList[index1][3];
		openList[index1][3]	= openList[index2][3];
		openList[index2][3]	= swap3;
		int swap4;
		swap4 = openList[index1][4];
		openList[index1][4]	= openList[index2][4];
		openList[index2][4]	= swap4;
		int swap5;
		swap5 = openList[index1][5];
		openList[index1][5]	= openList[index2][5];
		openList[index2][5]	= swap5;
	
	}


	/**
	 * Sifts a new node up by score. Slot 0 never holds a node: the root is slot 1 and the parent
	 * of slot i is i/2. The climb ends at the root because row 0 keeps score 0, and no score here
	 * goes below 0.
	 */
	private void insertOpen( int x, int y, int parentX, int parentY, int g, int h )
	{
		openCount++;
	
	
		// The count grows first, so the array doubles exactly when the new slot would be out of
		// range.
		if( openCount == openList.length ) 
		{
			int[][] temp = new int[ openList.length << 1 ][ 6 ];
			
			System.arraycopy( openList, 0, temp, 0, openCount );   
			openList = temp;
		}
	
		openList[ openCount ][ 0 ] = x;
		openList[ openCount ][ 1 ] = y;
		openList[ openCount ][ 2 ] = parentX;
		openList[ openCount ][ 3 ] = parentY;
		openList[ openCount ][ 4 ] = g;
		openList[ openCount ][ 5 ] = h;
	
		if( openCount ==  1 ) 
		{
			return;
		}
	
		int element = openCount;
		while( true ) 
		{
			int parElement = element >> 1;
			if( openList[ parElement ][ 5 ] <= openList[ element ][ 5 ] )
			{
				return;
			}
	
			swap( parElement, element );
			element = parElement;
		}
	}


	/**
	 * Admits the cell at currentNode plus (x, y) only when grid.apply returns TRUE and the cell is
	 * not closed. Each step costs 1, diagonal or not. An already open cell takes currentNode as
	 * its parent only if that shortens its step count: a cell at 5 drops to 4 via a node at 3, but
	 * not via a node at 4.
	 */
	private void expand( int x, int y, int goalX, int goalY, int[] currentNode )
	{
		if( grid.apply( 0, new int[]
			{ 
				currentNode[ 0 ] + x, 
				currentNode[ 1 ] + y 
			}
			, this ) == BooleanConstants.TRUE && findClosed( currentNode[ 0 ] + x, currentNode[ 1 ] + y ) == 0 ) 
		{
			int index = findOpen( currentNode[ 0 ] + x, currentNode[ 1 ] + y );
			if( index == 0 ) 
			{
				insertOpen( 
					currentNode[ 0 ] + x, 
					currentNode[ 1 ] + y, 
					currentNode[ 0 ], 
					currentNode[ 1 ], 
					currentNode[ 4 ] + 1, 
					currentNode[ 4 ] + 1 + manhattan( currentNode[ 0 ] + x, currentNode[ 1 ] + y, goalX, goalY ) );
			}
			else 
			{
				if( ( currentNode[ 4 ] + 1 ) < openList[ index ][ 4 ] ) 
				{
					openList[ index ][ 4 ] = currentNode[ 4 ] + 1;
					openList[ index ][ 5 ] = openList[ index ][ 4 ] + manhattan( openList[ index ][ 0 ], openList[ index ][ 1 ], goalX, goalY );
					openList[ index ][ 2 ] = currentNode[ 0 ];
					openList[ index ][ 3 ] = currentNode[ 1 ];
				}
			}
			return;
		}
	}


	/**
	 * Linear scan of slots 1 to openCount; 0 can mean not found because slot 0 never holds a node.
	 */
	private int findOpen( int particleX, int particleY )
	{
		for( int elem = 1; elem <= openCount; elem++ )
		{
			if( ( openList[ elem ][ 0 ] == particleX && openList[ elem ][ 1 ] == particleY ) )
			{
				return elem;
			}
		}
	
		return 0;
	}


	private static int manhattan( int x1, int y1, int x2, int y2 )
	{
		return Math.abs( x2 - x1 ) + Math.abs( y2 - y1 );
	}


	private int findClosed( int particleX, int particleY )
	{
		for( int elem = 1; elem <= closedCount; elem++ )
		{
			if( ( closedList[ elem ][ 0 ] == particleX && closedList[ elem ][ 1 ] == particleY ) )
			{
				return elem;
			}
		}
	
		return 0;
	}


	/**
	 * Must be set before findPath; otherwise the NullPointerException is caught there and the
	 * search returns null.
	 */
	public final void setGrid( TernaryFunction grid )
	{
		this.grid = grid;
	}


	/**
	 * Returns {x, y} rows from the goal back toward the start, ending at the cell whose parent is
	 * the start and leaving the start out. Gives null when a search is already running, the goal
	 * is reported FALSE, the heap empties first, or anything throws.
	 */
	public final int[][] findPath( int startX, int startY, int goalX, int goalY )
	{
		if( searching )
		{
			return null;
		}
	
	
		searching = true;
		int[][] path = null;
	
		try 
		{
			// Only an explicit FALSE rejects the goal, while expand admits a cell only on TRUE.
			if( grid.apply( 0, new int[]
				{
					goalX, 
					goalY 
				}
				, this ) == BooleanConstants.FALSE )
			{
				return null;
			}
	
	
			openCount = closedCount = 0;
			insertOpen( startX, startY, goalX, goalY, 0, manhattan( startX, startY, goalX, goalY ) );
	
			int[] element = new int[ 6 ];
	
	
			while( true ) 
			{
				if( openCount <= 0 ) 
				{
					break;
				}
	
	
				element[ 0 ] = openList[ 1 ][ 0 ];
				element[ 1 ] = openList[ 1 ][ 1 ];
				element[ 2 ] = openList[ 1 ][ 2 ];
				element[ 3 ] = openList[ 1 ][ 3 ];
				element[ 4 ] = openList[ 1 ][ 4 ];
				element[ 5 ] = openList[ 1 ][ 5 ];
	
				// Pop: the last node replaces the root and sinks toward its smaller child, with
				// ties going left, until no child scores lower.
				if( openCount != 1 ) 
				{
					openList[ 1 ][ 0 ] = openList[ openCount ][ 0 ];
					openList[ 1 ][ 1 ] = openList[ openCount ][ 1 ];
					openList[ 1 ][ 2 ] = openList[ openCount ][ 2 ];
					openList[ 1 ][ 3 ] = openList[ openCount ][ 3 ];
					openList[ 1 ][ 4 ] = openList[ openCount ][ 4 ];
					openList[ 1 ][ 5 ] = openList[ openCount ][ 5 ];
					openCount--;
	
	
					int element2 = 1;
					while( ( element2 << 1 ) <= openCount ) 
					{
						if( ( element2 << 1 ) == openCount ) 
						{
							if( openList[ element2 ][ 5 ] > openList[ element2 << 1 ][ 5 ] ) 
							{
								swap( element2, element2 << 1 );
							}
	
							break;
						}
						if( openList[ element2 ][ 5 ] > openList[ element2 << 1 ][ 5 ] || openList[ element2 ][ 5 ] > openList[ ( element2 << 1 ) + 1 ][ 5 ] ) 
						{
							if( openList[ element2 << 1 ][ 5 ] <= openList[ ( element2 << 1 ) + 1 ][ 5 ] ) 
							{
								swap( element2 << 1, element2 );
								element2 <<= 1;
							}
							else 
							{
								swap( ( element2 << 1 ) + 1, element2 );
								element2 = ( element2 << 1 ) + 1;
							}
						}
						else
						{
							break;
						}
					}
				}
				else 
				{
					openCount--;
				}
	
				closedCount++;
				if( closedCount == closedList.length ) 
				{
					int[][] temp = new int[ closedList.length << 1 ][ 6 ];
					
					System.arraycopy( closedList, 0, temp, 0, closedCount );
					closedList = temp;
				}
	
				closedList[ closedCount ][ 0 ] = element[ 0 ];
				closedList[ closedCount ][ 1 ] = element[ 1 ];
				closedList[ closedCount ][ 2 ] = element[ 2 ];
				closedList[ closedCount ][ 3 ] = element[ 3 ];
				closedList[ closedCount ][ 4 ] = element[ 4 ];
				closedList[ closedCount ][ 5 ] = element[ 5 ];
	
				expand( 1, 0, goalX, goalY, element );
				expand( -1, 0, goalX, goalY, element );
				expand( 0, 1, goalX, goalY, element );
				expand( 0, -1, goalX, goalY, element );
				expand( 1, -1, goalX, goalY, element );
				expand( 1, 1, goalX, goalY, element );
				expand( -1, 1, goalX, goalY, element );
				expand( -1, -1, goalX, goalY, element );
	
				// The loop ends once the goal is added, not when it is popped, so its parent is
				// the node expanded in this pass.
				if ( findOpen( goalX, goalY ) != 0 )
				{
					break;
				}
	
			}
	
			if( openCount == 0 ) 
			{
				return null;
			}
			else 
			{
				// Walk the parents back from the goal towards the start.
				int pathBuffer = -1;
				int[][] invertPath = new int[ 64 ][ 2 ];
				int index;
				int[][] temp;
	
				// Example with every cell passable, start (0,0) and goal (2,0): pass one closes
				// the start and opens (1,0) with score 2, the lowest; pass two pops it and opens
				// the goal. The walk finds (2,0) open, then (1,0) closed with the start as its
				// parent, giving {2,0},{1,0}.
				while( ( openCount > 0 ) ) 
				{
					// Open is searched before closed; a cell is never in both, since expand skips
					// closed cells.
					index = findOpen( goalX, goalY );
					if( index != 0 ) 
					{
						pathBuffer++;
						if( pathBuffer == invertPath.length ) 
						{
							temp = new int[ invertPath.length << 1 ][ 2 ];
							System.arraycopy( invertPath, 0, temp, 0, pathBuffer );
							invertPath = temp;
						}
	
						invertPath[ pathBuffer ][ 0 ] = openList[ index ][ 0 ];
						invertPath[ pathBuffer ][ 1 ] = openList[ index ][ 1 ];
	
						int ox = openList[ index ][ 2 ];
						int oy = openList[ index ][ 3 ];
	
						if( ox == startX && oy == startY ) 
						{
							break;
						}
	
						goalX = ox;
						goalY = oy;
					}
					else 
					{
						index = findClosed( goalX, goalY );
						if( index != 0 ) 
						{
							pathBuffer++;
							if( pathBuffer == invertPath.length ) 
							{
								temp = new int[ invertPath.length << 1 ][ 2 ];
								System.arraycopy( invertPath, 0, temp, 0, pathBuffer );
								invertPath = temp;
							}
	
							invertPath[ pathBuffer ][ 0 ] = closedList[ index ][ 0 ];
							invertPath[ pathBuffer ][ 1 ] = closedList[ index ][ 1 ];
	
							int ox = closedList[ index ][ 2 ];
							int oy = closedList[ index ][ 3 ];
	
							if( ox == startX && oy == startY )
							{
								break;
							}
	
							goalX = ox;
							goalY = oy;
						}
					}
	
				}
	
				path = new int[ pathBuffer + 1 ][ 2 ];
				System.arraycopy( invertPath, 0, path, 0, pathBuffer + 1 );
			}
		}
		catch( Exception ea )
		{
			Console.error( "astar", ea );
			return null;
		}
		finally 
		{
			// Runs on every exit from the try, the early null returns included, so the next search
			// starts with 32 and 64 empty rows and the busy flag cleared.
			openList = new int[ 32 ][ 6 ];
			closedList = new int[ 64 ][ 6 ];
	
			searching = false;
		}
	
		return path;
	}


	public PathFinder()
	{
		openList = new int[ 32 ][ 6 ];
		closedList = new int[ 64 ][ 6 ];
	}


	/**
	 * Set while findPath runs, so a call made meanwhile, such as through the finder handed to
	 * grid.apply, gets null.
	 */
	private boolean				searching;
	private TernaryFunction		grid;
	private int					openCount,
								closedCount;
	private int[][]				openList,
								closedList;
}
