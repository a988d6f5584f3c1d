/*
 * uuencode turns a byte array into printable characters: a length character, then four characters
 * per three input bytes, then a zero byte. The zero lets ByteBufferTools.trimBuffer cut the output
 * to its used length.
 */
package de.elvirix.misc;

public class UUEncoder {
	
	private static final byte SP = 0x20;
	
	private void test(){
		byte[] rawdata = {(byte) 0x90,0,(byte) 0x9f,(byte) 0xe5,(byte) 0xdb,(byte) 0xf0,	(byte) 0x21,(byte) 0xe3,0,(byte) 0xd0,(byte) 0xa0,(byte) 0xe1,4,0,0x40,(byte) 0xE2,(byte) 0xD7,(byte) 0xf0,0x21,(byte) 0xe3,
			0,(byte) 0xD0,(byte) 0xa0,(byte) 0xe1,4,0,0x40,(byte) 0xE2,(byte) 0xD1,(byte) 0xf0,0x21,(byte) 0xe3,0,(byte) 0xD0,(byte) 0xa0,(byte) 0xe1,4,0,0x40,(byte) 0xE2,(byte) 0xd2,(byte) 0xf0,0x21,(byte) 0xe3,0};
		
		
		byte[] outdata = new byte[ (rawdata.length * 4)/3+1+5 ]; // +5 for size and term
		
		uuencode(rawdata,outdata,rawdata.length);
		outdata = ByteBufferTools.trimBuffer(outdata);
		String outString = new String(outdata);
		System.out.println("Encoded String:");
		System.out.println(outString);
	}
	
	byte encode(byte c){
		// Adding 0x20 maps each 6-bit value 0..63 to 0x20..0x5F. Zero becomes 0x60 instead, so
		// that no space is written.
		if (c==0) return 0x60; // (ASCII) '`' instead of space
		else return (byte) (c + 0x20); 
	}
	
	public int uuencode(byte[] inbuf, byte[] outbuf, int count) {
		int ret = 0;
		
		int ilen   = 0;
		int olen   = 0;
		
		// Add Size..
		outbuf[olen] = encode( (byte) count );
		olen++;
		
		/* Encode the buffer, returns the sum of the input bytes */
		while (count>0) {
			byte b1 = 0;
			byte b2;
			// A short last group is padded with zero bits. For example, one byte 0x41 encodes as
			// '0', '0', '`', '`'.
			if ( count >= 3 ) {
				b1 = inbuf[ilen+1];
				b2 = inbuf[ilen+2];
				// The returned sum adds the bytes as signed values, so 0x90 contributes -112.
				ret += inbuf[ilen+0] +inbuf[ilen+1] +inbuf[ilen+2];
			}
			else if (count == 2 ) {
				b1 = inbuf[ilen+1];
				b2 = 0;
				ret += inbuf[ilen+0] +inbuf[ilen+1] ;
			}
			else {
				b1 = 0;
				b2 = 0;
				ret += inbuf[ilen+0] ;
			}
			
			// The shift on a negative byte extends the sign, and the 0x3f mask drops those extra
			// bits.
			outbuf[ olen+0 ]  = encode((byte) (( inbuf[ilen+0]  >> 2)&  0x3f ) );
			outbuf[ olen+1 ]  = encode( (byte) ( ((inbuf[ilen+0] & 0x03) << 4 ) + ((b1 &0xf0) >> 4 ) ) );
			outbuf[ olen+2 ]  = encode((byte) ( ((b1 &0x0f) << 2 ) +  ((b2 &0xc0) >> 6 )) );
			outbuf[ olen+3 ]  = encode((byte) ( b2 &0x3f ) );
			
			olen += 4;
			ilen += 3;
			count -=3;
		}
	
		outbuf[olen+0]=0;
		
		return ret;
	}

}
