/*
 * Shows a list of figures parsed from bracketed text and turns editable mouse and button input
 * into expression strings for sapl.evalExpression. A non-null reply of the form state@#@figures is
 * split by setStateFigs and parsed by readFigs into curves and new buttons, then repainted. On
 * mouse release the whole picture is written as a GraphPicture term, encoded with EncodeDecode and
 * passed to the page through jso's finishModal call. The fields these handlers read are filled in
 * by canvas.init.
 */
package lorveria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;

import jme.ClientApplet;

import netscape.javascript.JSObject;

public class DrawPanel extends JPanel {

  BorderLayout borderLayout1 = new BorderLayout();
  JSObject jso;
  /**
   * content starts as [], an empty figure list; width and height bound the white background that
   * paint clears.
   */
  String content="[]";String state;String callback;String appletname;int width;int height;
  boolean editable; String toSSapl; String fromSSapl;String eventwrap;JPanel btn_panel;

  ClientApplet sapl;

  final static int curve = 0;

  final static int line = 1;

  final static int oval = 2;

  final static int rectangle = 3;

  /**
   * Replaced by readFigs on each call and painted in list order, so later figures cover earlier
   * ones.
   */
  private java.util.List<Figure> curves;

  private Figure lastCurve;

  private Color color;

  private int kind;

