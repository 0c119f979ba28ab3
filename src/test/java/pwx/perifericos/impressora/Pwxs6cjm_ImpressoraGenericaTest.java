/*
 * Tests the generic printer component on a machine with the PDF and Recibo queues and a display.
 * Printing to a queue is checked by counting files in the cups-pdf output folder, and the JavaPOS
 * POSPrinter path by reading target/posprinter.txt. Warning dialogs are modal and block imprimir,
 * so a background task finds them, closes them and hands back their message. The output folder is
 * shared across tests, so counts are compared with one taken just before.
 */
package pwx.perifericos.impressora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Precisa da máquina preparada (preparar-maquina.sh: filas PDF e Recibo no cups-pdf) e de uma tela (xvfb-run).
 */
class Pwxs6cjm_ImpressoraGenericaTest {

	// o cups-pdf grava cada trabalho em ${HOME}/PDF (Out do /etc/cups/cups-pdf.conf)
	private static final File SAIDA_PDF = new File(System.getProperty("user.home"), "PDF");
	private static final File LOG = new File("/tmp/BanriLogPwx.txt");
	/**
	 * The \\n are a backslash and an n, not line breaks; the POSPrinter test expects each one to
	 * come out as System.lineSeparator().
	 */
	private static final String RECIBO = "BANCO EXEMPLO\\nPAGAMENTO DE TITULO\\nVALOR: 29,98";

	@Test
	void listaAsFilasInstaladas() {
		assertTrue(List.of(new Pwxs6cjm_ImpressoraGenerica().getNomesImpressoras()).containsAll(List.of("PDF", "Recibo")));
	}

	@Test
	void imprimeTextoEReciboComQRCode() throws Exception {
		// Each accepted job adds one file, so the plain print must reach antes + 1 and the one
		// with the QR code antes + 2.
		int antes = pdfs();
		assertTrue(new Pwxs6cjm_ImpressoraGenerica().imprimir(base64(RECIBO), "Recibo"));
		esperarPdfs(antes + 1);
		assertTrue(new Pwxs6cjm_ImpressoraGenerica().imprimir(base64(RECIBO), Base64.getEncoder().encodeToString(qrCode()), "PDF"));
		esperarPdfs(antes + 2);
	}

	@Test
	void impressoraNaoInstaladaAvisaENaoImprime() throws Exception {
		int antes = pdfs();
		// The watcher starts before imprimir because the warning dialog is modal and imprimir
		// returns only after it is closed.
		CompletableFuture<String> mensagem = CompletableFuture.supplyAsync(Pwxs6cjm_ImpressoraGenericaTest::fecharDialogo);
		assertFalse(new Pwxs6cjm_ImpressoraGenerica().imprimir(base64(RECIBO), "Inexistente"));
		assertTrue(mensagem.get().contains("não aparece na lista de impressoras instaladas"));
		// Gives a wrongly queued job time to reach the folder before checking that the count is
		// unchanged.
		Thread.sleep(2000);
		assertEquals(antes, pdfs());
	}

	@Test
	void imprimeNaEpsonPeloJavaPOS() throws Exception {
		Path saida = Paths.get("target/posprinter.txt"); // arquivoSaida do stubs/jpos.xml
		Files.deleteIfExists(saida);
		byte[] png = qrCode();
		assertTrue(new Pwxs6cjm_ImpressoraGenerica().imprimir(base64(RECIBO), Base64.getEncoder().encodeToString(png), "POSPrinter"));

		byte[] impresso = Files.readAllBytes(saida);
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets, which
		// indexOf below relies on.
		String texto = new String(impresso, StandardCharsets.ISO_8859_1);
		String n = System.lineSeparator();
		assertTrue(texto.startsWith("BANCO EXEMPLO" + n + "PAGAMENTO DE TITULO" + n + "VALOR: 29,98"), texto);
		assertTrue(texto.endsWith("\u001B|fP"));
		int inicioPng = texto.indexOf("\u0089PNG");
		BufferedImage bitmap = ImageIO.read(new ByteArrayInputStream(impresso, inicioPng, impresso.length - inicioPng));
		assertEquals(64, bitmap.getWidth());
		assertEquals(64, bitmap.getHeight());
	}

