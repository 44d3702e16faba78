package javax.microedition.lcdui;

/**
 * Stub: no UI implementation; the constructor accepts and ignores its arguments.
 */
@SuppressWarnings( "unused" )
public class TextBox extends Screen {
	public TextBox( String title, String text, int maxSize, int constraints ) {

	}

	/**
	 * Always throws, so the entered text is never available.
	 */
	public String getString() {
		throw new UnsupportedOperationException( "not implemented" );
	}
}
