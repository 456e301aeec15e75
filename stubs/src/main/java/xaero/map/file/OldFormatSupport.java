/* Stand-in for Xaero's World Map OldFormatSupport: handed to the cache reader; this stand-in writes one format only, so it holds nothing. */
package xaero.map.file;

public class OldFormatSupport {
}
