/*
 * Applet that hosts a DrawPanel above a row of buttons and wires it to its page parameters, the
 * page's script window and another applet named saplapplet. init copies the parameters into the
 * panel's fields and loads any initial content, while setFigs and setStateFigs forward later
 * non-null text to the panel.
 */
package lorveria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;

import jme.ClientApplet;

import netscape.javascript.JSObject;

public class canvas extends JApplet {
  DrawPanel panel=new DrawPanel();
  JPanel btn_panel=new JPanel();
  JButton btn=new JButton("Update Page");

  JSObject jso;

  public canvas() {
    this.getContentPane().setLayout(new BorderLayout());
    this.getContentPane().add(panel, BorderLayout.CENTER);
    this.getContentPane().add(btn_panel,BorderLayout.SOUTH);
    btn_panel.add(btn);
    this.getContentPane().setBackground(Color.darkGray);
    btn.addActionListener(new java.awt.event.ActionListener() {
  public void actionPerformed(ActionEvent e) {
      if(jso!=null){
          try{
              // Update Page only calls the page function clearFigs; without a window object it
              // does nothing.
              jso.call("clearFigs", new String[]{});
          }catch(Exception ex){ex.printStackTrace();}
      }
  }
});
  }
  
   public void init(){
    jso = JSObject.getWindow (this);
    
    String state=getParameter("state");
    String content=getParameter("content");
    String callback=getParameter("callback");
    String appletname=getParameter("appletid");
    String height=getParameter("height");
    String width=getParameter("width");
    String editable=getParameter("editable");
    String fromSSapl=getParameter("fromSSapl");String toSSapl=getParameter("toSSapl");
    String eventwrap=getParameter("eventwrap");
    
     // Sharing btn_panel lets GraphButton entries appear next to Update Page.
     panel.btn_panel=btn_panel;
     panel.callback=callback;
     panel.appletname=appletname;
     panel.width=Integer.parseInt(width);
     panel.height=Integer.parseInt(height);
     panel.toSSapl=toSSapl;
     panel.fromSSapl=fromSSapl;
     panel.eventwrap=eventwrap;
     
    
    // Only the exact text True enables editing; a missing parameter makes equals throw.
    if(editable.equals("True"))
    panel.editable=true;
    else
    panel.editable=false;
    panel.setJSO(jso);
    if(content!=null){
    // The content parameter arrives encoded, so it is decoded and joined to state with @#@ for
    // setStateFigs to split again; a missing state becomes the text null.
    panel.setStateFigs(state+"@#@"+EncodeDecode.decodeString(content));
    }
    
    // A missing applet is only reported, leaving sapl null in the panel.
    ClientApplet sapl=(ClientApplet)getAppletContext().getApplet( "saplapplet" );
    if(sapl ==null)
      System.out.println("sapl is null");
    else
      System.out.println("sapl is ok");
      
    panel.sapl=sapl;

  }
  public void setFigs(String content){
    if(content!=null){
      panel.readFigs(content);
    }
  }
  
  public void setStateFigs(String content){
    if(content!=null){
      panel.setStateFigs(content);
    }
  }

}
