/*
 * Prints text receipts, with or without a QR code image, through the Java print services. imprimir
 * decodes a Base64 buffer, turns literal backslash-n sequences into line separators, and routes
 * the job. The name "POSPrinter" goes to the JavaPOS class. A QR code, or a printer name
 * containing "pdf", goes to a PrinterJob that draws lines and the image through QRCodePrintable.
 * Anything else is sent as raw bytes. The service list is captured once per instance and shared by
 * name listing and raw printing. Errors are logged to a temp file and shown in dialogs, and
 * imprimir reports them as false rather than throwing.
 */
package pwx.perifericos.impressora;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JOptionPane;

public class Pwxs6cjm_ImpressoraGenerica {
	/**
	 * Stays null until getNomesImpressoras is first called.
	 */
	private String nomesImpressoras[] = null;
	private DocFlavor df = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
	/**
	 * Looked up when the instance is created, so printers installed later are not seen by an
	 * existing instance.
	 */
	private PrintService ps[] = PrintServiceLookup.lookupPrintServices(df, null);
	private String nomeComponente = "Pwxs6cjm_Impressora";
	public Pwxs6cjm_ImpressoraGenerica() { //construtor	
	}	
	/**
	 * Writes "dd/MM/yyyy HH:mm:ss - texto" plus the platform line separator. Opening in append
	 * mode keeps earlier entries. An IOException is reported in a dialog that also carries the
	 * original text.
	 */
	public static void logar(String texto) {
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
	 * Testes aleatórios, nada definitivo
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			String teste = new StringBuilder("BANCO EXEMPLO CORRESPONDENTE 2a. VIA").append(System.lineSeparator())
					.append("PAGAMENTO DE BARRAS - DINHEIRO").append(System.lineSeparator())
					.append(System.lineSeparator())
					.append("EMPRESA EXEMPLO LTDA").append(System.lineSeparator())
					.append("CNPJ 00.000.000/0001-00").append(System.lineSeparator())
					.append("PORTO ALEGRE").append(System.lineSeparator())
					.append(System.lineSeparator())
					.append("ARRECADACAO").append(System.lineSeparator())
					.append("DATA EFETIVACAO: 13/05/2022").append(System.lineSeparator())
					.append("DATA: 13/05/2022 HORA: 16:25:46 RC 01/01").append(System.lineSeparator())
					.append("NSU BANCO: 57021/48153").append(System.lineSeparator())
					.append("VALOR: 29,98").append(System.lineSeparator())
					.append("836000000007 299800061408").append(System.lineSeparator())
					.append("200915407510 023197130521").append(System.lineSeparator())
					.append(System.lineSeparator())
					.append(System.lineSeparator())
					.append("036A2933116393233FC39703E8C6F5C5FD20").append(System.lineSeparator())
					.append(System.lineSeparator())
					.append(System.lineSeparator())
					.append("RECIBO VALIDO COMO COMPROVANTE DA").append(System.lineSeparator())
					.append("OPERACAO. OS DADOS INFORMADOS SAO DE").append(System.lineSeparator())
					.append("RESPONSABILIDADE DO CLIENTE.").append(System.lineSeparator())
					.append(System.lineSeparator())
					.append("SAC: 08000000000 OUVIDORIA: 08000000001").append(System.lineSeparator())
					.append("--------------------------").append(System.lineSeparator())
					.toString();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			new Pwxs6cjm_ImpressoraGenerica();
			File img = new File("c:\\dados\\pwx\\qrcode.png");
			// Round-trips the image through ImageIO so the logged Base64 always holds PNG bytes,
			// the form that base64StringToImg reads back.
			ImageIO.write(ImageIO.read(img),"png",os);

			logar(Base64.getEncoder().encodeToString(os.toByteArray()));

		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	/**
	 * Rebuilds the array from the cached services on every call, in lookup order. If an error
	 * interrupts the loop, the array last assigned is returned, possibly partly filled.
	 */
	public String[] getNomesImpressoras() {
		try {
			nomesImpressoras = new String[ps.length];
			int i = 0;
			for (PrintService p:ps) {
				nomesImpressoras[i++] = p.getName();
			}
		}
		catch(Throwable e) {
			Pwxs6cjm_ImpressoraGenerica.logar("Erro no método listarImpressoras:"+e.toString());
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
		}
		return nomesImpressoras;
	}
	/**
	 * With a null QR code, routing depends on the printer name alone.
	 */
	public boolean imprimir(String buffer, String impressoraConfigurada) {
		return imprimir(buffer,null, impressoraConfigurada);
	}

	/**
	 * Returns the routed method's result, or false when anything below throws.
	 */
	public boolean imprimir(String buffer, String qrCodeBase64, String impressoraConfigurada) {
		boolean resultado = false;
		try {

			try {
				// If the buffer is not valid Base64, the error is only logged and the original
				// string is printed as given. The decoded bytes become text in the platform
				// default charset.
				byte[] decodedBytes = Base64.getDecoder().decode(buffer);
				buffer = new String(decodedBytes); 
				// The regex matches a backslash followed by n, so a decoded "A\nB" containing a
				// real backslash becomes "A", separator, "B".
				buffer = buffer.replaceAll("\\\\n", System.lineSeparator());
			} catch(Exception ex) {	
				logar("Erro ao formatar buffer no método imprimir:"+ex.toString());
			}
			
			// The match with "POSPrinter" is exact and case-sensitive. A null printer name with no
			// QR code throws NullPointerException on the next test, which is caught below and
			// returns false.
			if("POSPrinter".equals(impressoraConfigurada)) {
				return new Pwxs6cjm_ImpressoraEpson().imprimirEpson(buffer, qrCodeBase64, impressoraConfigurada);
			} else if(qrCodeBase64 != null || impressoraConfigurada.toLowerCase().indexOf("pdf")!=-1) {
				// If the bytes decode but no ImageIO reader recognises them, the image is null and
				// only the text is printed.
				return imprimirQRCode(buffer, qrCodeBase64 != null?base64StringToImg(qrCodeBase64):null, impressoraConfigurada);
			} else {
				//aqui imprime simples
				return imprimirTexto(buffer, false, impressoraConfigurada);
			}
			
		}
		catch(Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);				
			e.printStackTrace(pw);
			Pwxs6cjm_ImpressoraGenerica.logar("imprimir.err:"+ sw.toString());
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);						
		}
		return resultado;
	}
	/**
	 * ImageIO.write returns false without throwing when no writer supports the format, which
	 * leaves the returned array empty.
	 */
	public static byte[] toByteArray(BufferedImage bi, String format)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(bi, format, baos);
		return baos.toByteArray();
	} 
	/**
	 * Invalid Base64 throws IllegalArgumentException from the decoder without logging. Read
	 * failures are logged and rethrown unchecked, so callers need no throws clause. The result is
	 * null when no reader matches.
	 */
	public BufferedImage base64StringToImg(String base64String){
		try {
			return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64String)));
		} catch (IOException ioe) {
			logar("base64StringToImg:"+ioe.toString());
			throw new UncheckedIOException(ioe);
		}
	}
	
	/**
	 * Sends the buffer's bytes, in the default charset, with AUTOSENSE, so the service decides the
	 * format. With inicializacao true, it only checks that the printer exists and returns true
	 * without printing. Being synchronized, it runs one job at a time per instance.
	 */
	private synchronized boolean imprimirTexto(String buffer, boolean inicializacao, String impressoraConfigurada) {
		boolean resultado = false;
		try {
			try {
				PrintService impressora = null;
				for (PrintService p:ps) {
					// Compares case-insensitively and keeps the first match. A null name throws
					// NullPointerException, which the outer catch turns into false.
					if(p.getName().toUpperCase().equals(impressoraConfigurada.toUpperCase())) {
						impressora = p;
						break;
					}
				}
				
				if(impressora != null) {
					DocPrintJob dpj = impressora.createPrintJob();
					InputStream stream = new ByteArrayInputStream(buffer.getBytes());
					Doc doc = new SimpleDoc(stream,DocFlavor.INPUT_STREAM.AUTOSENSE,null);
					if(!inicializacao) { //na inicializacao, não imprime.
						PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
						dpj.print(doc, aset);
					}
					resultado = true;
				} else {
					// A missing printer returns false after this dialog.
					JOptionPane.showMessageDialog(null, "Falha na inicialização da impressora." + System.getProperty("line.separator") + "A impressora configurada (" + impressoraConfigurada + ") não aparece na lista de impressoras instaladas.", "Pwxs6cjw_Impressora", JOptionPane.INFORMATION_MESSAGE);					
				}
			} catch (PrintException e) {
				JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);							
			} 
		} catch (Exception e) {					
			Pwxs6cjm_ImpressoraGenerica.logar("Erro no método imprimirTexto(): ".concat(e.toString()));
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
		}		
		return resultado;
	}
	
	/**
	 * Finds the printer by exact PrinterName through a fresh lookup, not the cached list. It binds
	 * a PrinterJob to the first match and prints QRCodePrintable. With no match the array is
	 * empty, so index 0 throws and is reported as a missing printer.
	 */
	private synchronized boolean imprimirQRCode(String buffer, BufferedImage qrCodeImg, String impressoraConfigurada) {
		boolean resultado = false;
		try {
			boolean erro = false;
			PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
			printServiceAttributeSet.add(new PrinterName(impressoraConfigurada, null));
			PrintService[] printService = PrintServiceLookup.lookupPrintServices(null, printServiceAttributeSet);
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			try {
				printerJob.setPrintService(printService[0]);
			} catch(ArrayIndexOutOfBoundsException | PrinterException e) {
				Pwxs6cjm_ImpressoraGenerica.logar(".setPrintService:".concat(e.toString()));
				JOptionPane.showMessageDialog(null, "Falha na inicialização da impressora.".concat(System.getProperty("line.separator")).concat("A impressora configurada (").concat(impressoraConfigurada).concat(") não aparece na lista de impressoras instaladas."), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
				erro = true;
			}
			if(!erro) {
				// Counts separator characters removed and halves them, which gives the line count
				// for a two-character separator. For example, "a\r\nb\r\n" has length 6 and
				// stripped length 2, so (6-2)/2 = 2.
				int qtdLinhas = (buffer.length()-buffer.replace(System.getProperty("line.separator"), "").length())/2;
				PageFormat pageFormat = getPageFormat(printerJob, qtdLinhas);
				// validatePage adjusts the format to what the bound service supports. split drops
				// trailing empty strings, so blank lines at the end of the buffer do not take
				// slots in QRCodePrintable.
				printerJob.setPrintable(new QRCodePrintable(qrCodeImg, buffer.split(System.getProperty("line.separator"))), printerJob.validatePage(pageFormat));
				try {
					printerJob.print();					
					resultado = true;
				} catch(PrinterAbortException e) {
					Pwxs6cjm_ImpressoraGenerica.logar("Impressão abortada.");
				} catch(PrinterException e) {
					Pwxs6cjm_ImpressoraGenerica.logar(".print:".concat(e.toString()));					
					JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
				}
			}
		} catch (Exception e) {					
			Pwxs6cjm_ImpressoraGenerica.logar("Erro no método imprimirTexto(): ".concat(e.toString()));
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
		}		
		return resultado;
	}
	
	/**
	 * Uses the cached list like imprimirTexto, but hands QRCodePrintable to the service as a
	 * PRINTABLE document, so the service drives pagination with its own page format.
	 */
	private synchronized boolean imprimirUnificadoComDocPrintJob(String buffer, BufferedImage qrCodeImg, String impressoraConfigurada) {
		boolean resultado = false;
		try {
			PrintService impressora = null;
			for (PrintService p:ps) {
				if(p.getName().toUpperCase().equals(impressoraConfigurada.toUpperCase())) {
					impressora = p;
					break;
				}
			}
			
			if(impressora != null) {
				DocPrintJob dpj = impressora.createPrintJob();
				Doc doc = new SimpleDoc(new QRCodePrintable(qrCodeImg, buffer.split(System.getProperty("line.separator"))), DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
				PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
				dpj.print(doc, aset);
				resultado = true;
			} else {
				JOptionPane.showMessageDialog(null, "Falha na inicialização da impressora." + System.getProperty("line.separator") + "A impressora configurada (" + impressoraConfigurada + ") não aparece na lista de impressoras instaladas.", "Pwxs6cjw_Impressora", JOptionPane.INFORMATION_MESSAGE);					
			}
		} catch (Exception e) {					
			Pwxs6cjm_ImpressoraGenerica.logar("Erro no método imprimirTexto(): ".concat(e.toString()));
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
		}		
		return resultado;
	}
	
	/**
	 * Matches imprimirQRCode except that the page format reaches setPrintable without
	 * validatePage.
	 */
	private synchronized boolean imprimirUnificadoComPrinterJob(String buffer, BufferedImage qrCodeImg, String impressoraConfigurada) {
		boolean resultado = false;
		try {
			boolean erro = false;
			PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
			printServiceAttributeSet.add(new PrinterName(impressoraConfigurada, null));
			PrintService[] printService = PrintServiceLookup.lookupPrintServices(null, printServiceAttributeSet);
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			try {
				printerJob.setPrintService(printService[0]);
			} catch(ArrayIndexOutOfBoundsException | PrinterException e) {
				Pwxs6cjm_ImpressoraGenerica.logar(".setPrintService:".concat(e.toString()));
				JOptionPane.showMessageDialog(null, "Falha na inicialização da impressora.".concat(System.getProperty("line.separator")).concat("A impressora configurada (").concat(impressoraConfigurada).concat(") não aparece na lista de impressoras instaladas."), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
				erro = true;
			}
			if(!erro) {
				int qtdLinhas = (buffer.length()-buffer.replace(System.getProperty("line.separator"), "").length())/2;
				printerJob.setPrintable(new QRCodePrintable(qrCodeImg, buffer.split(System.getProperty("line.separator"))), getPageFormat(printerJob, qtdLinhas));
				try {
					printerJob.print();
					resultado = true;
				} catch(PrinterAbortException e) {
					Pwxs6cjm_ImpressoraGenerica.logar("Impressão abortada.");
				} catch(PrinterException e) {
					Pwxs6cjm_ImpressoraGenerica.logar(".print:".concat(e.toString()));					
					JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
				}
			}
		} catch (Exception e) {					
			Pwxs6cjm_ImpressoraGenerica.logar("Erro no método imprimirTexto(): ".concat(e.toString()));
			JOptionPane.showMessageDialog(null, e.getMessage(), nomeComponente, JOptionPane.INFORMATION_MESSAGE);
		}		
		return resultado;
	}
	
	/**
	 * @param qtdLinhas quantidade de linhas do texto (não utilizada)
	 * @return formato de página padrão, em retrato
	 */
	private PageFormat getPageFormat(PrinterJob pj, int qtdLinhas){

		PageFormat pf = pj.defaultPage();
		Paper paper = pf.getPaper();

		double imageableX = paper.getImageableX();
		double imageableY = paper.getImageableY();
		paper.setImageableArea(imageableX, imageableY, paper.getImageableWidth(), paper.getImageableHeight());

		pf.setOrientation(PageFormat.PORTRAIT);           
		pf.setPaper(paper);   
		return pf;
	}
	/**
	 * Lays out up to 38 text lines per page at a fixed x, then the image under the last line when
	 * at least 8 of the page's 38 slots remain. totalLinhas counts the image as 8 extra lines and
	 * decides how many pages exist.
	 */
	private class QRCodePrintable implements Printable {
		private BufferedImage barcodeImage;
		private String[] linhas;
		private static final int LINES_PER_PAGE = 38;
		private static final int IMAGE_LINES = 8;
		int totalLinhas;

		public QRCodePrintable(BufferedImage barcodeImage, String[] linhas) {
			this.barcodeImage = barcodeImage;
			this.linhas = linhas;
			if (barcodeImage!=null) {
				totalLinhas = linhas.length+IMAGE_LINES;
			}
			else {
				totalLinhas = linhas.length;
			}					
		}

		@Override
		public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
			Graphics2D graphics2d = (Graphics2D) graphics;
			// After translation, x=75 and y=80 are offsets from the imageable corner rather than
			// the paper edge.
			graphics2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			graphics.setColor(Color.black);
			graphics2d.setColor(Color.black);
			int x = 75;
			int y = 80;
			// The line height comes from the current font of the Graphics supplied by the print
			// system.
			int lineHeight = graphics.getFontMetrics().getHeight();
			int startLine = pageIndex * LINES_PER_PAGE;
			int linhaBarCode = 0;
			int endLine = Math.min(startLine + LINES_PER_PAGE, linhas.length);
			// The page exists only while its first slot falls within the text-plus-image slot
			// count.
			if (startLine+1 > totalLinhas) {
				return NO_SUCH_PAGE;
			}	
			// Imprime as linhas de texto desta página
			for (int i = startLine; i < endLine; i++) {
				y += lineHeight;					
				graphics2d.drawString(linhas[i], x, y);
				linhaBarCode++;	
			}

			// Imprime o QR code abaixo do texto, se ainda couber na página
			if (barcodeImage!=null && (linhaBarCode+IMAGE_LINES)<= LINES_PER_PAGE ) {									
				// Scales the image to 150×150 units, with its top on the last baseline and shifted
				// 60 units right of the text.
				graphics2d.drawImage(barcodeImage, x+60, y, 150, 150, null);
			}

			graphics2d.dispose();
			return PAGE_EXISTS;
		}			
	}
}
