/*
 * Holds a vCard-style postal address as fifteen string buffers for organization, title, name parts
 * and address lines, all empty after construction or init. readXML fills the buffers from an
 * RDF/vCard element tree, and writeXML emits the non-empty ones back as vCard elements under an
 * rdf:RDF node. toString joins the filled parts into display lines, buildCheckString lists them as
 * keyed lines between markers, and isUsed reports whether any part holds text. Setters copy the
 * given buffer, while getters hand out the stored buffer itself.
 */
package de.welreren.spooler.xdevnull;

import org.dom4j.Element;
import org.dom4j.QName;

public class Address {
  /**
   * Name and organization parts. They are never null, because every assignment creates a new
   * buffer, and all methods read their lengths without null checks.
   */
  private StringBuffer orgname;
  private StringBuffer orgunit;
  private StringBuffer title;
  private StringBuffer family;
  private StringBuffer given;
  private StringBuffer other;
  private StringBuffer prefix;
  private StringBuffer suffix;

  /**
   * Postal parts, filled from the ADR group; like the name parts, they start empty and are tested
   * only by length.
   */
  private StringBuffer pobox;
  private StringBuffer extadd;
  private StringBuffer street;
  private StringBuffer locality;
  private StringBuffer region;
  private StringBuffer pcode;
  private StringBuffer country;

  /**
   * Starts with every part empty, so isUsed is false and toString returns an empty string.
   */
  public Address() {
    orgname = new StringBuffer();
    orgunit = new StringBuffer();
    title = new StringBuffer();
    family = new StringBuffer();
    given = new StringBuffer();
    other = new StringBuffer();
    prefix = new StringBuffer();
    suffix = new StringBuffer();
    pobox = new StringBuffer();
    extadd = new StringBuffer();
    street = new StringBuffer();
    locality = new StringBuffer();
    region = new StringBuffer();
    pcode = new StringBuffer();
    country = new StringBuffer();
  }

  /**
   * Replaces each buffer with a new empty one instead of clearing it, so a buffer obtained earlier
   * from a getter keeps its text but is no longer part of this address.
   */
  public void init() {
    orgname = new StringBuffer();
    orgunit = new StringBuffer();
    title = new StringBuffer();
    family = new StringBuffer();
    given = new StringBuffer();
    other = new StringBuffer();
    prefix = new StringBuffer();
    suffix = new StringBuffer();
    pobox = new StringBuffer();
    extadd = new StringBuffer();
    street = new StringBuffer();
    locality = new StringBuffer();
    region = new StringBuffer();
    pcode = new StringBuffer();
    country = new StringBuffer();
  }

