/*
 * Straight line between the two points kept by RHFigure, black unless a color is given; nothing is
 * drawn until both points are set.
 */
package lorveria;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;

class GraphLine extends RHFigure implements Serializable {

  public GraphLine(Color c) {
      this.color=c;
      this.begin=null;
      this.end=null;
  }

  public GraphLine(){
    	this.color=Color.black; 
      this.begin=null;
      this.end=null;
  }

  public void Paint(Graphics g) {
  	g.setColor(color);
    if(begin!=null &&end!=null)
  	  g.drawLine(begin.x,begin.y,end.x,end.y);
  }
}
