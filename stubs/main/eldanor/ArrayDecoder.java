/*
 * Stand-in for the AAC stream player library's ArrayDecoder (package eldanor): it only names the
 * decoder that the player is created with; it decodes nothing.
 */
package eldanor;

public class ArrayDecoder {
	private ArrayDecoder() {
	}

	public static ArrayDecoder create(int decoder) {
		return new ArrayDecoder();
	}
}
