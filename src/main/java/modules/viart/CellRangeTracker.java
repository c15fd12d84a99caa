/*
 * Records the current table values for chosen property and step pairs as keyframes and, when a
 * range of steps moves, fills in each keyframe's second value and writes it back into the table.
 * Properties 8 to 11 are read as Integer into rx and ry, and the others as Double into x and y. A
 * cast fails if the table holds another type.
 */
package modules.viart;

import app.svg.Element;
import app.svg.Keyframe;
import app.svg.PathPoint;

import java.util.Vector;

public final class CellRangeTracker
{
	private Element table;
	private Vector entries;

	public CellRangeTracker( Element table )
	{
		this.table = table;
		entries = new Vector();
	}

	public final void addEntry( int property, int step )
	{
		PathPoint pp = new PathPoint();
		
		// properties 8 to 11 hold integer values, the others doubles
		if( property >= 8 && property <= 11 ){
			pp.kind = 1;
			pp.rx = ((Integer)table.getProperty( property, step ) ).intValue();
		}
		else{
			pp.kind = 0;
			pp.x = ((Double)table.getProperty( property, step ) ).doubleValue();
		}

		Keyframe kf = new Keyframe( pp, property, step, 0, 0, 0 );
		entries.addElement( kf );
	}

	public final void shiftRange( int oldStep, int newStep )
	{
		// For shiftRange( 5, 2 ), backward is true and the bounds become 2 and 5, so setBounds
		// always gets the lower step first.
		boolean backward = newStep < oldStep;

		if( backward ){
			int temp = oldStep;
			oldStep = newStep;
			newStep = temp;
		}

		for( int ii = 0; ii < entries.size(); ++ii ){
			Keyframe kf = (Keyframe)entries.elementAt( ii );
			int property = kf.getPropertyId();
			int step = kf.getPointIndex();
			PathPoint pp = kf.getValue();
			
			// Moving backward, the captured value moves to the second slot and the fresh reading
			// takes the first, matching the swap of the bounds.
			if( property >= 8 && property <= 11 ){
				if( backward ){
					pp.ry = pp.rx;
					pp.rx = ((Integer)table.getProperty( property, step ) ).intValue();
				}
				else
					pp.ry = ((Integer)table.getProperty( property, step ) ).intValue();
			}
			else{
				if( backward ){
					pp.y = pp.x;
					pp.x = ( (Double)table.getProperty( property, step ) ).doubleValue();
				}
				else
					pp.y = ( (Double)table.getProperty( property, step ) ).doubleValue();
			}

			kf.setBounds( oldStep, newStep );
			// Each entry is written back into the table, once per entry.
			table.addKeyframe( kf, true );
		}
	}

	public final Element getTable()
	{
		return table;
	}
}
