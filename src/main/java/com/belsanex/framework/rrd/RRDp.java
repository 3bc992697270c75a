package com.belsanex.framework.rrd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A command channel to rrdtool in its pipe mode ("rrdtool -") served over TCP. Each command goes
 * out as one line, its words quoted where needed, and the answer is read up to rrdtool's closing
 * "OK ..." or "ERROR: ..." line.
 */
public class RRDp implements RRDCommand {
	private Socket socket;
	private BufferedReader in;
	private OutputStream out;

	public RRDp(String host, int port) throws IOException {
		socket = new Socket(host, port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = socket.getOutputStream();
	}

	static String quote(String word) {
		if (!word.isEmpty() && !word.matches(".*[\\s'\"\\\\].*"))
			return word;
		if (word.indexOf('\'') < 0)
			return "'" + word + "'";
		if (word.indexOf('"') < 0)
			return "\"" + word + "\"";
		return "'" + word.replace("'", "'\"'\"'") + "'";
	}

	public CommandResult command(String cmd[]) throws Exception {
		StringBuilder line = new StringBuilder();
		for (String word : cmd) {
			if (line.length() > 0)
				line.append(' ');
			line.append(quote(word));
		}
		line.append('\n');
		out.write(line.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();

		CommandResult result = new CommandResult();
		StringBuilder output = new StringBuilder();
		String s;
		while ((s = in.readLine()) != null) {
			if (s.startsWith("OK ") || s.equals("OK")) {
				result.ok = true;
				break;
			}
			if (s.startsWith("ERROR:")) {
				result.error = s.substring(6).trim();
				break;
			}
			output.append(s).append('\n');
		}
		if (s == null)
			throw new IOException("rrdtool closed the connection");
		result.output = output.toString();
		return result;
	}

	public void finish() {
		try {
			out.write("quit\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
