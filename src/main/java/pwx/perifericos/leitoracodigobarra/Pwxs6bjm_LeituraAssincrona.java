/*
 * Turns digits arriving on a serial port into simulated key presses. One shared instance is
 * configured through the setters, and then iniciarLeitura starts a background thread that runs
 * this object's run. That loop opens the port with the stored settings and polls for bytes. It
 * types each ASCII digit through a Robot, sleeps when nothing arrives, and closes the port once
 * running goes false. encerrarLeitura clears the flag and the thread reference under a static fair
 * lock, so a later iniciarLeitura can start a new reader. The settings must be set before
 * starting, because run reads them only when it opens the port.
 */
package pwx.perifericos.leitoracodigobarra;

import java.awt.AWTException;
import java.awt.Robot;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import pwx.perifericos.jna.TSDSerial;

public final class Pwxs6bjm_LeituraAssincrona extends Thread
{
    /**
     * Fair static lock that guards the running and leitora pair across start and stop calls.
     */
    private static final Lock LOCK = new ReentrantLock(true);
    private static Pwxs6bjm_LeituraAssincrona instancia = null;
    /**
     * The thread running this object's run. A non-null value means a reader was started and not
     * yet stopped.
     */
    private Thread leitora;
    /**
     * Loop flag read by the reader thread. It is cleared by encerrarLeitura or by an interrupted
     * sleep.
     */
    private Boolean running;
    private Robot writer = new Robot();
    private String porta;
    private int velocidade;
    private byte paridade;
    private byte tamBytes;
    private byte stopBits;

    private Pwxs6bjm_LeituraAssincrona() throws AWTException
    {
        super();
        this.running = false;
    }

    public void setPorta(String porta)
    {
        this.porta = porta;
    }

    public String getPorta()
    {
        return this.porta;
    }

    public void setVelocidade(int velocidade)
    {
        this.velocidade = velocidade;
    }

    public int getVelocidade()
    {
        return this.velocidade;
    }

    public void setParidade(byte paridade)
    {
        this.paridade = paridade;
    }

    public byte getParidade()
    {
        return this.paridade;
    }

    public void setStopBits(byte stopBits)
    {
        this.stopBits = stopBits;
    }

    public byte getStopBits()
    {
        return this.stopBits;
    }

    public void setTamBytes(byte tamBytes)
    {
        this.tamBytes = tamBytes;
    }

    public byte getTamBytes()
    {
        return this.tamBytes;
    }

    /**
     * Lazily creates the single instance. The method is synchronized so that concurrent first
     * calls still create only one.
     */
    public static synchronized Pwxs6bjm_LeituraAssincrona getInstance() throws AWTException
    {
        if (Pwxs6bjm_LeituraAssincrona.instancia == null)
        {
            Pwxs6bjm_LeituraAssincrona.instancia = new Pwxs6bjm_LeituraAssincrona();
        }
        return instancia;
    }

    /**
     * Press followed by release yields a single keystroke for the given AWT key code.
     */
    private void apertaBotao(int keycode)
    {
        writer.keyPress(keycode);
        writer.keyRelease(keycode);
    }

    public void iniciarLeitura()
    {
        try
        {
            Pwxs6bjm_Util.logar("Entrou no IniciarLeitura");
            Pwxs6bjm_LeituraAssincrona.LOCK.lock();
            // Starts only when no reader is active, so repeated calls don't open the port twice.
            if (!this.running && this.leitora == null)
            {
                this.running = true;
                this.leitora = new Thread(this);
                this.leitora.start();
            }
        }
        catch (Throwable ex)
        {
            Pwxs6bjm_Util.logar("Erro no IniciarLeitura: " + ex.toString());
        }
        // Released after the catch, so the lock is freed even when starting the thread failed.
        Pwxs6bjm_LeituraAssincrona.LOCK.unlock();
    }

    public void encerrarLeitura()
    {
        try
        {
            Pwxs6bjm_Util.logar("Entrou no EncerrarLeitura");
            Pwxs6bjm_LeituraAssincrona.LOCK.lock();
            this.running = false;
            // Dropping the reference lets a later iniciarLeitura start a fresh thread, while the
            // old one finishes its pass and closes the port.
            this.leitora = null;
            Pwxs6bjm_LeituraAssincrona.LOCK.unlock();
        }
        catch (Throwable ex)
        {
            Pwxs6bjm_Util.logar("Erro no EncerrarLeitura: " + ex.toString());
        }
    }

    @Override
    public void run()
    {
        // The serial and Robot work runs inside doPrivileged, so it uses this class's permissions
        // rather than those of the callers on the stack.
        PrivilegedAction<Object> p = new PrivilegedAction<Object>()
        {
            @Override
            public Object run()
            {
                try
                {
                    TSDSerial serial = new TSDSerial();
                    int retorno = serial.openSerial(porta, velocidade, tamBytes, paridade, stopBits);
                    // Zero means the port opened. Any other value skips the loop and resets state
                    // through encerrarLeitura.
                    if (retorno == 0)
                    {
                        while (running)
                        {
                            ArrayList<Byte> dados = serial.readByteSerial();
                            if (!dados.isEmpty())
                            {
                                for (Byte b : dados)
                                {
                                    if ((b >= '0') && (b <= '9')) //Processamos apenas números. \r ou \n, etc, estão fora da faixa 0-9
                                    {
                                        // Byte values 48 to 57 match the AWT key codes for the
                                        // keys 0 to 9. For example, '7' (55) presses the 7 key.
                                        apertaBotao(b);
                                    }
                                }
                            }
                            else
                            {
                                try
                                {
                                    // Polling pause of 200 ms so an idle port doesn't spin the
                                    // CPU.
                                    Thread.sleep(200);
                                }
                                catch (InterruptedException e)
                                {
                                    // An interrupt ends the loop, and the port is then closed
                                    // below.
                                    running = false;
                                }
                            }
                        }
                        serial.closeSerial();
                    }
                    else
                    {
                        // Resets running and leitora so that a later iniciarLeitura can retry the
                        // port.
                        encerrarLeitura();
                    }
                }
                catch (Throwable ex)
                {
                    Pwxs6bjm_Util.logar("Erro no Run: " + ex.toString());
                }
                return null;
            }
        };
        AccessController.doPrivileged(p);
    }
}
