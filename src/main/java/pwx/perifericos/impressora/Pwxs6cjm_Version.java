package pwx.perifericos.impressora;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Pwxs6cjm_Version {
    private static String version = null;
    private Properties props;
    
    public static String getInfoVersion() throws IOException {
    	if(version==null) {
	        Pwxs6cjm_Version v = new Pwxs6cjm_Version();
	        version = v.getVersionFromJar();
    	}
    	return version;
    }
    
    private String getVersionFromJar() {
        props = new java.util.Properties();
        InputStream in = getClass().getClassLoader().getResourceAsStream("bergs/pwx/resources/Pwxps9jm_version.properties");
        try {
            props.load(in);
            in.close();
            version = props.getProperty("VERSAO");
        } catch (IOException ex) {
            version = "";
        }
        return version;
    }
}
