// Stand-in for the mazz.i18n library, which no registry here serves: only what this project calls.
// It looks the key up in the "messages" resource bundle, formats it with the arguments and hands it
// on to log4j.
package mazz.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Logger {
	
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");
	
	private final org.apache.log4j.Logger log;
	
	Logger(org.apache.log4j.Logger log) {
		this.log = log;
	}
	
	public void error(Throwable t, String key, Object[] args) {
		log.error(MessageFormat.format(BUNDLE.getString(key), args), t);
	}
}
