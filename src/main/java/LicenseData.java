/**
 * The licence record that LicenseManager holds; nothing fills it yet.
 */
public final class LicenseData {
}
