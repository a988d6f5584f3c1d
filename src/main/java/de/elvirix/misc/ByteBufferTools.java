/*
 * Cuts an array at its first zero byte, returning the same array object when none occurs.
 */
package de.elvirix.misc;

public class ByteBufferTools {
	public static byte[] trimBuffer(byte[] byteArray){
		byte[] result = byteArray;
		for (int i=0;i<byteArray.length;i++)
		{
			if (byteArray[i]==0)
			{
				result=new byte[i];
				System.arraycopy(byteArray, 0, result, 0, result.length);
				break;
			}
		}
		return result;
	}
}
