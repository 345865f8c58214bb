/*
 * Open path through its points in the order added, black unless a color is given.
 */
package lorveria;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.io.Serializable;
import java.util.Vector;

class GraphPolyLine extends Figure implements Serializable {

  private Vector	points;

  public GraphPolyLine(Color c) {
      this.color=c;
      this.points = new Vector();
  }

  public GraphPolyLine(){
 	   this.color=Color.black; 
     this.points = new Vector();
  }

  public void addPoint(int x, int y) {
 	 points.addElement(new Point(x,y));
  }

  public void Paint(Graphics g) {
  	int	fx, fy, sx, sy;
  	Point p;

  	g.setColor(color);  
  	if (points != null) {
  	if (points.size() > 1) {
  	   p = (Point) points.elementAt(0);
  	   fx=p.x; fy=p.y; 
  	   // One segment per neighbouring pair, so three points draw two lines and fewer than two
  	   // points draw nothing.
  	   for (int k=1; k<points.size(); k++) {
  	   	p =(Point) points.elementAt(k);
  	   	sx=p.x; sy=p.y; 
  	   	g.drawLine(fx,fy,sx,sy);
  	   	fx=sx; fy=sy;
  	   }}}
  }
}
