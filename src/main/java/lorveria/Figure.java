/*
 * Base type for drawable shapes: addPoint feeds coordinates in order and Paint draws them in
 * color.
 */
package lorveria;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;

  abstract class Figure implements Serializable {
      protected Color	color;
  
      public abstract void addPoint(int x, int y);
  
      public abstract void Paint(Graphics g);
  
  }
