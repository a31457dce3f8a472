// Stand-in for the run-time configuration of a flat-file write: the file it writes, its header and whether it
// creates the directory or appends to a file already there.
package com.valmeto.metadata.flatbyte.generate.dsoconfig;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.dsoconfig.DSORuntimeConfig;

public class FlatbyteWriterConfig implements DSORuntimeConfig {
    private ConnectInfo connectInfo;
    private String directory;
    private String fileName;
    private HeaderModeKind headerMode;
    private boolean directoryCreationAllowed;
    private boolean appendIfExists;

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    public void setConnectInfo(ConnectInfo connectInfo) {
        this.connectInfo = connectInfo;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public HeaderModeKind getHeaderMode() {
        return headerMode;
    }

    public void setHeaderMode(HeaderModeKind headerMode) {
        this.headerMode = headerMode;
    }

    public boolean isDirectoryCreationAllowed() {
        return directoryCreationAllowed;
    }

    public void setDirectoryCreationAllowed(boolean directoryCreationAllowed) {
        this.directoryCreationAllowed = directoryCreationAllowed;
    }

    public boolean isAppendIfExists() {
        return appendIfExists;
    }

    public void setAppendIfExists(boolean appendIfExists) {
        this.appendIfExists = appendIfExists;
    }

    public String toString() {
        return "file " + directory + fileName + (headerMode == null ? "" : " " + headerMode) + (appendIfExists ? " append" : "");
    }
}
