// Stand-in for the mazz.i18n library, which no registry here serves: only what this project calls.
package mazz.i18n;

public class LoggerFactory {
	
	public static Logger getLogger(Class<?> aClass) {
		return new Logger(org.apache.log4j.Logger.getLogger(aClass));
	}
}
