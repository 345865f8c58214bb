/*
 * Rectangle outline with the first point as corner and the coordinate differences to the second as
 * width and height; nothing is drawn until both points are set.
 */
package lorveria;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;

class GraphRectangle extends RHFigure  implements Serializable {

  public GraphRectangle(Color c) {
      this.color=c;  
      this.begin=null;
      this.end=null;
  }

  public GraphRectangle(){
  	this.color=Color.black; 
    this.begin=null;
    this.end=null;
  }

  public void Paint(Graphics g) {
  	g.setColor(color);  
    if(begin!=null &&end!=null)
  	   g.drawRect(begin.x,begin.y,end.x-begin.x,end.y-begin.y);
  }
}
