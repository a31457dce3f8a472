// Stand-in for a read of a PWX source.
package com.valmeto.metadata.pwx.asooperation;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;

public class ReadWritePWXASOOperation extends DataSourceOperation {
}
