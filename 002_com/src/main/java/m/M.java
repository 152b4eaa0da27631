/*
 * Routes a command-line call to one of three tool entry points, chosen by the first argument and
 * given the whole argument array unchanged.
 */
package m;

import com.welbezo.bugtale.foundation.connchecker.ConnectionChecker;
import com.welbezo.bugtale.foundation.loguploader.LogsUploader;
import com.welbezo.bugtale.foundation.smartattach.SmartAttacher;

public class M {
	public static void main(String[] args) {

		// Empty arguments return at once; an unmatched first argument also falls through every
		// check and exits silently.
		if(args.length == 0) return;
		
		if("smartattach".equals(args[0])) {
			SmartAttacher.main(args);
		}

		if("checkconnection".equals(args[0])) {
			ConnectionChecker.main(args);
		}

		if("remotelogs".equals(args[0])) {
			LogsUploader.main(args);
		}
	}
}
