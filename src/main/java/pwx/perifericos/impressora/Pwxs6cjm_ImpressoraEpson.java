/*
 * Prints a receipt on a JavaPOS device: the optional Base64 QR code is decoded to PNG bytes first,
 * then the device is opened, claimed and enabled, and the text, the centred image and a paper-cut
 * sequence are sent. The device is then disabled, released and closed. Any failure closes the
 * device, logs the stack trace through the generic printer class's log, shows a dialog, and yields
 * false.
 */
package pwx.perifericos.impressora;

import static jpos.POSPrinterConst.PTR_BMT_BMP;
import static jpos.POSPrinterConst.PTR_BM_ASIS;
import static jpos.POSPrinterConst.PTR_BM_CENTER;
import static jpos.POSPrinterConst.PTR_S_RECEIPT;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import jpos.POSPrinter;
import jpos.POSPrinterControl114;

public class Pwxs6cjm_ImpressoraEpson {
	private String nomeComponente = "Pwxs6cjm_Impressora";
	/**
	 * Appends a timestamped line to a log file, in the temp directory when os.name starts with
	 * "win" and under /tmp otherwise. A write failure shows a dialog that includes the original
	 * text.
	 */
	private static void logar(String texto) {
		File arquivo = null;
		if(System.getProperty("os.name").toLowerCase().indexOf("win")==0) {
			String tmpVar = System.getProperty("java.io.tmpdir");
			arquivo = new File(tmpVar.concat("BanriLogPwx.txt"));
		} else {
			arquivo = new File(System.getProperty("file.separator")+"tmp"+System.getProperty("file.separator")+"BanriLogPwx.txt");		    			
		}
		try {
			try (FileOutputStream fos = new FileOutputStream(arquivo, true)) {
				SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				fos.write((f.format(new Date())+" - "+texto+System.getProperty("line.separator")).getBytes());
				fos.flush();
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Erro gravando arquivo de log:" + e.getMessage() + System.getProperty("line.separator") + "Mensagem original:" + texto);			
		}
	}	
	/**
	 * Returns true only when every step through close succeeds. The open, claim and enable order
	 * is needed before JavaPOS accepts output. The claim waits up to 1000 ms for exclusive access.
	 */
	public boolean imprimirEpson(String buffer, String qrCodeBase64, String impressoraConfigurada) {
		boolean resultado = false;
		POSPrinterControl114 ptr = new POSPrinter();
		try {
			byte[] qrCodeImg = null;
			if(qrCodeBase64 != null) {
				// The image is decoded before the device is opened, so malformed image data fails
				// before anything is printed.
				BufferedImage b = new Pwxs6cjm_ImpressoraGenerica().base64StringToImg(qrCodeBase64);
				qrCodeImg = Pwxs6cjm_ImpressoraGenerica.toByteArray(b, "png");
			}

			ptr.open("POSPrinter");
			ptr.claim(1000);
			ptr.setDeviceEnabled(true);
			
			ptr.setRecLetterQuality(true);
			ptr.printNormal(PTR_S_RECEIPT, buffer);
			
			if (qrCodeImg!=null) {
				ptr.printMemoryBitmap(PTR_S_RECEIPT, qrCodeImg, PTR_BMT_BMP, PTR_BM_ASIS, PTR_BM_CENTER);
			}
			// ESC|fP: corte de papel
			ptr.printNormal(PTR_S_RECEIPT, "\u001B|fP");
			
			// Reverses the open sequence so the claim is given back and the device can be opened
			// again later.
			ptr.setDeviceEnabled(false);
			ptr.release();
			ptr.close();
			
			resultado = true;		
		}
		catch(Exception e) {
			try {
				ptr.close(); // o close também desabilita e libera a impressora
			} catch(Exception ex) {
				// não chegou a ser aberta
			}
			// The full stack trace goes to the log, while the dialog only shows the exception
			// message.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);				
			e.printStackTrace(pw);
			Pwxs6cjm_ImpressoraGenerica.logar("imprimir.err:"+ sw.toString());
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);						
		}
		return resultado;
	}
}
