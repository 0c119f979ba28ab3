/*
 * Wraps one Windows serial port handle through the Kernel32 bindings. openSerial opens the port
 * and configures it, readByteSerial drains whatever bytes arrive, and closeSerial releases the
 * handle. The dwDriverHandle field is the shared state: null means closed, and every failure after
 * the handle is created closes it again, so the object can be reopened. openSerial returns 0 on
 * success and a distinct code per failing step.
 */
package pwx.perifericos.jna;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;

import pwx.perifericos.jna.struct.CommTimeouts;
import pwx.perifericos.jna.struct.DCB;
import pwx.perifericos.leitoracodigobarra.Pwxs6bjm_Util;

public class TSDSerial {

	/**
	 * Null while closed. openSerial refuses to run while this is non-null.
	 */
	private Pointer dwDriverHandle = null;
	public String getErrorMessage() {
		return errorMessage;
	}

	private String errorMessage = "";
	
	@Override
	public void finalize() {
		closeSerial();
	}

	public void closeSerial() {
		if (this.dwDriverHandle != null) {
			Kernel32.CloseHandle(this.dwDriverHandle);
			// Nulling the handle makes repeat calls, including the one from finalize, do nothing.
			this.dwDriverHandle = null;
		}
	}

	/**
	 * Only the byte count decides the result, not ReadFile's boolean return. A read that times out
	 * with nothing received gives 0 and ends the caller's loop.
	 */
	private boolean readByteSerial(ByteByReference lpBuffer) {
		IntByReference lpNumberOfBytesRead = new IntByReference(0);
		// read a byte
		Kernel32.ReadFile(this.dwDriverHandle, lpBuffer.getPointer(), 1,
				lpNumberOfBytesRead);
		if (lpNumberOfBytesRead.getValue() > 0) {
			return true;
		}
		return false;
	}

	public ArrayList<Byte> readByteSerial() {
		ArrayList<Byte> byteList = new ArrayList<Byte>();
		ByteByReference bbRef = new ByteByReference();
		// Bytes are read one at a time until a read times out empty. With the timeouts set in
		// openSerial, this returns after roughly 50 ms of silence.
		while (readByteSerial(bbRef)) {
			byteList.add(bbRef.getValue());
		}
		return byteList;

	}

