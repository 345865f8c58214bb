package lorveria;

import java.awt.Point;
import java.io.Serializable;

// figure having 2 coordinates: begin and end point
abstract class RHFigure extends Figure implements Serializable {
 	protected Point begin,end;
	
 	/**
 	 * The first call sets begin, every later call replaces end; a third point overwrites the
 	 * second.
 	 */
 	public void addPoint(int x,int y){
	if(begin==null)
         begin=new Point(x,y);
	else
        end=new Point(x,y);
	}

 	
}
