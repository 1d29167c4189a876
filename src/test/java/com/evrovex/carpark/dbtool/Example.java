package com.evrovex.carpark.dbtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Does the car park program's part: loads the database settings and exports or imports a file.
 * Usage: Example &lt;settings.properties&gt; export|import &lt;file&gt; [ignoreError]
 */
public class Example {

	public static void main(String[] args) throws Throwable {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(args[0]);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		MessageCallback callback = new MessageCallback() {
			@Override
			public void printMessage(String message) {
				System.out.println(message);
			}
		};
		File file = new File(args[2]);
		if ("export".equals(args[1])) {
			boolean ignoreError = args.length > 3 && Boolean.parseBoolean(args[3]);
			System.out.println(DBTool.doExport(settings, file, 4, callback, null, ignoreError));
		} else {
			DBTool.doImport(settings, file, 4, callback);
		}
	}

}
