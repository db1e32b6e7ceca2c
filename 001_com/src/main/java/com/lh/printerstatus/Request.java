package com.lh.printerstatus;

/**
 * Ausgehende Daten Bean
 *
 * Diese Bean speichert die OID einer Anfrage
 */
class Request
{
  /**
   * Starts as null until setOID is called, so GetOID returns null for a fresh request.
   */
  String        oid = null;

  public String GetOID()
  {
      return oid;
  }

  public void setOID(String OID)
  {
      this.oid = OID;
  }
}
