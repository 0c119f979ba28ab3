/*
 * Each test opens the page, a frame with the applet and a focused text field, then starts reading
 * from a temporary file used as the serial port. The tests expect the digits read to appear as
 * text in the field that owns the focus. Teardown ends reading, stops and destroys the applet and
 * disposes the frame.
 */
package pwx.perifericos.leitoracodigobarra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextField;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A página: uma janela com o applet e um campo de texto com o foco. A porta serial é um arquivo,
 * lido pelo substituto do kernel32.dll (stubs/kernel32.c). Precisa de uma tela (xvfb-run).
 */
class Pwxs6bjm_LeitoraCodigoBarraTest {

	@TempDir
	Path pasta;
	private Pwxs6bjm_LeitoraCodigoBarra applet;
	private TextField campo;
	private Frame pagina;

	@BeforeEach
	void abrirPagina() throws Exception {
		applet = new Pwxs6bjm_LeitoraCodigoBarra();
		campo = new TextField(30);
		pagina = new Frame("pagina");
		pagina.add(applet, BorderLayout.NORTH);
		pagina.add(campo, BorderLayout.CENTER);
		pagina.pack();
		pagina.setVisible(true);
		campo.requestFocus();
		// Waits up to 5 seconds for the field to own the focus before the applet starts.
		for (int i = 0; i < 50 && !campo.isFocusOwner(); i++) {
			Thread.sleep(100);
		}
		applet.init();
		applet.start();
	}

	@AfterEach
	void fecharPagina() {
		applet.encerrarLeitura();
		applet.stop();
		applet.destroy();
		pagina.dispose();
	}

	@Test
	void digitaOsNumerosLidosAteEncerrar() throws Exception {
		Path porta = Files.createFile(pasta.resolve("COM1"));
		applet.iniciarLeitura(porta.toString(), "9600", "0", "0", "8");
		// Expects "789" and "12": the A is dropped, so only digits reach the field.
		Files.write(porta, "789\r\nA12\r\n".getBytes(), StandardOpenOption.APPEND);
		esperarTexto("78912");
		assertEquals("78912", campo.getText());

		applet.encerrarLeitura();
		Thread.sleep(1000);
		// Data appended after encerrarLeitura must not reach the field; the pauses give a
		// still-running reader time to show it.
		Files.write(porta, "345\r\n".getBytes(), StandardOpenOption.APPEND);
		Thread.sleep(1000);
		assertEquals("78912", campo.getText());
	}

	@Test
	void depoisDeUmaPortaQueNaoAbreLeDaCerta() throws Exception {
		// COM9 is never created, so opening it fails; the second call must still read COM3.
		applet.iniciarLeitura(pasta.resolve("COM9").toString(), "9600", "0", "0", "8");
		Thread.sleep(1000);
		Path porta = Files.write(pasta.resolve("COM3"), "321\r\n".getBytes());
		applet.iniciarLeitura(porta.toString(), "9600", "0", "0", "8");
		esperarTexto("321");
		assertEquals("321", campo.getText());
	}

	@Test
	void velocidadeInvalidaSoEhLogada() throws Exception {
		Path log = Paths.get("/tmp/BanriLogPwx.txt");
		long antes = Files.exists(log) ? Files.size(log) : 0;
		Path porta = Files.write(pasta.resolve("COM2"), "456\r\n".getBytes());
		applet.iniciarLeitura(porta.toString(), "rapida", "0", "0", "8");
		Thread.sleep(1000);
		assertEquals("", campo.getText());
		// Only the bytes added after antes are checked, so older log entries cannot satisfy the
		// assertion.
		String novo = new String(Files.readAllBytes(log)).substring((int) antes);
		assertTrue(novo.contains("Erro no IniciarLeitura"), novo);
	}

	private void esperarTexto(String esperado) throws InterruptedException {
		// Gives up silently after about 10 seconds; the caller's assertEquals reports the
		// mismatch.
		for (int i = 0; i < 100 && !esperado.equals(campo.getText()); i++) {
			Thread.sleep(100);
		}
	}
}
