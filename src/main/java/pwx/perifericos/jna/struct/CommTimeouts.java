/*
 * Maps a native structure of five 32-bit timeout fields through JNA, so it can be passed to native
 * calls that read or fill it.
 */
package pwx.perifericos.jna.struct;

import com.sun.jna.Structure;

/**
 * JNA lays the fields out in memory in this order, so it must match the native layout, and each
 * name must equal a public field name.
 */
@Structure.FieldOrder({ "ReadIntervalTimeout", "ReadTotalTimeoutMultiplier", "ReadTotalTimeoutConstant", "WriteTotalTimeoutMultiplier", "WriteTotalTimeoutConstant" })
public class CommTimeouts extends Structure {

	// Java int gives the 32-bit width; an unsigned native value above Integer.MAX_VALUE reads as
	// negative here.
	public int ReadIntervalTimeout;// ulong
	public int ReadTotalTimeoutMultiplier;// ulong
	public int ReadTotalTimeoutConstant;// ulong
	public int WriteTotalTimeoutMultiplier;// ulong
	public int WriteTotalTimeoutConstant;// ulong

	// Every timeout starts at zero.
	public CommTimeouts() {
		ReadIntervalTimeout = 0;
		ReadTotalTimeoutMultiplier = 0;
		ReadTotalTimeoutConstant = 0;
		WriteTotalTimeoutMultiplier = 0;
		WriteTotalTimeoutConstant = 0;
	}
}
