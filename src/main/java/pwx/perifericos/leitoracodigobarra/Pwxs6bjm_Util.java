/*
 * Appends one timestamped line per call to a log file, in the temp directory on Windows or /tmp
 * elsewhere, reopening the file in append mode each time.
 */
package pwx.perifericos.leitoracodigobarra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public final class Pwxs6bjm_Util
{

	private Pwxs6bjm_Util()
	{
	}

	public static void logar(String texto)
	{
		File file;
		// The OS name must start with "win" once lowercased, so "Windows 10" matches.
		if (System.getProperty("os.name").toLowerCase().indexOf("win") == 0)
		{
			String diretorioTemp = System.getProperty("java.io.tmpdir");
			// concat adds no separator, so the temp path needs a trailing one for the file to land
			// inside it.
			file = new File(diretorioTemp.concat("BanriLogPwx.txt"));
		}
		else
		{
			file = new File(System.getProperty("file.separator") + "tmp" + System.getProperty("file.separator") + "BanriLogPwx.txt");
		}
		try (FileOutputStream fos = new FileOutputStream(file, true))
		{
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			fos.write((formatter.format(new Date()) + " - " + texto + System.getProperty("line.separator")).getBytes());
			fos.flush();
		}
		catch (IOException ex)
		{
			// When writing fails, the message is shown in a dialog instead of being lost.
			JOptionPane.showMessageDialog(null, "Erro gravando arquivo de log:" + ex.getMessage() + System.getProperty("line.separator") + "Mensagem original:" + texto);
		}
	}
}
