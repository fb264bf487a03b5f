/*
 * Receives messages that agents POST over HTTP, reads the body as UTF-8 text, logs it, checks that
 * it parses as JSON and hands it to the agent-data processor. All of this happens in one pass
 * inside doPost. Any failure, including a failed format check, is logged as SEVERE and swallowed.
 * Nothing is written to the response here, so a rejected message shows up only in the log.
 */
package com.me.osd.webclient.servlet;

import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OSDServlet extends HttpServlet
{

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public OSDServlet()
	{
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		try
		{
			// Decoding is fixed to UTF-8 whatever encoding the request declares, so agents must
			// send UTF-8 text.
			Reader reader = null;
			// Read from request
			reader = new BufferedReader(new InputStreamReader(
					req.getInputStream(), Charset.forName("UTF-8")));

			// The whole body is buffered into one string first, so logging, validation and
			// processing all see the same text.
			String inputString = OSDUtil.getInstance()
					.getContent(reader).toString();

			osdLogger.log(Level.INFO,
					"Received message from agent : {0} ", new Object[] {
							inputString });

			boolean validJSON = JSONParser.getInstance().isValidJSONString(
					inputString);

			if (!validJSON)
			{
				// Throwing here reuses the catch block below, so an invalid payload is logged and
				// never reaches processIncomingAgentData.
				throw new Exception(
						"!!!!!!! JSON string given is not in the valid format !!!!!!!");
			}

			OSDAgentUtil.getInstance().processIncomingAgentData(
					inputString);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.SEVERE,
					"exception occurred in OSDServlet:", e);
		}
	}

}
