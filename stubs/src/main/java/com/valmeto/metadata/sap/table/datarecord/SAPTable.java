// Stand-in for the platform's SAP table kind.
package com.valmeto.metadata.sap.table.datarecord;

public class SAPTable {
}
