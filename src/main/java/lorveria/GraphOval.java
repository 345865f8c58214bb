/*
 * Oval inside the box from the first point to the second: (10,20) then (50,40) gives a 40 by 20
 * box at (10,20); nothing is drawn before both points exist.
 */
package lorveria;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;

class GraphOval extends RHFigure implements Serializable {

  public GraphOval(Color c) {
      this.color=c;
      this.begin=null;
      this.end=null;
  }

  public GraphOval(){
    this.color=Color.black; 
    this.begin=null;
    this.end=null;  }

  public void Paint(Graphics g) {
  	g.setColor(color);  
    if(begin!=null &&end!=null)
  	  g.drawOval(begin.x,begin.y,end.x-begin.x,end.y-begin.y);
  }
}
