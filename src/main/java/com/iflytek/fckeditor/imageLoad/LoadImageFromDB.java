/*
 * Servlet that sends a stored file's bytes from the database, deriving the stored file_path from
 * the request URI. init caches the Spring web context. Each request fetches the manager bean,
 * decodes the path, looks up the newest row with that path and writes its content. POST is handled
 * exactly like GET.
 */
package com.iflytek.fckeditor.imageLoad;

import com.iflytek.fckeditor.domain.FileResource;
import com.iflytek.fckeditor.jdbcManager.FCKEditorManager;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class LoadImageFromDB extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Replaced from the context on every request, so a value given through the setter is
	 * overwritten.
	 */
	private FCKEditorManager fckEditorManager;

	public FCKEditorManager getFckEditorManager() {
		return fckEditorManager;
	}

	public void setFckEditorManager(FCKEditorManager fckEditorManager) {
		this.fckEditorManager = fckEditorManager;
	}

	private WebApplicationContext ctx = null;

	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		// Throws IllegalStateException at startup if no root Spring web context is registered.
		ctx = WebApplicationContextUtils
				.getRequiredWebApplicationContext(getServletContext());
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String url = request.getRequestURI();
		ServletOutputStream out = response.getOutputStream();
		// The leading "/" makes element 0 empty; fewer than four segments throws
		// ArrayIndexOutOfBoundsException.
		String[] urlElements = url.split("/");
		String webName = urlElements[1];
		String userFolder = urlElements[2];
		String bigType = urlElements[3];
		// Drops the first two segments: "/app/u/image/a/b.png" gives substring(1+3+1+1 = 6), i.e.
		// "/image/a/b.png".
		String filePath = url.substring(1 + webName.length() + 1
				+ userFolder.length());
		// Turns escapes such as "%20" back into the characters held in file_path.
		filePath = URLDecoder.decode(filePath, "UTF-8");
		fckEditorManager = (FCKEditorManager) ctx.getBean("fckEditorManager");
		FileResource imageInfo = fckEditorManager.getImageContent(filePath, bigType);
		// With no matching row the response body is empty and no error status is set.
		if (imageInfo != null) {
			// Null content is replaced with an empty array so that write has bytes to send.
			if (null == imageInfo.getContent()) {
				imageInfo.setContent(new byte[] {});
			}
			out.write(imageInfo.getContent());
		}
		out.flush();
		out.close();
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
