/*
 * Starts the whole web application once in an embedded Jetty server and drives its file-manager
 * connector over real HTTP, the way the editor's browser would. The GET requests go through
 * connector or fetch. Uploads are built by hand as multipart POSTs in upload and always carry the
 * same generated one-pixel PNG. The assertions check the XML listings, the upload reply script and
 * the raw bytes served back.
 */
package com.iflytek.fckeditor.imageLoad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 通过 web.xml、Spring 配置和 fckeditor.properties 启动整个应用，按 FCKeditor 的请求测试
 */
public class ConnectorImplTest {

	/**
	 * The multipart delimiter. It must not occur inside the PNG bytes or the part headers.
	 */
	private static final String BOUNDARY = "----fckeditor";

	private static final String CONNECTOR = "/fckeditor/editor/filemanager/connectors/?";

	private static Server server;

	private static String base;

	private static byte[] png;

	/**
	 * Runs once before all tests, so every test talks to the same server instance.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// java-core 的 slf4j-api 1.5.8 太旧，Jetty 不能用它写日志
		System.setProperty("org.eclipse.jetty.util.log.class",
				"org.eclipse.jetty.util.log.StdErrLog");
		// Port 0 lets the system pick a free port, and the real port is read back from the first
		// connector after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/fckeditor");
		// Classes on the test classpath win over the webapp's own libraries.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/fckeditor";
		// Encodes a 1x1 RGB image as PNG in memory. These bytes are both uploaded and compared
		// against what the server returns.
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB),
				"png", image);
		png = image.toByteArray();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void browseFoldersCreatesOrganisationFolderOnce() throws IOException {
		connector("Command=GetFolders&Type=Image&CurrentFolder=/");
		String folders = connector("Command=GetFolders&Type=Image&CurrentFolder=/");
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
		// number of matches. One match gives two pieces and a count of 1, which proves the second
		// GetFolders did not add the folder again.
		assertEquals(1, folders.split("<Folder name=\"3401\"/>", -1).length - 1);
	}

	@Test
	public void browseFoldersAndFilesListsFoldersApartFromFiles()
			throws IOException {
		upload("Command=FileUpload&Type=Image&CurrentFolder=/3401/", "list.png");
		connector("Command=CreateFolder&Type=Image&CurrentFolder=/3401/&NewFolderName=sub");
		String list = connector("Command=GetFoldersAndFiles&Type=Image&CurrentFolder=/3401/");
		assertTrue(list, list.contains("<Folder name=\"sub\"/>"));
		assertTrue(list, list.contains("<File name=\"list.png\" size=\"1\"/>"));
		assertFalse(list, list.contains("<File name=\"sub\""));
	}

	@Test
	public void createFolderAtRootGoesToOrganisationFolderAndNumbersTakenName()
			throws IOException {
		connector("Command=CreateFolder&Type=Image&CurrentFolder=/&NewFolderName=docs");
		connector("Command=CreateFolder&Type=Image&CurrentFolder=/&NewFolderName=docs");
		String folders = connector("Command=GetFolders&Type=Image&CurrentFolder=/3401/");
		assertTrue(folders, folders.contains("<Folder name=\"docs\"/>"));
		assertTrue(folders, folders.contains("<Folder name=\"docs(2)\"/>"));
	}

	@Test
	public void uploadAtRootGoesToOrganisationFolderAndNumbersTakenName()
			throws IOException {
		upload("Command=FileUpload&Type=Image&CurrentFolder=/", "up.png");
		String reply = upload("Command=FileUpload&Type=Image&CurrentFolder=/", "up.png");
		// Even on the second upload with an already used name, the reply carries code 201, while
		// the listing below shows the stored copy under a numbered name.
		assertTrue(reply, reply.contains("OnUploadCompleted(201,"));
		String list = connector("Command=GetFoldersAndFiles&Type=Image&CurrentFolder=/3401/");
		assertTrue(list, list.contains("<File name=\"up.png\""));
		assertTrue(list, list.contains("<File name=\"up(2).png\""));
	}

	@Test
	public void fetchGivesQuickUploadedBytesAndEmptyBodyForUnknownPath()
			throws IOException {
		// No Command is given here. The expected bytes are then read from the plain /userfiles
		// path rather than through the connector.
		upload("Type=Image", "quick.png");
		assertArrayEquals(png, fetch("/userfiles/image/3401/quick.png"));
		// openStream throws on an HTTP error status, so this only passes if an unknown path is
		// answered with success and an empty body.
		assertEquals(0, fetch("/userfiles/image/3401/missing.png").length);
	}

	private static String connector(String query) throws IOException {
		return new String(fetch(CONNECTOR + query), "UTF-8");
	}

	private static byte[] fetch(String path) throws IOException {
		return IO.readBytes(new URL(base + path).openStream());
	}

	private static String upload(String query, String fileName)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + CONNECTOR
				+ query).openConnection();
		// Enabling output turns the request into a POST.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		out.write(("--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"NewFile\"; filename=\""
				+ fileName + "\"\r\nContent-Type: image/png\r\n\r\n")
				.getBytes("UTF-8"));
		out.write(png);
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		// The body must be closed before the response is read, otherwise the request is not
		// complete.
		out.close();
		return new String(IO.readBytes(conn.getInputStream()), "UTF-8");
	}
}