	@Test
	void falhaNaEpsonLiberaAImpressora() throws Exception {
		Path saida = Paths.get("target/posprinter.txt");
		Files.deleteIfExists(saida);
		// A directory at the output path makes the stub's FileOutputStream fail, which surfaces as
		// the Erro gravando dialog.
		Files.createDirectory(saida); // a impressora não consegue gravar
		CompletableFuture<String> mensagem = CompletableFuture.supplyAsync(Pwxs6cjm_ImpressoraGenericaTest::fecharDialogo);
		assertFalse(new Pwxs6cjm_ImpressoraGenerica().imprimir(base64(RECIBO), "POSPrinter"));
		assertTrue(mensagem.get().contains("Erro gravando"));
		Files.delete(saida);
		// presa pela falha, a impressora recusaria o claim e o diálogo de erro ficaria esperando
		CompletableFuture<Boolean> impresso = CompletableFuture.supplyAsync(() -> new Pwxs6cjm_ImpressoraGenerica().imprimir(base64(RECIBO), "POSPrinter"));
		// The 30-second limit turns a blocked print into a test failure instead of a hang.
		assertTrue(impresso.get(30, TimeUnit.SECONDS));
	}

	@Test
	void mainGravaOBase64DoQRCodeNoLog() throws Exception {
		File png = new File("c:\\dados\\pwx\\qrcode.png"); // no Linux, um arquivo com esse nome na pasta de trabalho
		Files.write(png.toPath(), qrCode());
		try {
			Pwxs6cjm_ImpressoraGenerica.main(new String[0]);
		} finally {
			png.delete();
		}
		List<String> linhas = Files.readAllLines(LOG.toPath());
		String ultima = linhas.get(linhas.size() - 1);
		// The last log line ends in " - " plus the image's Base64; the text after that separator
		// is decoded as PNG.
		BufferedImage lida = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(ultima.substring(ultima.indexOf(" - ") + 3))));
		assertEquals(64, lida.getWidth());
		assertEquals(Color.BLACK.getRGB(), lida.getRGB(0, 0));
	}

	@Test
	void versaoEADoPom() throws Exception {
		assertEquals(System.getProperty("versao"), Pwxs6cjm_Version.getInfoVersion());
	}

	private static String base64(String texto) {
		return Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
	}

	// Uma imagem PNG 64x64 em quadrados pretos e brancos, no lugar do QR code que a página manda
	private static byte[] qrCode() throws Exception {
		BufferedImage imagem = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = imagem.createGraphics();
		for (int i = 0; i < 64; i += 8) {
			for (int j = 0; j < 64; j += 8) {
				// i and j step by 8, so (i + j) % 16 is 0 when the square's row and column indexes
				// share parity: (0,0) and (8,8) black, (8,0) white.
				g.setColor((i + j) % 16 == 0 ? Color.BLACK : Color.WHITE);
				g.fillRect(i, j, 8, 8);
			}
		}
		g.dispose();
		return Pwxs6cjm_ImpressoraGenerica.toByteArray(imagem, "png");
	}

	private static int pdfs() {
		String[] nomes = SAIDA_PDF.list();
		// File.list gives null when the folder does not exist yet, which counts as zero.
		return nomes == null ? 0 : nomes.length;
	}

	private static void esperarPdfs(int quantidade) throws InterruptedException {
		// Polls for up to about 30 seconds, then asserts the exact count, so an extra file fails
		// too.
		for (int i = 0; i < 300 && pdfs() < quantidade; i++) {
			Thread.sleep(100);
		}
		assertEquals(quantidade, pdfs());
	}

	// O diálogo é modal e espera: acha-o, guarda a mensagem e o fecha
	private static String fecharDialogo() {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// Assumes the JOptionPane is the content pane's first component; disposal is
					// queued on the event thread.
					JOptionPane painel = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					SwingUtilities.invokeLater(w::dispose);
					return String.valueOf(painel.getMessage());
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return "";
	}
}
