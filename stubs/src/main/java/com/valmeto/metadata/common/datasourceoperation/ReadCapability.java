// Stand-in for the read capability of a data source operation.
package com.valmeto.metadata.common.datasourceoperation;

public class ReadCapability extends Capability {
}
