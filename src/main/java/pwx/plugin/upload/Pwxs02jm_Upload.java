/*
 * Copies a local file to a .DAT copy, packs it into a .ZIP beside it, and sends that zip as one
 * part of a multipart HTTP upload, printing the server's reply to standard output. Calls must run
 * in the order copy, connect, write: fazerConexao fills the shared out and urlConn fields that
 * WriteFile and getInputStream then use. File and network work runs inside
 * AccessController.doPrivileged blocks. Failures are mostly logged to AppLog.txt and turned into
 * false or a null result instead of being thrown.
 */
package pwx.plugin.upload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

public class Pwxs02jm_Upload {

	/**
	 * Set by fazerConexao and written to by WriteFile; closing it ends the request body.
	 */
	private Pwxs02jm_MultiPartFormOutputStream out;
	private URLConnection urlConn;
	private String nomeArq = "";
	/**
	 * Holds the text of the last validation failure in copiaArquivo, which is also logged.
	 */
	private String msgErro;
	
	/**
	 * Maps enviarArquivo's result to a JSON-like code: true gives "00", false gives "01", and a
	 * thrown exception gives "99" plus its toString, e.g. {"retCode": "99",
	 * "erro":"java.lang.NullPointerException"}.
	 */
	public String transmitir(String origem, String destino, String urlUpload) {
		String sRetorno = "";
		try {
			boolean rc = this.enviarArquivo(origem, destino, urlUpload);
			if (rc) {
				sRetorno = "{\"retCode\": \"00\"}";
			} else {
				sRetorno = "{\"retCode\": \"01\"}";
			}
		} catch (Exception e) {
			sRetorno = new StringBuilder("{\"retCode\": \"99\", \"erro\":\"").append(e.toString()).append("\"}").toString();
			logar(sRetorno);
		}
		return sRetorno;
	}

	/**
	 * Reports the OS name and the temp directory as a small JSON-like string.
	 */
	public String obterDadosAmbiente() {
		return new StringBuilder("{\"so\":\"").append(System.getProperty("os.name")).append("\", \"tmpDir\":\"").append(System.getProperty("java.io.tmpdir")).append("\"}").toString();
	}
	
	/**
	 * Tries the name as given, then fully upper-cased, then fully lower-cased, so a case-only
	 * mismatch still counts as found on case-sensitive file systems; a null name throws inside the
	 * try and yields false.
	 */
	public boolean fileExists(String nomeArquivo) {
		try {
			logar("Entrou no fileExists:" + nomeArquivo);
			File arquivoTemporario = new File(nomeArquivo);
			if (arquivoTemporario.exists()) {
				return true;
			}
			arquivoTemporario = new File(nomeArquivo.toUpperCase());
			if (arquivoTemporario.exists()) {
				return true;
			} 
			arquivoTemporario = new File(nomeArquivo.toLowerCase());
			if (arquivoTemporario.exists()) {
				return true;
			}
			return false;
		} catch (Exception ex) {
			logar(">>" + ex.toString());
			return false;
		}
	}

	/**
	 * Needs fazerConexao to have set urlConn; on an IOException the error is logged and null is
	 * returned.
	 */
	public InputStream getInputStream()
	{
		return AccessController.doPrivileged(
				new PrivilegedAction<InputStream>() {

					@Override
					public InputStream run() {
						try {
							return urlConn.getInputStream();
						} catch (IOException ioex) {
							Pwxs02jm_Upload.logar(ioex.toString());
							return null;
						}
					}

			    	}
           );
	}

	/**
	 * Sends the file as a single application/zip part, closes the multipart stream to complete the
	 * body, then reads the response line by line to standard output. The zip is deleted only when
	 * every step succeeded; any IOException is logged and gives false.
	 */
	public boolean WriteFile(String nomeArqTransmitir)
	{
		return AccessController.doPrivileged(
				new PrivilegedAction<Boolean>() {

					@Override
					public Boolean run() {
						File aTransmitir = new File(nomeArqTransmitir); // O arquivo é ZIP

						try {
							out.writeFile(nomeArqTransmitir, "application/zip", aTransmitir);
							out.close();
							InputStream resposta = getInputStream();
							BufferedReader in = new BufferedReader(new InputStreamReader(resposta));
							String line = "";
							while ((line = in.readLine()) != null) {
								System.out.println(line);
							}
							in.close();
							aTransmitir.delete();
						} catch (IOException ioex) {
							Pwxs02jm_Upload.logar(ioex.toString());
							return false;
						}
						return true;
					}

			    	}
           );
	}

