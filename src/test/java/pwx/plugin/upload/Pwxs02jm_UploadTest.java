/*
 * Runs the uploader against the local upload stub on a port chosen by the system. The tests expect
 * retCode 00 on success, 01 for a missing source and 99 when nothing listens. fileExists must find
 * a file under a differently cased name, and obterDadosAmbiente must report os.name and
 * java.io.tmpdir.
 */
package pwx.plugin.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.ServidorUpload;

class Pwxs02jm_UploadTest {

	@TempDir
	Path pasta;

	@Test
	void transmitirEnviaOZipAoServidor() throws Exception {
		Path recebidos = pasta.resolve("recebidos");
		// Port 0 lets the system pick a free port, read back from servidor.getAddress().
		HttpServer servidor = ServidorUpload.iniciar(0, recebidos.toFile());
		try {
			Path origem = Files.write(pasta.resolve("origem.txt"), "conteúdo do arquivo\n".getBytes("UTF-8"));
			String destino = pasta.resolve("ARQ01").toString();
			String url = "http://localhost:" + servidor.getAddress().getPort() + "/upload";

			assertEquals("{\"retCode\": \"00\"}", new Pwxs02jm_Upload().transmitir(origem.toString(), destino, url));

			// The server stores the part under ARQ01.ZIP, the destination name plus .ZIP, holding
			// one ARQ01.DAT entry with the source bytes.
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(recebidos.resolve("ARQ01.ZIP")))) {
				ZipEntry entrada = zip.getNextEntry();
				assertEquals("ARQ01.DAT", entrada.getName());
				assertArrayEquals(Files.readAllBytes(origem), zip.readAllBytes());
			}
			// The .DAT and .ZIP built next to destino must be gone after the upload.
			assertFalse(new File(destino + ".DAT").exists());
			assertFalse(new File(destino + ".ZIP").exists());

			String inexistente = pasta.resolve("nao-existe.txt").toString();
			assertEquals("{\"retCode\": \"01\"}", new Pwxs02jm_Upload().transmitir(inexistente, pasta.resolve("ARQ02").toString(), url));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			servidor.stop(0);
		}
	}

	@Test
	void transmitirSemServidorRespondeErro() throws Exception {
		int porta;
		// The socket is closed before use, so the port is free and a connection to it is refused.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		Path origem = Files.write(pasta.resolve("origem.txt"), "x".getBytes());
		String resposta = new Pwxs02jm_Upload().transmitir(origem.toString(), pasta.resolve("ARQ03").toString(), "http://localhost:" + porta + "/");
		assertTrue(resposta.startsWith("{\"retCode\": \"99\""), resposta);
	}

	@Test
	void fileExistsProcuraEmMaiusculasEMinusculas() throws Exception {
		// o nome é tentado como veio, todo em maiúsculas e todo em minúsculas (a pasta temporária já é minúscula)
		Files.createFile(pasta.resolve("recibo.txt"));
		Pwxs02jm_Upload upload = new Pwxs02jm_Upload();
		assertTrue(upload.fileExists(pasta.resolve("RECIBO.TXT").toString()));
		assertFalse(upload.fileExists(pasta.resolve("outro.txt").toString()));
	}

	@Test
	void obterDadosAmbienteDizOSistemaEATemporaria() {
		assertEquals("{\"so\":\"" + System.getProperty("os.name") + "\", \"tmpDir\":\"" + System.getProperty("java.io.tmpdir") + "\"}",
				new Pwxs02jm_Upload().obterDadosAmbiente());
	}
}
