package javax.microedition.rms;

/**
 * Stub: to fulfill javax.microedition.rms API.
 */
public class RecordStoreException extends Exception {
}
