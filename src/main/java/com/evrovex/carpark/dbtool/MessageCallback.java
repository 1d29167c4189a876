package com.evrovex.carpark.dbtool;

/**
 * Receives the progress messages of doExport and doImport. The caller hands it in; it may be called
 * from several threads at once.
 */
public interface MessageCallback {

	public void printMessage(String message);

}
