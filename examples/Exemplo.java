import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import pwx.perifericos.impressora.Pwxs6cjm_ImpressoraGenerica;
import pwx.perifericos.impressora.Pwxs6cjm_Version;
import pwx.perifericos.leitoracodigobarra.Pwxs6bjm_LeitoraCodigoBarra;
import pwx.plugin.upload.Pwxs02jm_Upload;

/**
 * Faz o papel da página web (o plug-in Java do navegador já não existe): cria o componente,
 * chama o método público com os argumentos da linha de comando e imprime o que ele responde.
 */
public class Exemplo {

	public static void main(String[] args) throws Exception {
		String comando = args.length > 0 ? args[0] : "";
		switch (comando) {
		case "transmitir":
			System.out.println(new Pwxs02jm_Upload().transmitir(args[1], args[2], args[3]));
			break;
		case "ambiente":
			System.out.println(new Pwxs02jm_Upload().obterDadosAmbiente());
			break;
		case "existe":
			System.out.println(new Pwxs02jm_Upload().fileExists(args[1]));
			break;
		case "impressoras":
			System.out.println(String.join(System.lineSeparator(), new Pwxs6cjm_ImpressoraGenerica().getNomesImpressoras()));
			break;
		case "imprimir":
			String buffer = base64(args[1]);
			String qrCode = args.length > 3 ? base64(args[3]) : null;
			System.out.println(new Pwxs6cjm_ImpressoraGenerica().imprimir(buffer, qrCode, args[2]));
			break;
		case "versao":
			System.out.println(Pwxs6cjm_Version.getInfoVersion());
			break;
		case "leitora":
			leitora(Arrays.copyOfRange(args, 1, 6));
			break;
		default:
			System.out.println("Uso: Exemplo transmitir <origem> <destino> <url> | ambiente | existe <arquivo> | impressoras"
					+ " | imprimir <arquivo-texto> <impressora> [qrcode.png] | versao"
					+ " | leitora <porta> <velocidade> <paridade> <stopBits> <tamBytes>");
		}
	}

	private static String base64(String arquivo) throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(arquivo)));
	}

	// A janela é a página: o applet e um campo de texto com o foco, onde os dígitos lidos aparecem (e saem no console)
	private static void leitora(String[] parametros) {
		Pwxs6bjm_LeitoraCodigoBarra applet = new Pwxs6bjm_LeitoraCodigoBarra();
		TextField campo = new TextField(30);
		campo.addTextListener(e -> System.out.println(campo.getText()));
		Frame pagina = new Frame("Leitora de código de barras");
		pagina.add(applet, BorderLayout.NORTH);
		pagina.add(campo, BorderLayout.CENTER);
		pagina.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.encerrarLeitura();
				applet.stop();
				applet.destroy();
				pagina.dispose();
			}
		});
		pagina.pack();
		pagina.setVisible(true);
		campo.requestFocus();
		applet.init();
		applet.start();
		applet.iniciarLeitura(parametros[0], parametros[1], parametros[2], parametros[3], parametros[4]);
	}
}
