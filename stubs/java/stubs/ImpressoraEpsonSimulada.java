package stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.POSPrinterService114;

/**
 * SUBSTITUTO do serviço JavaPOS da impressora Epson (do fabricante, que comanda o aparelho).
 * Fábrica registrada no stubs/jpos.xml para o nome lógico "POSPrinter": o serviço responde só
 * aos membros que Pwxs6cjm_ImpressoraEpson.imprimirEpson chama e grava o que mandam imprimir
 * (o texto como veio, sequências de escape incluídas, e os bytes do bitmap) no arquivo da
 * propriedade "arquivoSaida" do jpos.xml, sempre acrescentando ao fim. Como o aparelho, só um serviço
 * por vez a reivindica (claim); release ou close a liberam.
 */
public class ImpressoraEpsonSimulada implements JposServiceInstanceFactory {

	private static Object dono = null;

	@Override
	public JposServiceInstance createInstance(String nomeLogico, JposEntry entrada) throws JposException {
		String arquivo = String.valueOf(entrada.getPropertyValue("arquivoSaida"));
		InvocationHandler servico = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method metodo, Object[] args) throws Throwable {
				switch (metodo.getName()) {
				case "getDeviceServiceVersion":
					return 1014000;
				case "printNormal":
					// Writes the text unchanged, escape sequences included; a real POSPrinter
					// service interprets those sequences.
					gravar(arquivo, ((String) args[1]).getBytes(StandardCharsets.UTF_8));
					return null;
				case "printMemoryBitmap":
					gravar(arquivo, (byte[]) args[1]);
					return null;
				case "claim":
					reivindicar(proxy);
					return null;
				case "release":
				case "close":
					liberar(proxy);
					return null;
				case "open":
				case "setDeviceEnabled":
				case "setRecLetterQuality":
				case "deleteInstance":
					return null;
				default:
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "Não simulado: " + metodo.getName());
				}
			}
		};
		return (JposServiceInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { POSPrinterService114.class, JposServiceInstance.class }, servico);
	}

	private static synchronized void reivindicar(Object servico) throws JposException {
		if (dono != null && dono != servico) {
			throw new JposException(JposConst.JPOS_E_CLAIMED, "A impressora está reivindicada por outro serviço");
		}
		dono = servico;
	}

	private static synchronized void liberar(Object servico) {
		if (dono == servico) {
			dono = null;
		}
	}

	private static void gravar(String arquivo, byte[] dados) throws JposException {
		try (FileOutputStream fos = new FileOutputStream(arquivo, true)) {
			fos.write(dados);
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Erro gravando " + arquivo, e);
		}
	}
}