  public DrawPanel() {
      super();
      try {
          jbInit();
      } catch (Exception ex) {
          ex.printStackTrace();
      }
  }
  void setJSO(JSObject jso){
    this.jso=jso;
  }
  void jbInit() throws Exception {
    this.setBackground(new Color(0, 153, 204));
    this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {

      public void mouseDragged(MouseEvent e) {
        this_mouseDragged(e);
      }
    });
    this.addMouseListener(new java.awt.event.MouseAdapter() {

      public void mousePressed(MouseEvent e) {
        this_mousePressed(e);
      }
      
      public void mouseReleased(MouseEvent e){
        this_mouseUp(e);
      }
      
    });
    this.setLayout(borderLayout1);
    initialize();
  }

  public void setColor(Color color) {
      this.color = color;
  }

  public void setKind(int kind) {
      this.kind = kind;
  }

  public void initialize() {
      this.curves = new ArrayList();
      this.color = Color.black;
      this.kind = curve;
  }

  public void paint(Graphics g) {
      g.setColor(Color.WHITE);
      // Clears only the width by height area taken from the applet parameters, not the panel's
      // real size.
      g.fillRect(0,0,width,height);
      for (Iterator i = this.curves.iterator(); i.hasNext();) {
          ((Figure) i.next()).Paint(g);
      }
  }
  void this_mousePressed(MouseEvent e) {
    if(editable)
    {
      String ss="";
      // Joins eventwrap, the quoted toSSapl, fromSSapl, callback and state, the escaped content
      // and the event term; a press at (12,40) ends with "[MouseDown (12,40)]".
      String call=eventwrap+" \""+toSSapl+"\" \""+fromSSapl+"\" \""+callback+"\" \""+state+"\" "+quoteString(content)+" \""+
                  "[MouseDown ("+e.getX()+","+e.getY()+")]\""  ;
      ss=sapl.evalExpression(call);
      // A null reply leaves state and figures as they were.
      if(ss!= null)
      {
        setStateFigs(ss); 
      }
    }
  }

  void this_mouseDragged(MouseEvent e) {
    if(editable)
    {
      String ss="";
      String call=eventwrap+" \""+toSSapl+"\" \""+fromSSapl+"\" \""+callback+"\" \""+state+
                "\""+quoteString(content)+" \""+
                "[MouseDrag ("+e.getX()+","+e.getY()+")]\""  ;
      ss=sapl.evalExpression(call);
      if(ss!= null)
      setStateFigs(ss); 
    }
  }
  
  void this_btnevent(ActionEvent e) {
    if(editable)
    {
      String ss="";
      String call=eventwrap+" \""+toSSapl+"\" \""+fromSSapl+"\" \""+callback+"\" \""+state+
                "\""+quoteString(content)+" "+
                quoteString("[ButtonEvent \""+e.getActionCommand()+"\"]")  ;
      ss=sapl.evalExpression(call);
      if(ss!= null)
      setStateFigs(ss); 
    }
  }
  
  void this_mouseUp(MouseEvent e)
  {
    if(editable){
      String value="GraphPicture \""+toSSapl+"\" \""+fromSSapl+"\" "+
      "\""+state+"\""+
      " \""+callback+"\" \""+appletname+"\" \""+eventwrap+"\" "+width+" "+height+" "+content;
      // finishModal receives the applet name and the letters-only encoding of the GraphPicture
      // value, whose figure list is appended unquoted after width and height.
      jso.call("finishModal", new String[]{appletname,EncodeDecode.encodeString(value)});
    }
  }
  

  void setStateFigs(String input)
  {
    // Splits at the first @#@: "s1@#@[GraphLine (1,2)(3,4)]" gives state s1 and the bracketed
    // list; without the marker indexOf returns -1 and substring throws.
    int separator=input.indexOf("@#@");
    state=input.substring(0,separator);
    content=input.substring(separator+3);
    readFigs(content);
  }

  void readFigs(String input) {
    content=input;
    // Drops the first and last characters as the outer brackets; an empty string makes charAt
    // throw.
    if (input.charAt(0) == '[')
        input = input.substring(1, input.length() - 1);
    curves = new ArrayList();
    // Space, comma, parentheses and double quote are delimiters, so GraphLine (10,10)(10,190)
    // yields GraphLine, 10, 10, 10, 190, while square brackets stay tokens; unknown tokens are
    // simply skipped.
    StringTokenizer stok = new StringTokenizer(input, " ,()\"");
    while (stok.hasMoreTokens()) {
        String tok = stok.nextToken();
        
        if (tok.equals("GraphLine")) {
            lastCurve = new GraphLine();
            lastCurve.addPoint(Integer.parseInt(stok.nextToken()), Integer
                    .parseInt(stok.nextToken()));
            lastCurve.addPoint(Integer.parseInt(stok.nextToken()), Integer
                    .parseInt(stok.nextToken()));
            curves.add(lastCurve);
        }
        else if (tok.equals("GraphPolyLine")) {
            lastCurve = new GraphPolyLine();
            // Skips the inner [ token; points are then read in pairs until the ] token left after
            // the last ).
            stok.nextToken();
            while(!(tok=stok.nextToken()).equals("]")) {
               lastCurve.addPoint(Integer.parseInt(tok),Integer.parseInt(stok.nextToken()));
            }
            
            curves.add(lastCurve);
        }
        else if (tok.equals("GraphRectangle")) {
            lastCurve = new GraphRectangle();
            lastCurve.addPoint(Integer.parseInt(stok.nextToken()), Integer
                    .parseInt(stok.nextToken()));
            lastCurve.addPoint(Integer.parseInt(stok.nextToken()), Integer
                    .parseInt(stok.nextToken()));
            curves.add(lastCurve);
        }
        else if (tok.equals("GraphOval")) {
            lastCurve = new GraphOval();
            lastCurve.addPoint(Integer.parseInt(stok.nextToken()), Integer
                    .parseInt(stok.nextToken()));
            lastCurve.addPoint(Integer.parseInt(stok.nextToken()), Integer
                    .parseInt(stok.nextToken()));
            curves.add(lastCurve);
        }
        else if (tok.equals("GraphButton")) {
            String name=stok.nextToken();
            // Existing buttons, including canvas's Update Page, are matched by text, so each name
            // is added at most once and none is removed here.
            Component[] cmps=btn_panel.getComponents();
            boolean found=false;
            for(int i=0;i<cmps.length && !found;i++){
              found=((JButton)cmps[i]).getText().equals(name);
            }
            if(!found){
              final JButton btn=new JButton(name);
              btn_panel.add(btn);
              btn_panel.revalidate();
              btn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  this_btnevent(e);
                }
          });
            }
        }
    }
    repaint();
  }
    public String quoteString(String s) {
        // Wraps s in double quotes and backslash-escapes backslash, both quote marks, newline,
        // carriage return and tab; a"b becomes "a\"b".
        StringBuffer buf = new StringBuffer();
        buf.append("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') buf.append("\\\\");
            else if (c == '"') buf.append("\\\"");
            else if (c == '\'') buf.append("\\'");
            else if (c == '\n') buf.append("\\n");
            else if (c == '\r') buf.append("\\r");
            else if (c == '\t') buf.append("\\t");
            else buf.append(c);
        }
        buf.append("\"");
        return buf.toString();
    }
}
