// Stand-in for the write capability of a data source operation.
package com.valmeto.metadata.common.datasourceoperation;

public class WriteCapability extends Capability {
}
