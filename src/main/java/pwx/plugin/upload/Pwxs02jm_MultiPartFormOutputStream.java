/*
 * Builds a multipart/form-data body on a given output stream. createConnection prepares a
 * URLConnection for output without caches, and getContentType gives the header value for a
 * boundary from createBoundary. The same boundary must also be passed to the constructor. Then
 * writeFile is called once per file, and close ends the body.
 */
package pwx.plugin.upload;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Corpo multipart/form-data de um POST: uma parte por arquivo, fechada pelo limite final.
 */
public class Pwxs02jm_MultiPartFormOutputStream {

	private static final String NOVA_LINHA = "\r\n";
	private static final String PREFIXO = "--";
	private OutputStream out;
	private String boundary;

	public Pwxs02jm_MultiPartFormOutputStream(OutputStream os, String boundary) {
		this.out = os;
		this.boundary = boundary;
	}

	public static String createBoundary() {
		// Twenty dashes followed by the current time in milliseconds, written in hexadecimal.
		return new StringBuilder("--------------------").append(Long.toString(System.currentTimeMillis(), 16)).toString();
	}

	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection urlConn = url.openConnection();
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		urlConn.setDefaultUseCaches(false);
		return urlConn;
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeFile(String name, String mimeType, File file) throws IOException {
		// The whole file is read before anything is written, so a read failure writes nothing of
		// this part.
		byte[] dados = Files.readAllBytes(file.toPath());
		escrever(PREFIXO + boundary + NOVA_LINHA);
		escrever("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + NOVA_LINHA);
		escrever("Content-Type: " + mimeType + NOVA_LINHA + NOVA_LINHA);
		out.write(dados);
		escrever(NOVA_LINHA);
		out.flush();
	}

	public void close() throws IOException {
		// The final delimiter is the boundary with "--" on both sides; this call also closes the
		// underlying stream.
		escrever(PREFIXO + boundary + PREFIXO + NOVA_LINHA);
		out.flush();
		out.close();
	}

	private void escrever(String texto) throws IOException {
		out.write(texto.getBytes(StandardCharsets.UTF_8));
	}
}
