// Stand-in for a read of an SAP table.
package com.valmeto.metadata.saptable.asooperation;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;

public class ReadSAPASOOperation extends DataSourceOperation {
}
