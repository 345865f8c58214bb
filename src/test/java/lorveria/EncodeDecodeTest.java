/*
 * Checks that encoding gives letters only and that decoding restores the text.
 */
package lorveria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodeDecodeTest
{
	@Test
	public void oddAndEvenLengthsSurviveEncodeThenDecode()
	{
		for (String s : new String[] { "[GraphButton \"Line\"]", "[GraphLine (1,2)(3,4)]" })
		{
			String encoded = EncodeDecode.encodeString(s);
			// Removing every non-letter must change nothing.
			assertEquals(encoded, encoded.replaceAll("[^A-Za-z]", ""));
			assertEquals(s, EncodeDecode.decodeString(encoded));
		}
	}
}
