/**
 * Thrown by LicenseManager when a required application property is missing; the message is the
 * property's name.
 */
public final class LicenseException extends Exception {

	public LicenseException(String propertyName) {
		super(propertyName);
	}
}