	public int openSerial(String szPortName, int iSpeed, byte bByteLength,
			byte bParity, byte bStopBits) {
		DCB ourDCB = new DCB();
		int dwLastErr = 0;
		try {
			if (this.dwDriverHandle != null) {
				String msg = "A porta j\u00e1 est\u00e1 aberta.";
				Pwxs6bjm_Util.logar(msg);
				// Returns 9 before touching errorMessage, so that field keeps its previous text.
				return 9;
			}
			// Share mode 0 asks for exclusive access to the port.
			this.dwDriverHandle = Kernel32.CreateFile(szPortName,
					Kernel32.GenericRights.GENERIC_READ
					| Kernel32.GenericRights.GENERIC_WRITE,
					0, Kernel32.CreationDisposition.OPEN_EXISTING, 0);

			if (this.dwDriverHandle == null || Pointer.nativeValue(this.dwDriverHandle) == -1) { // INVALID_HANDLE_VALUE
				this.dwDriverHandle = null;
				errorMessage = "N\u00e3o foi poss\u00edvel criar o handle da porta serial.";
				Pwxs6bjm_Util.logar(errorMessage);
				return 10;
			}

			// Requests 1024-byte input and output queues.
			if (!Kernel32.SetupComm(this.dwDriverHandle, 1024, 1024)) {
				dwLastErr = Kernel32.GetLastError();
				errorMessage = new StringBuilder("Erro ao executar o SetupComm. Erro:").append(dwLastErr).toString();
				Pwxs6bjm_Util.logar(errorMessage);
				this.closeSerial();
				return 11;
			}

			// Loads the port's current DCB so that fields setupOurDCB does not touch (DCBlength,
			// the Xon/Xoff settings) stay valid when the DCB is written back.
			if (!Kernel32.GetCommState(this.dwDriverHandle, ourDCB)) {
				dwLastErr = Kernel32.GetLastError();
				errorMessage = new StringBuilder("Erro ao executar o GetCommState. Erro:").append(dwLastErr).toString();
				Pwxs6bjm_Util.logar(errorMessage);
				this.closeSerial();
				return 12;
			}

			setupOurDCB(iSpeed, bByteLength, bParity, bStopBits, ourDCB);

			if (!Kernel32.SetCommState(this.dwDriverHandle, ourDCB)) {
				dwLastErr = Kernel32.GetLastError();
				errorMessage = new StringBuilder("Erro ao executar o SetCommState. Erro:").append(dwLastErr).toString();
				Pwxs6bjm_Util.logar(errorMessage);
				this.closeSerial();
				return 13;
			}
			

			CommTimeouts ctoTimeouts = new CommTimeouts();
			
			if (!Kernel32.GetCommTimeouts(this.dwDriverHandle, ctoTimeouts)) {
				dwLastErr = Kernel32.GetLastError();
				errorMessage = new StringBuilder("Erro ao executar o GetCommTimeouts. Erro:").append(dwLastErr).toString();
				Pwxs6bjm_Util.logar(errorMessage);
				this.closeSerial();
				return 14;
			}

			// -1 is the all-ones DWORD. With a multiplier of 0, each ReadFile is bounded by the 50
			// ms total constant. Fields not assigned here keep the values read from the port.
			ctoTimeouts.ReadIntervalTimeout = -1;
			ctoTimeouts.ReadTotalTimeoutMultiplier = 0;
			ctoTimeouts.ReadTotalTimeoutConstant = 50;
			ctoTimeouts.WriteTotalTimeoutConstant = 2000;

			if (!Kernel32.SetCommTimeouts(this.dwDriverHandle, ctoTimeouts)) {
				dwLastErr = Kernel32.GetLastError();
				errorMessage = new StringBuilder("Erro ao executar o SetCommTimeouts. Erro:").append(dwLastErr).toString();
				Pwxs6bjm_Util.logar(errorMessage);
				this.closeSerial();
				return 15;
			}

			if (!Kernel32.SetCommMask(this.dwDriverHandle, Kernel32.EventMasks.EV_TXEMPTY)) {
				dwLastErr = Kernel32.GetLastError();
				errorMessage = new StringBuilder("Erro ao executar o SetCommMask. Erro:").append(dwLastErr).toString();
				Pwxs6bjm_Util.logar(errorMessage);
				this.closeSerial();
				return 16;
			}

		} catch (Exception ex) {
			errorMessage = new StringBuilder("Erro no openSerial:").append(ex.getMessage()).toString();
			Pwxs6bjm_Util.logar(errorMessage);
			this.closeSerial();// clean up the handle
			return 100;
		}

		return 0;
	}

	/**
	 * Parity checking is on. DTR, RTS and every CTS/DSR/Xon-Xoff handshake are off. The framing
	 * bytes are copied unchecked into the DCB.
	 */
	private void setupOurDCB(int iSpeed, byte bByteLength, byte bParity,
			byte bStopBits, DCB ourDCB) {
		ourDCB.BaudRate = iSpeed;
		ourDCB.setfParity(true);
		ourDCB.setfOutxCtsFlow(false);
		ourDCB.setfOutxDsrFlow(false);
		ourDCB.setfDtrControl(DCB.DTRControlFlowValues.DTR_CONTROL_DISABLE);
		ourDCB.setfDsrSensitivity(false);
		ourDCB.setfTXContinueOnXoff(false);
		ourDCB.setfOutX(false);
		ourDCB.setfInX(false);
		ourDCB.setfErrorChar(false);
		ourDCB.setfNull(false);
		ourDCB.setfRtsControl(DCB.RTSControlFlowValues.RTS_CONTROL_DISABLE);
		ourDCB.setfAbortOnError(false);
		ourDCB.ByteSize = bByteLength;
		ourDCB.Parity = bParity;
		ourDCB.StopBits = bStopBits;
	}

}
