/*
 * Reads the VERSAO property from a classpath properties resource and caches it in a static field.
 * An IOException caches an empty string.
 */
package pwx.perifericos.impressora;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Pwxs6cjm_Version {
    private static String version = null;
    private Properties props;
    
    public static String getInfoVersion() throws IOException {
    	if(version==null) {
	        version = new Pwxs6cjm_Version().getVersionFromJar();
    	}
    	return version;
    }
    
    private String getVersionFromJar() {
        props = new Properties();
        InputStream in = getClass().getClassLoader().getResourceAsStream("bergs/pwx/resources/Pwxps9jm_version.properties");
        try {
            props.load(in);
            in.close();
            // A missing key leaves version null, so the next getInfoVersion call reads the
            // resource again.
            version = props.getProperty("VERSAO");
        } catch (IOException ex) {
            version = "";
        }
        return version;
    }
}
