/*
 * Stand-in for the AAC stream player library's ArrayEldaNor (package eldanor): an EldaNor that
 * plays through an ArrayDecoder; see EldaNor for what the stand-in does.
 */
package eldanor;

public class ArrayEldaNor extends EldaNor {
	public ArrayEldaNor(ArrayDecoder decoder, PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		super(callback, audioBufferCapacityMs);
	}
}
