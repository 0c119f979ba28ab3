package pwx.perifericos.jna;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import pwx.perifericos.jna.struct.CommTimeouts;
import pwx.perifericos.jna.struct.DCB;

public class Kernel32 {

	static {
		Native.register(NativeLibrary.getInstance("kernel32.dll"));
	}

	public static class GenericRights {
		static final int GENERIC_READ = 0x80000000;// generic read access
		static final int GENERIC_WRITE = 0x40000000;// generic write access
		static final int GENERIC_EXECUTE = 0x20000000;// generic execute access
		static final int GENERIC_ALL = 0x10000000;// generic read, write and
													// execute access
	}

	public static class CreationDisposition {
		static final int CREATE_NEW = 1;
		static final int CREATE_ALWAYS = 2;
		static final int OPEN_EXISTING = 3;
		static final int OPEN_ALWAYS = 4;
		static final int TRUNCATE_EXISTING = 5;
	}

	private native static Pointer CreateFileA(String lpFileName, int dwDesiredAccess, int dwShareMode, Structure lpSecurityAttributes, int dwCreationDisposition,
			int dwFlagsAndAttributes, Pointer hTemplateFile);

	public static Pointer CreateFile(String lpFileName, int dwDesiredAccess, int dwShareMode, int dwCreationDisposition, int dwFlagsAndAttributes) {
		return Kernel32.CreateFileA(lpFileName, dwDesiredAccess, dwShareMode, null, dwCreationDisposition, dwFlagsAndAttributes, null);
	}

	private native static boolean ReadFile(Pointer hFile, Pointer lpBuffer, int nNumberOfBytesToRead, IntByReference lpNumberOfBytesRead,
			Structure lpOverlapped);

	public static boolean ReadFile(Pointer hFile, Pointer lpBuffer, int nNumberOfBytesToRead, IntByReference lpNumberOfBytesRead) {
		return ReadFile(hFile, lpBuffer, nNumberOfBytesToRead, lpNumberOfBytesRead, null);
	}

	public native static boolean SetupComm(Pointer hFile, int dwInQueue, int dwOutQueue);

	public native static boolean GetCommState(Pointer hFile, DCB lpDCB);

	public native static boolean SetCommState(Pointer hFile, DCB lpDCB);

	public native static int GetLastError();

	public native static boolean GetCommTimeouts(Pointer hFile, CommTimeouts lpCommTimeouts);

	public native static boolean SetCommTimeouts(Pointer hFile, CommTimeouts lpCommTimeouts);

	public native static boolean SetCommMask(Pointer hFile, int dwEvtMask);

	public native static boolean CloseHandle(Pointer hObject);

	static class PurgeFlags {
		static final int PURGE_TXABORT = 0x0001; // Kill the pending/current
		// writes to the comm port.
		static final int PURGE_RXABORT = 0x0002; // Kill the pending/current
		// reads to the comm port.
		static final int PURGE_TXCLEAR = 0x0004; // Kill the transmit queue if
		// there.
		static final int PURGE_RXCLEAR = 0x0008; // Kill the typeahead buffer if
		// there.
	}

	static class EventMasks {
		static final int EV_RXCHAR = 0x0001; // Any Character received
		static final int EV_RXFLAG = 0x0002; // Received certain character
		static final int EV_TXEMPTY = 0x0004; // Transmit Queue Empty
		static final int EV_CTS = 0x0008; // CTS changed state
		static final int EV_DSR = 0x0010; // DSR changed state
		static final int EV_RLSD = 0x0020; // RLSD changed state
		static final int EV_BREAK = 0x0040; // BREAK received
		static final int EV_ERR = 0x0080; // Line status error occurred
		static final int EV_RING = 0x0100; // Ring signal detected
		static final int EV_PERR = 0x0200; // Printer error occurred
		static final int EV_RX80FULL = 0x0400; // Receive buffer is 80 percent full
		static final int EV_EVENT1 = 0x0800; // Provider specific event 1
		static final int EV_EVENT2 = 0x1000; // Provider specific event 2
	}
}
