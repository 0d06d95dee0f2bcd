/*
 * Reads a text file, drops its first line and any line that is exactly "<messages>" or
 * "</messages>", and joins the rest into one string. It then sends that string as the body of a
 * form-encoded HTTP POST to the given URL and prints both the request body and the server's status
 * message.
 */
package net.brimedor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLConnectionReader {
	public void postSosaHttpMessage(String httpPostUrl, String filename) throws Exception {
		String data, message;
		BufferedReader inputStream = null;

		try {
			URL url = new URL(httpPostUrl);
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// set header info here			
		
			conn.setAllowUserInteraction(false);
			// Output must be enabled before getOutputStream is called, or writing the body would
			// fail.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");		
			
			File inputFile = new File(filename);
			FileReader in = new FileReader(inputFile);
			inputStream = new BufferedReader(in);

			inputStream.readLine(); //skip first line

			message = "";
			while ((data = inputStream.readLine()) != null) { // reads every line into message if not <messages> or </messages>
				// Only exact matches are dropped, so a tag line with leading spaces or tabs is
				// kept.
				if (!data.contentEquals("</messages>") && !data.contentEquals("<messages>")){
					// Lines are joined with no separator, so line breaks vanish, and each tab
					// becomes two spaces: "\ta" then "b" gives "  ab".
					message = message.concat(data.replaceAll("\t", "  "));
				}
			}
			
			//write the concatenated message to stream 
			
			conn.setRequestProperty("Content-length", Integer.toString(message.length()));
							
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		
			System.out.printf("Sending HTTP Request: %s\n", message);
			wr.write(message);
			wr.flush();
		       
			// This returns the status reason text, such as "OK", not the response body, and it can
			// be null.
			String response = conn.getResponseMessage();
			System.out.printf("HTTP Response %s\n", response);
		       
			wr.close();		
		} finally {
			// The reader is closed whether or not any step above throws.
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
}
