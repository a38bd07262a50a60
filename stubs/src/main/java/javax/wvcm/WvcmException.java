/* Part of the stand-in registry server (stubs/): failure of a WebDAV repository operation. */
package javax.wvcm;

public class WvcmException extends Exception {
	private static final long serialVersionUID = 1L;

	public WvcmException(String msg) {
		super(msg);
	}
}
