// Stand-in for MMAPI's javax.microedition.media.TimeBase (JSR-135), absent from MicroEmulator.
// Only the member the program uses: the time of the clock in microseconds.
package javax.microedition.media;

public interface TimeBase {
	long getTime();
}