	/**
	 * The ".ZIP" suffix matches what copiaArquivo produces, e.g. destino "/tmp/X" creates
	 * /tmp/X.DAT, then /tmp/X.ZIP, which is what gets uploaded.
	 */
	public boolean enviarArquivo(final String origem, final String destino, final String urlUpload) {
		this.copiaArquivo(origem, destino);
		this.fazerConexao(urlUpload);
		return this.WriteFile(destino + ".ZIP");
	}

	public void fazerConexao(final String strUrl)
	{
		AccessController.doPrivileged(
				new PrivilegedAction() {

					@Override
					public Object run() {
						try {
							URL url = new URL(strUrl);
							// The same boundary goes into the Content-Type header and into the
							// stream, so the server can split the parts.
							String boundary = Pwxs02jm_MultiPartFormOutputStream.createBoundary();
							urlConn = Pwxs02jm_MultiPartFormOutputStream.createConnection(url);
							urlConn.setRequestProperty("Accept", "*/*");
							urlConn.setRequestProperty("Content-Type", Pwxs02jm_MultiPartFormOutputStream.getContentType(boundary));
							urlConn.setRequestProperty("Connection", "Keep-Alive");
							urlConn.setRequestProperty("Cache-Control", "no-cache");
							// Opening the output stream here starts the request body that
							// WriteFile fills.
							out = new Pwxs02jm_MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
						} catch (IOException e) {
							Pwxs02jm_Upload.logar("Erro no Upload:" + e.toString());
							return false;
						}
						return null;
					}
					
				}
		);
	}
	
	public void copiaArquivo(final String origem, final String destino)
	{
		
		AccessController.doPrivileged(
				new PrivilegedAction() {

					@Override
					public Object run() {

						File local;
						try {
							local = new File(origem);
							// Missing or empty sources are logged and stop the copy before any
							// file is created.
							if (!fileExists(origem)) {
								msgErro = "Arquivo de origem '" + origem + "' não existe";
								logar(msgErro);
								return false;
							}
							if (local.length() == 0) {
								msgErro = "Arquivo de destino '" + origem + "' está vazio";
								logar(msgErro);
								return false;
							}
							copy(local, destino);
						} catch (IOException e) {
							logar("Falha no processo de transmissão de arquivo-" + e.toString());
							return false;
						}
						return null;
					}
					
					// Copia a origem para <destino>.DAT, compacta em <destino>.ZIP e apaga o .DAT
					private void copy(File src, String nomeDest) throws IOException {
						// The buffer is 1 KB; read returns -1 at end of file, which ends the loop.
						File arqDat = null;
						try {
							byte[] buf = new byte[1024];
							arqDat = new File(nomeDest + ".DAT");
							InputStream in = new FileInputStream(src);
							OutputStream out = new FileOutputStream(arqDat);
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
							in.close();
							out.close();

							String filePath = nomeDest + ".DAT";
							String zipPath = nomeDest + ".ZIP";
							try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipPath))) {
								File fileToZip = new File(filePath);
								// The entry uses only the file name, e.g. "X.DAT", with no
								// directory path.
								zipOut.putNextEntry(new ZipEntry(fileToZip.getName()));
								Files.copy(fileToZip.toPath(), zipOut);
							} 
						} catch (IOException e) {
							logar(e.toString());
						} catch (Exception ex) {
							logar(ex.toString());
						} finally {
							// The .DAT copy is removed whether zipping succeeded or not.
							arqDat.delete();
						}
					}
			    	}
           );
	}
	
	/**
	 * Appends one timestamped line per call. When os.name starts with "win", the name is joined
	 * straight onto java.io.tmpdir with no separator added; otherwise it goes to /tmp/AppLog.txt.
	 */
	private static void logar(String texto) {
		FileOutputStream fos = null;
		File file;
		try {
			if (System.getProperty("os.name").toLowerCase().indexOf("win") == 0) {
				String tmpVar = System.getProperty("java.io.tmpdir");
				file = new File(tmpVar.concat("AppLog.txt"));
			} else {
				file = new File(System.getProperty("file.separator") + "tmp" + System.getProperty("file.separator") + "AppLog.txt");
			}
			try {
				fos = new FileOutputStream(file, true);
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				fos.write(new StringBuilder(formatter.format(new Date())).append(" - ").append(texto).append(System.getProperty("line.separator")).toString().getBytes());
				fos.flush();
			} finally {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			}
		} catch (IOException e) {
			// If the log cannot be written, a dialog shows the error together with the original
			// message.
			JOptionPane.showMessageDialog(null, "Erro gravando arquivo de log:" + e.getMessage() + System.getProperty("line.separator") + "Mensagem original:" + texto);
		}
	}
}
