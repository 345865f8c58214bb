/*
 * Turns text into a string of the letters A to Z and a to z and back: each pair of characters
 * becomes a 16-bit value written as three base-52 digits, and an odd last character becomes two
 * digits. encodeString and decodeString size a buffer of placeholder letters with initSB, let the
 * recursive fill_string52 and fill_string overwrite it in place, then patch the odd tail by hand.
 */
package lorveria;

public class EncodeDecode{

/* main method to test functions */
	public static void main(String[] args) 
	{
        String inp = 
"[GraphLine (10,10)(10,190),GraphLine (10,100)(50,100),GraphLine (50,10)(50,190), "+
"GraphPolyLine [(60,30),(85,10),(110,30),(110,170),(85,190),(60,170),(60,30)], "+
"GraphLine (120,10)(120,190),GraphButton \"Line\",GraphButton \"PolyLine\"]";
        String einp = encodeString(inp);
        decodeString(einp);
        System.out.println("encode = "+encodeString(inp)+"\n"+
                           "decoded = "+decodeString(einp));
	}

/* PUBLIC FUNCTIONS */

    /* Encoding function */
	public static String encodeString(String inp) {
        int n = inp.length();
        // Three letters per pair plus two for an odd last character: 5 characters give 6+2=8
        // letters.
        int n3d2 = 3 * (n >> 1);
        if((n&1) == 0) {
            StringBuffer buf = initSB(n3d2);
            return fill_string52(0,0,n,inp,buf);
        }
        else {
            StringBuffer buf = initSB(n3d2+2);
            fill_string52(0,0,n-1,inp,buf);
            int value = (int) inp.charAt(n-1);
            // Odd tail as two base-52 digits: 'a' (97) splits into 1 and 45, written as B and t.
            int quotient = value / 52;
            int remainder = value - (quotient*52);
            buf.setCharAt(n3d2,int52_to_alpha_char(quotient));
            buf.setCharAt(n3d2+1,int52_to_alpha_char(remainder));
            return buf.toString();
        }
    }

    /* Decoding function */
    public static String decodeString(String inp) {
        int n = inp.length();
        int nd3 = n / 3;
        // Length mod 3 picks the case: 0 means pairs only, 2 means one trailing character; 1 never
        // comes from encodeString and returns an empty string.
        int r3 = n - (nd3*3);
        int n2d3 = nd3 << 1;
        if(r3 == 0) return fill_string(0,0,n,inp,initSB(n2d3));
        else if(r3 == 2) { 
            StringBuffer buf = initSB(n2d3+1);
            fill_string(0,0,n-2,inp,buf);
            buf.setCharAt(n2d3,(char)(alpha_to_int52(inp.charAt(n-2))*52 +
                                    alpha_to_int52(inp.charAt(n-1))));
            return buf.toString();
        }
        return "";
    }

/* UNIT FUNCTIONS */

    /* Encoding unit */
    /* Prerequisite: limit="input.length()-(input.length()%2)" (limit%2==0) */
    public static String fill_string52(int srcIndex, int dstIndex, int limit, 
                                       String inp, StringBuffer buf) {
        if(srcIndex < limit) {
            // Packs two characters as high and low byte: Hi gives 72*256+105=18537, which splits
            // into digits 6, 44, 25 and the letters G, s, Z.
            int value = (((int) inp.charAt(srcIndex)) << 8) + (int) inp.charAt(srcIndex+1);
            int quotient = value / 52;
            int high = quotient / 52;
            int low = value - (quotient*52);
            int mid = quotient - (high*52);
            buf.setCharAt(dstIndex,int52_to_alpha_char(high));
            buf.setCharAt(dstIndex+1,int52_to_alpha_char(mid));
            buf.setCharAt(dstIndex+2,int52_to_alpha_char(low));
            return fill_string52(srcIndex+2,dstIndex+3,limit,inp,buf);
        }
        return buf.toString();
    }

 
	/* Decoding unit */
	/* Prerequisite: limit="input.length()-(input.length()%3)" (limit%3==0) */
    public static String fill_string(int srcIndex, int dstIndex, int limit, 
                                     String inp, StringBuffer buf) {
        if(srcIndex < limit) {
            int value = ((alpha_to_int52(inp.charAt(srcIndex))*52) +
                          alpha_to_int52(inp.charAt(srcIndex+1)))*52 +
            alpha_to_int52(inp.charAt(srcIndex+2));
            // Reverses the packing: G, s, Z give (6*52+44)*52+25=18537, whose high byte 72 and low
            // byte 105 restore Hi.
            buf.setCharAt(dstIndex,(char)(value >> 8));
            buf.setCharAt(dstIndex+1,(char)(value % 256));
            return fill_string(srcIndex+3,dstIndex+2,limit,inp,buf);
        }
        return buf.toString();
    }

/* HELPER FUNCTIONS */
 	
	// maps 'A'..'Z' to 0..25 and 'a'..'z' to 26..51
	public static int alpha_to_int52(char c) {
        int code = (int) c;
        // The shift yields -1 only when code is below 97, so uppercase gets +6: 'A' (65) maps to 0
        // and 'a' (97) to 26.
        return code + (((code-97) >> 8) & 6) - 71;
    }

    // maps 0..25 to 'A'..'Z' and 26..51 to 'a'..'z'
	public static char int52_to_alpha_char(int value) {
        // Values under 26 lose 6 before adding 71, so 0 gives 'A' and 26 gives 'a'.
        return (char) (value - (((value-26) >> 8) & 6) + 71);
    }

	// string of n 'a' characters
	public static StringBuffer initSB(int n) {
        // Filled to full length because setCharAt only writes inside the current length.
        StringBuffer res = new StringBuffer(n);
        for(int i = 0; i < n; i++)
            res.append('a');
        return res;
    }
}
