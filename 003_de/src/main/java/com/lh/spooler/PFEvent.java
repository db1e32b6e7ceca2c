/*
 * Models a named, schedulable event as a DOM-serializable record: an active flag, a next-start
 * timestamp string, a period and a time-to-live each stored as an amount plus a unit code, and a
 * recognition subtree. The constructor seeds a default Recognition element holding an AND operator
 * list and schedules the next start one hour from now. getElementNode writes the state into a
 * caller's document as an event element, and setElementNode reads the same element layout back.
 * Unit codes are indices into typeArr, and checkType maps the letters back to codes.
 */
package com.lh.spooler;

import com.lh.util.XmlDocument;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class PFEvent {

  private String eventName;
  private boolean activ = true; 

  public static final int Typ_minute = 0;
  public static final int Typ_hour = 1;
  public static final int Typ_day = 2;

  /**
   * Indexed by the Typ_ constants (0 gives "m", 1 "h", 2 "d"); getElementNode looks up periodeType
   * and timeToLifeType here, so a type outside 0..2 throws ArrayIndexOutOfBoundsException.
   */
  public static String[] typeArr = new String[]{"m","h","d"};

  /**
   * Only getTimingState reads these three; with the defaults of 1 it returns Typ_day.
   */
  int day = 1;
  int hour = 1;
  int minute = 1;
  private String nextTiming;
  
 
  

  /**
   * Usually belongs to a different Document than the one being written, which is why
   * getElementNode clones and imports it.
   */
  private Node recognitionNode;

  Vector allowedFunctions = new Vector(4,1);

  private boolean recognitionActiv = false;

  /**
   * Two-digit year and 24-hour clock; sdf is a per-instance SimpleDateFormat, which is not
   * thread-safe.
   */
  public static final String DATE_FORMAT_KEY =	"dd.MM.yy HH:mm";
  SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_KEY);

  // e.g. 1 hour or 2 days
  // type is indicated by typeArr
  private String periode = "1";
  int periodeType = Typ_day;

  private String timeToLife = "1";
  private int timeToLifeType = Typ_day;

  
  /**
   * Exceptions from jbInit are printed, not rethrown, so a failed init leaves recognitionNode and
   * nextTiming unset.
   */
  public PFEvent(String EventName){
    eventName = EventName ;
    try {
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The Recognition element is created by a private XmlDocument but never attached to it; it is
   * kept only as a detached node.
   */
  private void jbInit() throws Exception {
    Document doc = new XmlDocument();

    allowedFunctions.addElement(new IS_Function());
    allowedFunctions.addElement(new RegExp_Function());

    Node rNode = doc.createElement("Recognition");
    Node OLNode = doc.createElement("OperationList");
    Node OperatorNode = doc.createElement("Operator");
    Text Operatordata = doc.createTextNode("AND");
    OperatorNode.appendChild(Operatordata);
    OLNode.appendChild(OperatorNode);
    rNode.appendChild(OLNode);

    this.setRecognitionNode(rNode);
    
    Calendar c = Calendar.getInstance();
    c.setTime(new Date());
    
    // Calendar.HOUR adds elapsed hours and rolls the date over, so 23:30 becomes 00:30 of the next
    // day.
    c.add(Calendar.HOUR, 1);    
    nextTiming = sdf.format(c.getTime());
    
  }

  public String getEventName(){
    return eventName;
  }

  public void setEventName(String newEventName){
    eventName = newEventName;
  }
  
  public void setActiv(boolean newActiv){
    activ = newActiv;
  }

  public boolean isActiv(){
    return activ;
  }
  
  @Override
  public String toString(){
     return eventName;
  }

  /**
   * Deep-clones the recognition node before setting its activ attribute, so the stored node is not
   * changed, then imports the clone, because appending a node owned by another document raises
   * WRONG_DOCUMENT_ERR.
   */
  public Node getElementNode(XmlDocument doc){
    
    Element eventElement = doc.createElement("event");    
    eventElement.appendChild(XmlDocument.createNode(doc,"name",eventName));
    eventElement.setAttribute("activ", String.valueOf(activ));
    eventElement.appendChild(XmlDocument.createNode(doc,"next_start",nextTiming));
    
    Element periodeEle = (Element)XmlDocument.createNode(doc,"periode",periode);
    periodeEle.setAttribute("type",PFEvent.typeArr[periodeType]);
    eventElement.appendChild(periodeEle);
    
    Element timeToLifeEle = (Element)XmlDocument.createNode(doc,"timeToLife",timeToLife);
    timeToLifeEle.setAttribute("type",PFEvent.typeArr[timeToLifeType]);
    eventElement.appendChild(timeToLifeEle);
    
    Element recNode = (Element)recognitionNode.cloneNode(true);
    recNode.setAttribute("activ",String.valueOf(recognitionActiv));
    Node importNode = doc.importNode(recNode, true);
    eventElement.appendChild(importNode);
    

    return eventElement;
  }

  /**
   * A missing activ attribute reads as "" and so gives false. Child names match
   * case-insensitively, unknown children are skipped, and absent children leave earlier values.
   * Each known child needs a first child node, or getFirstChild returns null and the call throws
   * NullPointerException. The Recognition element is kept by reference and still belongs to the
   * caller's document.
   */
  public void setElementNode(Element newElementNode){

    activ = "true".equalsIgnoreCase(newElementNode.getAttribute("activ"));
    
    for(Node node = newElementNode.getFirstChild(); node!=null;node=node.getNextSibling()) {
       if(node.getNodeType()==Node.ELEMENT_NODE) {
         Element runNode = (Element)node;
         if(runNode.getNodeName().equalsIgnoreCase("name")) {
           eventName = runNode.getFirstChild().getNodeValue().toString().trim();
         }else if(runNode.getNodeName().equalsIgnoreCase("next_start")) {
           nextTiming = runNode.getFirstChild().getNodeValue().toString().trim();
           
         }else if(runNode.getNodeName().equalsIgnoreCase("periode")) {
           periode = runNode.getFirstChild().getNodeValue().toString().trim();
           periodeType = checkType(runNode.getAttribute("type"));
           
         }else if(runNode.getNodeName().equalsIgnoreCase("timeToLife")) {
           timeToLife = runNode.getFirstChild().getNodeValue().toString().trim();
           timeToLifeType = checkType(runNode.getAttribute("type"));
           
         }else if(runNode.getNodeName().equalsIgnoreCase("Recognition")) {
           this.setRecognitionNode(runNode);
           String activStr = runNode.getAttribute("activ");
           recognitionActiv = (activStr != null && activStr.equalsIgnoreCase("true"));
         }
       }
     }
    
  }


  public void setNextTiming(String newNextTiming){
    nextTiming = newNextTiming;
  }

  public String getNextTiming(){
    return nextTiming;
  }
  



  /**
   * Returns the unit of the first nonzero field among day, hour and minute; if all three are zero,
   * it also falls back to Typ_day.
   */
  public int getTimingState(){
    int TimingState = Typ_day;

    if(day != 0) {
      TimingState = Typ_day;
    } else if(hour != 0){
      TimingState = Typ_hour;
    } else if(minute != 0){
      TimingState = Typ_minute;
    }

    return TimingState;
  }



  public void setTimeToLifeType(int newTimeToLifeType){
    timeToLifeType = newTimeToLifeType;
  }

  public int getTimeToLifeType(){
    return timeToLifeType;
  }


  public Node getRecognitionNode(){
    return recognitionNode;
  }

  public void setRecognitionNode(Node newRecognitionNode){
    recognitionNode = newRecognitionNode;
  }

  public void setRecognitionActiv(boolean recognitionActiv) {
    this.recognitionActiv = recognitionActiv;
  }

  public boolean isRecognitionActiv() {
    return recognitionActiv;
  }

  public String getPeriode() {
    return periode;
  }

  public void setPeriode(String periode) {
    this.periode = periode;
  }

  public int getPeriodeType() {
    return periodeType;
  }

  public void setPeriodeType(int periodeType) {
    this.periodeType = periodeType;
  }

  public String getTimeToLife() {
    return timeToLife;
  }

  public void setTimeToLife(String timeToLife) {
    this.timeToLife = timeToLife;
  }

  /**
   * Matching ignores case, so "H" gives Typ_hour; anything else, including the "" that
   * getAttribute returns for a missing type, gives Typ_day.
   */
  private int checkType(String typestr){
     if(typestr.equalsIgnoreCase("m")) return Typ_minute;
     if(typestr.equalsIgnoreCase("h")) return Typ_hour;
     return Typ_day;
  }
  
}
