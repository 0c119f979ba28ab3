package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * SUBSTITUTO do servidor de upload do banco, que não se tem aqui.
 * Recebe um POST multipart/form-data em localhost, grava cada parte de arquivo com o seu nome
 * na pasta dada e responde o que gravou (nome e tamanho).
 * Uso: java -cp target/test-classes stubs.ServidorUpload <porta> <pasta>
 */
public class ServidorUpload {

	private static final Pattern NOME_ARQUIVO = Pattern.compile("filename=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		HttpServer servidor = iniciar(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Servidor de upload em http://localhost:" + servidor.getAddress().getPort() + "/ gravando em " + args[1]);
	}

	public static HttpServer iniciar(int porta, File pasta) throws IOException {
		pasta.mkdirs();
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", troca -> receber(troca, pasta));
		servidor.start();
		return servidor;
	}

	private static void receber(HttpExchange troca, File pasta) throws IOException {
		StringBuilder resposta = new StringBuilder();
		int codigo = 200;
		String tipo = String.valueOf(troca.getRequestHeaders().getFirst("Content-Type"));
		int i = tipo.indexOf("boundary=");
		if (!"POST".equals(troca.getRequestMethod()) || i < 0) {
			codigo = 400;
			resposta.append("esperado um POST multipart/form-data\n");
		} else {
			byte[] corpo;
			try (InputStream in = troca.getRequestBody()) {
				corpo = in.readAllBytes();
			}
			byte[] limite = ("--" + tipo.substring(i + 9)).getBytes(StandardCharsets.ISO_8859_1);
			byte[] fimCabecalho = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int inicio = procurar(corpo, limite, 0);
			while (inicio >= 0) {
				int cabecalho = inicio + limite.length + 2; // pula o CRLF (ou o "--" do limite final)
				int dados = procurar(corpo, fimCabecalho, cabecalho);
				int proximo = procurar(corpo, limite, cabecalho);
				if (dados < 0 || proximo < 0 || dados > proximo) {
					break;
				}
				Matcher m = NOME_ARQUIVO.matcher(new String(corpo, cabecalho, dados - cabecalho, StandardCharsets.UTF_8));
				if (m.find()) {
					String nome = new File(m.group(1)).getName();
					int tamanho = proximo - 2 - (dados + 4); // o conteúdo termina no CRLF antes do limite
					Files.write(new File(pasta, nome).toPath(), Arrays.copyOfRange(corpo, dados + 4, dados + 4 + tamanho));
					resposta.append(nome).append(' ').append(tamanho).append('\n');
				}
				inicio = proximo;
			}
		}
		byte[] saida = resposta.toString().getBytes(StandardCharsets.UTF_8);
		troca.sendResponseHeaders(codigo, saida.length);
		try (OutputStream os = troca.getResponseBody()) {
			os.write(saida);
		}
	}

	private static int procurar(byte[] texto, byte[] padrao, int de) {
		for (int i = de; i <= texto.length - padrao.length; i++) {
			int j = 0;
			while (j < padrao.length && texto[i + j] == padrao[j]) {
				j++;
			}
			if (j == padrao.length) {
				return i;
			}
		}
		return -1;
	}
}
