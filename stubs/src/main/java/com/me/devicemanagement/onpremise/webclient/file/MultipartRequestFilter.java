// Stand-in for the framework's multipart request handling: each file of a multipart/form-data request is saved on this
// machine (server home, uploads/) and handed to the action as the request attribute MULTIPART_FORM_REQUEST, a list of
// UploadedFile; the form's other fields stay request parameters.
package com.me.devicemanagement.onpremise.webclient.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class MultipartRequestFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String contentType = request.getContentType();
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			ArrayList<UploadedFile> files = new ArrayList<UploadedFile>();
			File uploads = new File(System.getProperty("server.home"), "uploads");
			uploads.mkdirs();
			File folder = Files.createTempDirectory(uploads.toPath(), "upload").toFile();
			for (Part part : ((HttpServletRequest) request).getParts()) {
				if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty()) {
					File file = new File(folder, new File(part.getSubmittedFileName()).getName());
					Files.copy(part.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					files.add(new UploadedFile(file));
				}
			}
			request.setAttribute("MULTIPART_FORM_REQUEST", files);
		}
		chain.doFilter(request, response);
	}
}
