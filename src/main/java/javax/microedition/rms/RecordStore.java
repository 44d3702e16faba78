/*
 * Persists record stores in the libGDX preferences named RecordStore, one Base64 string per record
 * under the key name plus .rec plus id, flushed after each write.
 */
package javax.microedition.rms;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Base64Coder;

public class RecordStore {
	/**
	 * Created when the class loads and shared by every store, so Gdx.app must exist before first
	 * use.
	 */
	private static final Preferences _prefs = Gdx.app.getPreferences( "RecordStore" );

	private final String name;

	private RecordStore( String recordStoreName ) {
		this.name = recordStoreName;
	}

	public static RecordStore openRecordStore( String recordStoreName, boolean createIfNecessary )
			throws RecordStoreException {
		// Nothing is checked or created; a store exists implicitly, whatever createIfNecessary
		// says.
		return new RecordStore( recordStoreName );
	}

	public static void deleteRecordStore( String recordStoreName )
			throws RecordStoreException {
		// Only record 1 is removed; other ids written by setRecord stay.
		_prefs.remove( recordStoreName + ".rec1" );
		_prefs.flush();
	}

	public void closeRecordStore()
			throws RecordStoreException {
	}

	public int getNumRecords()
			throws RecordStoreException {
		// Only id 1 is checked, so the count is 0 or 1.
		return _prefs.contains( key( 1 ) ) ? 1 : 0;
	}

	public int addRecord( byte[] data, int offset, int numBytes )
			throws RecordStoreException {
		// Always stored as record 1, the id it reports.
		setRecord( 1, data, offset, numBytes );
		return 1;
	}

	public void setRecord( int recordId, byte[] newData, int offset, int numBytes )
			throws RecordStoreException {
		_prefs.putString( key( recordId ), encode( newData ) );
		_prefs.flush();
	}

	public byte[] getRecord( int recordId )
			throws RecordStoreException {
		String record = _prefs.getString( key( recordId ), "" );
		// A missing key returns the empty default, and an empty array is stored as an empty
		// string, so both give null.
		if ( record.isEmpty() ) return null;
		return decode( record );
	}

	private String key( int recordId ) {
		// Example: store "save" with id 1 uses key save.rec1, the key deleteRecordStore removes.
		return name + ".rec" + recordId;
	}

	String encode( byte[] data ) {
		return new String( Base64Coder.encode( data ) );
	}

	byte[] decode( String s ) {
		return Base64Coder.decode( s );
	}
}
