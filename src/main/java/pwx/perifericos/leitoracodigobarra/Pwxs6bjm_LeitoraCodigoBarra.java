/*
 * Exposes a barcode-reader applet that takes serial port settings as strings, parses them and
 * hands them to a shared asynchronous reader obtained in the constructor, then starts or stops its
 * reading. Failures are only written through the log helper and are never rethrown to the caller.
 */
package pwx.perifericos.leitoracodigobarra;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Pwxs6bjm_LeitoraCodigoBarra extends Applet
{

	private static final long		serialVersionUID	= 1L;
	private String					msgErro				= "";
	private Pwxs6bjm_LeituraAssincrona	backgroundProcess;

	public Pwxs6bjm_LeitoraCodigoBarra()
	{
		try
		{
			// Every applet shares the single reader from getInstance; if this fails, the field
			// stays null and the error is only logged.
			this.backgroundProcess = Pwxs6bjm_LeituraAssincrona.getInstance();
		}
		catch (Throwable ex)
		{
			Pwxs6bjm_Util.logar("Erro no Pwxs6bjw_LeitoraCodigoBarra: " + ex.toString());
		}
	}

	/**
	 * Pega o último Erro que deu no PWX
	 */
	public String getLastError()
	{
		return this.msgErro;
	}
	
	@Override
	public void start()
	{

		super.start();
	}

	/**
	 * Settings are applied in order port, speed, parity, stop bits, byte size; a non-numeric value
	 * such as "9600a" stops the remaining settings and the start, leaving only a stack trace in
	 * the log.
	 */
	public void iniciarLeitura(String porta, String velocidade, String paridade, String stopBits, String tamBytes)
	{
		try
		{
			this.backgroundProcess.setPorta(porta);
			Pwxs6bjm_Util.logar("setPorta OK: " + porta);
			this.backgroundProcess.setVelocidade(Integer.parseInt(velocidade));
			Pwxs6bjm_Util.logar("setVelocidade OK: " + velocidade);
			this.backgroundProcess.setParidade(Byte.parseByte(paridade));
			Pwxs6bjm_Util.logar("setParidade OK: " + paridade);
			this.backgroundProcess.setStopBits(Byte.parseByte(stopBits));
			Pwxs6bjm_Util.logar("setStopBits OK: " + stopBits);
			this.backgroundProcess.setTamBytes(Byte.parseByte(tamBytes));
			Pwxs6bjm_Util.logar("setTamBytes OK: " + tamBytes);
			this.backgroundProcess.iniciarLeitura();
		}
		catch (Exception ex)
		{
			ByteArrayOutputStream stacktrace = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(stacktrace);
			ex.printStackTrace(ps);
			ps.close();
			Pwxs6bjm_Util.logar("Erro no IniciarLeitura - Stacktrace: " + stacktrace.toString());
		}
	}

	public void encerrarLeitura()
	{
		backgroundProcess.encerrarLeitura();
	}

}
