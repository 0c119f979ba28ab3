package pwx.perifericos.jna.struct;

import com.sun.jna.Structure;

@Structure.FieldOrder({ "DCBlength", "BaudRate", "f32bits", "wReserved", "XonLim", "XoffLim", "ByteSize", "Parity", "StopBits", "XonChar", "XoffChar", "ErrorChar", "EofChar", "EvtChar", "wReserved1" })
public class DCB extends Structure {

	public int DCBlength; // ulong DCBlength; /* sizeof(DCB)
	public int BaudRate; // ulong BaudRate;
	public int f32bits = 0; // ulong fBinary: 1; /* Binary Mode
							// (skip EOF check) */
	// ulong fParity: 1; /* Enable parity checking
	// */
	// ulong fOutxCtsFlow:1; /* CTS handshaking on output */
	// ulong fOutxDsrFlow:1; /* DSR handshaking on output */
	// ulong fDtrControl:2; /* DTR Flow control */
	// ulong fDsrSensitivity:1;
	// ulong fTXContinueOnXoff:1;
	// ulong fOutX:1; /* Enable output X-ON/X-OFF */
	// ulong fInX:1; /* Enable input X-ON/X-OFF */
	// ulong fErrorChar:1; /* Enable Err Replacement */
	// ulong fNull:1; /* Enable Null stripping */
	// ulong fRtsControl:2; /* Rts Flow control */
	// ulong fAbortOnError:1; /* Abort all reads and
	// writes on Error */
	// ulong fDummy2:17; /* Reserved */

	public short wReserved; // word wReserved; // Not currently used
	public short XonLim;// word XonLim; // Transmit X-ON threshold
	public short XoffLim;// word XoffLim; // Transmit X-OFF threshold
	public byte ByteSize;// BYTE ByteSize; // Number of bits/byte, 4-8
	public byte Parity;// BYTE Parity; // 0-4=None,Odd,Even,Mark,Space
	public byte StopBits;// BYTE StopBits; // 0,1,2 = 1, 1.5, 2
	public byte XonChar;// char XonChar; // Tx and Rx X-ON character
	public byte XoffChar;// char XoffChar; // Tx and Rx X-OFF character
	public byte ErrorChar;// char ErrorChar; // Error replacement char
	public byte EofChar;// char EofChar; // End of Input character
	public byte EvtChar;// char EvtChar; // Received Event character
	public short wReserved1; // Fillers for later expansion

	public class DTRControlFlowValues {
		public static final int DTR_CONTROL_DISABLE = 0x00;
		public static final int DTR_CONTROL_ENABLE = 0x01;
		public static final int DTR_CONTROL_HANDSHAKE = 0x02;
	}

	public class RTSControlFlowValues {
		public static final int RTS_CONTROL_DISABLE = 0x00;
		public static final int RTS_CONTROL_ENABLE = 0x01;
		public static final int RTS_CONTROL_HANDSHAKE = 0x02;
		public static final int RTS_CONTROL_TOGGLE = 0x03;
	}

	public DCB() {
		BaudRate = 0;
		ByteSize = 0;
		DCBlength = 0;
		EofChar = 0;
		ErrorChar = 0;
		EvtChar = 0;
		Parity = 0;
		StopBits = 0;
		wReserved = 0;
		wReserved1 = 0;
		XoffChar = 0;
		XoffLim = 0;
		XonChar = 0;
		XonLim = 0;
	}

	public void setfBinary(boolean value) {
		setBit(0, value);
	}

	public void setfParity(boolean value) {
		setBit(1, value);
	}

	public void setfOutxCtsFlow(boolean value) {
		setBit(2, value);
	}

	public void setfOutxDsrFlow(boolean value) {
		setBit(3, value);
	}

	public void setfDtrControl(int fDtrControl) {
		if (fDtrControl == DTRControlFlowValues.DTR_CONTROL_DISABLE) {
			this.desligaBit(5);
			this.desligaBit(4);
		} else if (fDtrControl == DTRControlFlowValues.DTR_CONTROL_ENABLE) {
			this.desligaBit(5);
			this.ligaBit(4);
		} else if (fDtrControl == DTRControlFlowValues.DTR_CONTROL_HANDSHAKE) {
			this.ligaBit(5);
			this.desligaBit(4);
		}
	}

	public void setfDsrSensitivity(boolean value) {
		setBit(6, value);
	}

	public void setfTXContinueOnXoff(boolean value) {
		setBit(7, value);
	}

	public void setfOutX(boolean value) {
		setBit(8, value);
	}

	public void setfInX(boolean value) {
		setBit(9, value);
	}

	public void setfErrorChar(boolean value) {
		setBit(10, value);
	}

	public void setfNull(boolean value) {
		setBit(11, value);
	}

	public void setfRtsControl(int fRtsControl) {
		if (fRtsControl == RTSControlFlowValues.RTS_CONTROL_DISABLE) {
			this.desligaBit(13);
			this.desligaBit(12);
		} else if (fRtsControl == RTSControlFlowValues.RTS_CONTROL_ENABLE) {
			this.desligaBit(13);
			this.ligaBit(12);
		} else if (fRtsControl == RTSControlFlowValues.RTS_CONTROL_HANDSHAKE) {
			this.ligaBit(13);
			this.desligaBit(12);
		} else if (fRtsControl == RTSControlFlowValues.RTS_CONTROL_TOGGLE) {
			this.ligaBit(13);
			this.ligaBit(12);
		}
	}

	public void setfAbortOnError(boolean value) {
		setBit(14, value);
	}

	private void setBit(int bitPos, boolean value) {
		if (value) {
			ligaBit(bitPos);
		} else {
			desligaBit(bitPos);
		}
	}

	private void ligaBit(int bitpos) {
		f32bits |= (1 << bitpos);
	}

	private void desligaBit(int bitpos) {
		f32bits &= ~(1 << bitpos);
	}
}