  /**
   * Checks all fifteen parts and returns true at the first non-empty one; a part holding only
   * whitespace still counts, since only the length is tested.
   */
  public boolean isUsed() {
    if (orgname.length() > 0) {
      return true;
    }
    if (orgunit.length() > 0) {
      return true;
    }
    if (title.length() > 0) {
      return true;
    }
    if (prefix.length() > 0) {
      return true;
    }
    if (suffix.length() > 0) {
      return true;
    }
    if (given.length() > 0) {
      return true;
    }
    if (family.length() > 0) {
      return true;
    }
    if (other.length() > 0) {
      return true;
    }
    if (pobox.length() > 0) {
      return true;
    }
    if (extadd.length() > 0) {
      return true;
    }
    if (street.length() > 0) {
      return true;
    }
    if (locality.length() > 0) {
      return true;
    }
    if (pcode.length() > 0) {
      return true;
    }
    if (region.length() > 0) {
      return true;
    }
    if (country.length() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Builds lines in the order organization, unit, title, name, street, extra line, post box,
   * postal-code line, country. Lines are separated by the two characters backslash and n, and a
   * separator is added only when something already precedes it.
   */
  public String toString() {
    StringBuffer returnStringBuffer  = new StringBuffer();

    if (orgname.length() > 0)
      returnStringBuffer.append(orgname);

    if (orgunit.length() > 0) {
      if (returnStringBuffer.length() > 0)
        returnStringBuffer.append("\\n");
      returnStringBuffer.append(orgunit);
    }

    if (title.length() > 0) {
      if (returnStringBuffer.length() > 0)
        returnStringBuffer.append("\\n");
      returnStringBuffer.append(title);
    }

    // All name parts share one line in the order prefix, given, family, other, suffix, each
    // followed by a space, so prefix "Dr" and given "Ann" give "Dr Ann " with a trailing space.
    if ((prefix.length() > 0) || (suffix.length() > 0) || (given.length() > 0) || (family.length() > 0) || (other.length() > 0)) {
      if (returnStringBuffer.length() > 0)
        returnStringBuffer.append("\\n");

      if (prefix.length() > 0)
        returnStringBuffer.append(prefix + " ");

      if (given.length() > 0)
        returnStringBuffer.append(given + " ");

      if (family.length() > 0)
        returnStringBuffer.append(family + " ");

      if (other.length() > 0)
        returnStringBuffer.append(other + " ");

      if (suffix.length() > 0)
        returnStringBuffer.append(suffix + " ");
    }

    if (street.length() > 0) {
      if (returnStringBuffer.length() > 0)
        returnStringBuffer.append("\\n");
      returnStringBuffer.append(street);
    }

    if (extadd.length() > 0) {
      if (returnStringBuffer.length() > 0)
        returnStringBuffer.append("\\n");
      returnStringBuffer.append(extadd);
    }

    if (pobox.length() > 0) {
      if (returnStringBuffer.length() > 0)
        returnStringBuffer.append("\\n");
      returnStringBuffer.append(pobox);
    }

    // Postal code, locality and region share one line, and region gets no trailing space: pcode
    // "12345", locality "Town" and region "North" give "12345 Town North", while without a region
    // the line ends in a space.
    if ((locality.length() > 0) || (pcode.length() > 0) || (region.length() > 0)) {
      if (returnStringBuffer.length() > 0)
        returnStringBuffer.append("\\n");

      if (pcode.length() > 0)
        returnStringBuffer.append(pcode+ " ");

      if (locality.length() > 0)
        returnStringBuffer.append(locality + " ");

      if (region.length() > 0)
        returnStringBuffer.append(region);
    }

    // Country always comes last, so orgname "Org" and country "DE" give "Org", then backslash and
    // n, then "DE".
    if (country.length() > 0) {
      if (returnStringBuffer.length() > 0)
        returnStringBuffer.append("\\n");
      returnStringBuffer.append(country);
    }

    return returnStringBuffer.toString();
  }

  /**
   * Lists each non-empty part as its key, a space and its text, ending in a real newline. The
   * order here is orgname, orgunit, title, prefix, suffix, given, family, other, pobox, extadd,
   * street, locality, pcode, region, country, which differs from toString.
   */
  public StringBuffer buildCheckString() {
    StringBuffer returnStringBuffer  = new StringBuffer();

    if (orgname.length() > 0)
      returnStringBuffer.append("orgname " +orgname + "\n");

    if (orgunit.length() > 0)
      returnStringBuffer.append("orgunit " +orgunit + "\n");

    if (title.length() > 0)
      returnStringBuffer.append("title " +title + "\n");

    if (prefix.length() > 0)
      returnStringBuffer.append("prefix " +prefix + "\n");

    if (suffix.length() > 0)
      returnStringBuffer.append("suffix " +suffix + "\n");

    if (given.length() > 0)
      returnStringBuffer.append("given " +given + "\n");

    if (family.length() > 0)
      returnStringBuffer.append("family " +family + "\n");

    if (other.length() > 0)
      returnStringBuffer.append("other " +other + "\n");

    if (pobox.length() > 0)
      returnStringBuffer.append("pobox " +pobox + "\n");

    if (extadd.length() > 0)
      returnStringBuffer.append("extadd " +extadd + "\n");

    if (street.length() > 0)
      returnStringBuffer.append("street " +street + "\n");

    if (locality.length() > 0)
      returnStringBuffer.append("locality " +locality + "\n");

    if (pcode.length() > 0)
      returnStringBuffer.append("pcode " +pcode + "\n");

    if (region.length() > 0)
      returnStringBuffer.append("region " +region + "\n");

    if (country.length() > 0)
      returnStringBuffer.append("country " +country + "\n");

    // Markers are added only around a non-empty listing, so an unused address returns an empty
    // buffer; with only street "Main 1" set, the result is "+ADDRESS", "street Main 1" and
    // "-ADDRESS", each on its own line.
    if (returnStringBuffer.length() > 0) {
      returnStringBuffer.insert(0,"+ADDRESS" + "\n");
      returnStringBuffer.append("-ADDRESS" + "\n");
    }
    return returnStringBuffer;
  }

  /**
   * Reads the parts from the RDF child of the given element and that node's Description child; if
   * either element is missing, the address stays empty.
   */
  public void readXML(Element aElement) {
    // Clears first so that parts absent from the element end up empty rather than keeping earlier
    // values.
    init();
    Element rdf = aElement.element("RDF");
    if (rdf != null) {
      Element rdfDescription = rdf.element("Description");
      if (rdfDescription != null) {
        // Organization name and unit come from the ORG group; each part is read only when its
        // element exists and its text is non-null.
        Element vCardOrg = rdfDescription.element("ORG");
        if (vCardOrg != null) {
          Element orgnameNode = vCardOrg.element("Orgname");
          if ((orgnameNode != null) && (orgnameNode.getText() != null))
            orgname = new StringBuffer(orgnameNode.getText());

          Element orgunitNode = vCardOrg.element("Orgunit");
          if ((orgunitNode != null) && (orgunitNode.getText() != null))
            orgunit = new StringBuffer(orgunitNode.getText());
        }


        // Name parts come from the N group, one child element per part.
        Element vCardN = rdfDescription.element("N");
        if (vCardN != null) {
          Element vCardNInner = vCardN.element("Family");
          if ((vCardNInner != null) && (vCardNInner.getText() != null))
            family = new StringBuffer(vCardNInner.getText());

          vCardNInner = vCardN.element("Given");
          if ((vCardNInner != null) && (vCardNInner.getText() != null))
            given = new StringBuffer(vCardNInner.getText());

          vCardNInner = vCardN.element("Other");
          if ((vCardNInner != null) && (vCardNInner.getText() != null))
            other = new StringBuffer(vCardNInner.getText());

          vCardNInner = vCardN.element("Prefix");
          if ((vCardNInner != null) && (vCardNInner.getText() != null))
            prefix = new StringBuffer(vCardNInner.getText());

          vCardNInner = vCardN.element("Suffix");
          if ((vCardNInner != null) && (vCardNInner.getText() != null))
            suffix = new StringBuffer(vCardNInner.getText());


        }

        // Postal parts come from the ADR group; the Pcode element fills the postal code buffer.
        Element vCardAdr = rdfDescription.element("ADR");
        if (vCardAdr != null) {
          Element vCardAdrInner = vCardAdr.element("Pobox");
          if ((vCardAdrInner != null) && (vCardAdrInner.getText() != null))
            pobox = new StringBuffer(vCardAdrInner.getText());

          vCardAdrInner = vCardAdr.element("Extadd");
          if ((vCardAdrInner != null) && (vCardAdrInner.getText() != null))
            extadd = new StringBuffer(vCardAdrInner.getText());

          vCardAdrInner = vCardAdr.element("Street");
          if ((vCardAdrInner != null) && (vCardAdrInner.getText() != null))
            street = new StringBuffer(vCardAdrInner.getText());

          vCardAdrInner = vCardAdr.element("Locality");
          if ((vCardAdrInner != null) && (vCardAdrInner.getText() != null))
            locality = new StringBuffer(vCardAdrInner.getText());

          vCardAdrInner = vCardAdr.element("Region");
          if ((vCardAdrInner != null) && (vCardAdrInner.getText() != null))
            region = new StringBuffer(vCardAdrInner.getText());

          vCardAdrInner = vCardAdr.element("Pcode");
          if ((vCardAdrInner != null) && (vCardAdrInner.getText() != null))
            pcode = new StringBuffer(vCardAdrInner.getText());

          vCardAdrInner = vCardAdr.element("Country");
          if ((vCardAdrInner != null) && (vCardAdrInner.getText() != null))
            country = new StringBuffer(vCardAdrInner.getText());
        }
        // Unlike the other parts, TITLE is read straight from Description, with no inner group.
        Element vCardTitle = rdfDescription.element("TITLE");
        if ((vCardTitle != null) && (vCardTitle.getText() != null))
          title = new StringBuffer(vCardTitle.getText());
      }
    }
  }

  /**
   * Appends a new rdf:RDF element with one rdf:Description child to the given element and never
   * removes existing children, so calling it twice on the same parent adds two RDF nodes.
   */
  public void writeXML(Element aElement) {
    QName qnameRDF = QName.get("rdf:RDF", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    Element rdf = aElement.addElement(qnameRDF);
    // Declares the vCard and rdf prefixes on the RDF node so that the prefixed element names used
    // below resolve to these namespaces.
    rdf.addNamespace("vCard", "http://www.w3.org/2001/vcard-rdf/3.0#");
    rdf.addNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    Element rdfDescription = rdf.addElement("rdf:Description");

    // Each group is written only when at least one of its parts is non-empty, and within a group
    // only the non-empty parts get an element.
    if ((orgname.length() > 0) || (orgunit.length() > 0)) {
      Element vCardORG = rdfDescription.addElement("vCard:ORG");
      vCardORG.addAttribute("rdf:parseType","Resource");
      if (orgname.length() > 0)
        vCardORG.addElement("vCard:Orgname").addText(orgname.toString());
      if (orgunit.length() > 0)
        vCardORG.addElement("vCard:Orgunit").addText(orgunit.toString());
    }

      // Title is written directly under Description as plain text, matching where readXML looks
      // for it.
      if ((title.length() > 0)) {
        Element vCardTITLE = rdfDescription.addElement("vCard:TITLE");
      vCardTITLE.addText(title.toString());
      }

      // N parts are written in the order family, given, other, prefix, suffix; like ORG, the group
      // carries rdf:parseType Resource.
      if ((family.length() > 0) || (given.length() > 0) || (prefix.length() > 0) || (other.length() > 0) || (suffix.length() > 0)) {
        Element vCardN = rdfDescription.addElement("vCard:N");
        vCardN.addAttribute("rdf:parseType","Resource");
        if (family.length() > 0)
          vCardN.addElement("vCard:Family").addText(family.toString());
        if (given.length() > 0)
          vCardN.addElement("vCard:Given").addText(given.toString());
        if (other.length() > 0)
          vCardN.addElement("vCard:Other").addText(other.toString());
        if (prefix.length() > 0)
          vCardN.addElement("vCard:Prefix").addText(prefix.toString());
        if (suffix.length() > 0)
          vCardN.addElement("vCard:Suffix").addText(suffix.toString());
      }

      // ADR is written when any of its seven postal parts has text, with children in the order
      // pobox, extadd, street, locality, region, pcode, country.
      if ((street.length() > 0) || (locality.length() > 0) || (pcode.length() > 0) || (country.length() > 0) || (pobox.length() > 0) || (extadd.length() > 0) || (region.length() > 0)) {
        Element vCardADR = rdfDescription.addElement("vCard:ADR");
        if (pobox.length() > 0)
          vCardADR.addElement("vCard:Pobox").addText(pobox.toString());
        if (extadd.length() > 0)
          vCardADR.addElement("vCard:Extadd").addText(extadd.toString());
        if (street.length() > 0)
          vCardADR.addElement("vCard:Street").addText(street.toString());
        if (locality.length() > 0)
          vCardADR.addElement("vCard:Locality").addText(locality.toString());
        if (region.length() > 0)
          vCardADR.addElement("vCard:Region").addText(region.toString());
        if (pcode.length() > 0)
          vCardADR.addElement("vCard:Pcode").addText(pcode.toString());
        if (country.length() > 0)
          vCardADR.addElement("vCard:Country").addText(country.toString());
      }
  }

  /**
   * Returns the stored buffer itself, so appending to the result changes this address until the
   * next init or readXML replaces the field.
   */
  public StringBuffer getOrgname() {
    return orgname;
  }

  /**
   * Stores a copy, so later edits to the argument do not reach this address; a null argument
   * throws NullPointerException from the StringBuffer constructor.
   */
  public void setOrgname(StringBuffer orgname) {
    this.orgname = new StringBuffer(orgname);
  }

  public StringBuffer getOrgunit() {
    return orgunit;
  }

  public void setOrgunit(StringBuffer orgunit) {
    this.orgunit = new StringBuffer(orgunit);
  }

  public StringBuffer getTitle() {
    return title;
  }

  public void setTitle(StringBuffer title) {
    this.title = new StringBuffer(title);
  }

  public StringBuffer getFamily() {
    return family;
  }

  public void setFamily(StringBuffer family) {
    this.family = new StringBuffer(family);
  }

  public StringBuffer getGiven() {
    return given;
  }

  public void setGiven(StringBuffer given) {
    this.given = new StringBuffer(given);
  }

  public StringBuffer getOther() {
    return other;
  }

  public void setOther(StringBuffer other) {
    this.other = new StringBuffer(other);
  }

  public StringBuffer getPrefix() {
    return prefix;
  }

  public void setPrefix(StringBuffer prefix) {
    this.prefix = new StringBuffer(prefix);
  }

  public StringBuffer getSuffix() {
    return suffix;
  }

  public void setSuffix(StringBuffer suffix) {
    this.suffix = new StringBuffer(suffix);
  }

  public StringBuffer getPobox() {
    return pobox;
  }

  public void setPobox(StringBuffer pobox) {
    this.pobox = new StringBuffer(pobox);
  }

  public StringBuffer getExtadd() {
    return extadd;
  }

  public void setExtadd(StringBuffer extadd) {
    this.extadd = new StringBuffer(extadd);
  }

  public StringBuffer getStreet() {
    return street;
  }

  public void setStreet(StringBuffer street) {
    this.street = new StringBuffer(street);
  }

  public StringBuffer getLocality() {
    return locality;
  }

  public void setLocality(StringBuffer locality) {
    this.locality = new StringBuffer(locality);
  }

  public StringBuffer getRegion() {
    return region;
  }

  public void setRegion(StringBuffer region) {
    this.region = new StringBuffer(region);
  }

  public StringBuffer getPcode() {
    return pcode;
  }

  public void setPcode(StringBuffer pcode) {
    this.pcode = new StringBuffer(pcode);
  }

  public StringBuffer getCountry() {
    return country;
  }

  /**
   * Follows the same copy-on-set rule as the other setters; country becomes the last line of
   * toString and the last child of the ADR group.
   */
  public void setCountry(StringBuffer country) {
    this.country = new StringBuffer(country);
  }
}
