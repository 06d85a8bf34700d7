/*
 * Stores FCKeditor folders and uploaded files as database rows through FCKEditorManager instead of
 * on disk, and answers the editor's listing calls from the same rows. Each operation builds a
 * parent path from type.getPath() plus the current folder. Create and upload at the root "/" also
 * insert the getJgbm() segment into that path. A clashing name gets "(2)", "(3)" and so on until
 * uniqueBoolean finds a free file_path. init must run first, because it is the only place the
 * shared fckEditorManager field is set.
 */
package com.iflytek.fckeditor.imageLoad;

import com.iflytek.fckeditor.domain.FileResource;
import com.iflytek.fckeditor.jdbcManager.FCKEditorManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import net.fckeditor.connector.Connector;
import net.fckeditor.connector.exception.FolderAlreadyExistsException;
import net.fckeditor.connector.exception.InvalidCurrentFolderException;
import net.fckeditor.connector.exception.InvalidNewFolderNameException;
import net.fckeditor.connector.exception.ReadException;
import net.fckeditor.connector.exception.WriteException;
import net.fckeditor.handlers.ResourceType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ConnectorImpl implements Connector {

	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Value written to file_type for directory rows; getFiles drops rows with it and getFolders
	 * queries only them.
	 */
	public final static String FOLDER = "folder";
	/**
	 * File type recorded for upload names that contain no dot.
	 */
	public final static String OTHERTYPE = "other";

	/**
	 * Null until init fetches it from the Spring context, so every other method depends on init
	 * having run.
	 */
	private FCKEditorManager fckEditorManager;

	@Override
	public void createFolder(ResourceType type, String currentFolder,
			String newFolder) throws InvalidCurrentFolderException,
			InvalidNewFolderNameException, FolderAlreadyExistsException,
			WriteException {
		// At the root the folder becomes "/" + jgbm + "/", e.g. jgbm "3401" turns "/" into
		// "/3401/".
		if (("/").equals(currentFolder)) {
			currentFolder = "/" + getJgbm() + currentFolder;
		}
		// Paths are joined by plain concatenation, so currentFolder must end with "/" for the new
		// name to form its own segment: type path "P", folder "/a/", name "x" gives "P/a/x".
		String currentFolderPath = type.getPath() + currentFolder;
		FileResource imageInfo = new FileResource();
		imageInfo.setFileName(newFolder);
		imageInfo.setFilePath(currentFolderPath + imageInfo.getFileName());
		imageInfo.setParentFilePath(currentFolderPath);
		imageInfo.setFileType(FOLDER);
		// Folders carry size 0, and insertFile receives a null stream below, so the size comes
		// from this record and the content is an empty string.
		imageInfo.setFileSize(0L);
		// 判断目录是否重名
		int count = 2;
		if (logger.isDebugEnabled()) {
			logger.debug("currentFolderPath=" + currentFolderPath + "\n"
					+ type.getPath() + "    " + currentFolder + "      "
					+ imageInfo.getFileName());
		}
		// Each pass runs one count query on file_path; if "docs" and "docs(2)" both exist, the
		// loop settles on "docs(3)".
		while (!fckEditorManager.uniqueBoolean(imageInfo.getFilePath(),
				type.getName())) {
			imageInfo.setFileName(newFolder + "(" + count + ")");
			imageInfo.setFilePath(currentFolderPath + imageInfo.getFileName());
			count++;
		}
		fckEditorManager.insertFile(imageInfo, null, type.getName());
	}

	@Override
	public String fileUpload(ResourceType type, String currentFolder,
			String fileName, InputStream inputStream)
			throws InvalidCurrentFolderException, WriteException {
		if (("/").equals(currentFolder)) {
			currentFolder = "/" + getJgbm() + currentFolder;
		}
		String currentFolderPath = type.getPath() + currentFolder;
		FileResource imageInfo = new FileResource();
		imageInfo.setFileName(fileName);
		imageInfo.setJgbm(getJgbm());
		imageInfo.setFilePath(currentFolderPath + imageInfo.getFileName());
		imageInfo.setParentFilePath(currentFolderPath);
		// The type is the text after the last dot, e.g. "photo.tar.gz" gives "gz".
		if (fileName.indexOf(".") == -1) {
			imageInfo.setFileType(OTHERTYPE);
		} else {
			String[] fileNameElements = fileName.split("\\.");
			imageInfo.setFileType(fileNameElements[fileNameElements.length - 1]);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(currentFolderPath + "\n" + fileName + "--"
					+ type.getPath() + "     " + currentFolder + "      "
					+ imageInfo.getFileName());
		}
		// 判断文件是否重名
		int index = fileName.lastIndexOf("." + imageInfo.getFileType());
		String fileNameSub = fileName;
		if (index != -1) {
			fileNameSub = fileName.substring(0, index);
		}

		int count = 2;
		while (!fckEditorManager.uniqueBoolean(imageInfo.getFilePath(),
				type.getName())) {
			imageInfo.setFileName(fileNameSub + "(" + count + ")."
					+ imageInfo.getFileType());
			imageInfo.setFilePath(currentFolderPath + imageInfo.getFileName());
			count++;
		}
		// The stream is handed on unread; insertFile takes the stored size from its available()
		// count.
		fckEditorManager.insertFile(imageInfo, inputStream, type.getName());
		// Returns the name actually stored, which differs from fileName after a rename.
		return imageInfo.getFileName();
	}

	@Override
	public List<Map<String, Object>> getFiles(ResourceType type,
			String currentFolder) throws InvalidCurrentFolderException,
			ReadException {
		// Unlike create and upload, no jgbm segment is added at the root, so the path is queried
		// exactly as given.
		String currentFolderPath = type.getPath() + currentFolder;
		if (logger.isDebugEnabled()) {
			logger.debug("getFiles().currentFolderPath=" + currentFolderPath);
		}
		// A null type means no file_type filter, so folders come back too and are removed in the
		// loop below.
		List<FileResource> list = fckEditorManager.getFileListByParent(
				currentFolderPath, null, type.getName());
		List<FileResource> needList = new ArrayList<FileResource>();
		List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
		if (list != null && list.size() != 0) {
			for (FileResource dBInfo : list) {
				if (!FOLDER.equals(dBInfo.getFileType())) {
					needList.add(dBInfo);
				}
			}
			for (FileResource fileInfo : needList) {
				Map<String, Object> fileMap = new HashMap<String, Object>(2);
				fileMap.put("name", fileInfo.getFileName());
				fileMap.put("size", fileInfo.getFileSize());
				fileList.add(fileMap);
			}
			// Both branches return the same list, so callers get an empty list rather than null
			// when nothing matches.
			return fileList;
		} else {
			return fileList;
		}
	}

	@Override
	public List<String> getFolders(ResourceType type, String currentFolder)
			throws InvalidCurrentFolderException, ReadException {
		String currentFolderPath = type.getPath() + currentFolder;
		if (logger.isDebugEnabled()) {
			logger.debug("getFolders().currentFolderPath=" + currentFolderPath
					+ ",currentFolder=" + currentFolder + "  FOLDER=" + FOLDER
					+ "   " + type.getName());
		}
		// At the root, makes sure a folder row named by the jgbm value exists under the root path,
		// so the first listing creates it.
		if ("/".equals(currentFolder)) {
			if (fckEditorManager.getJgbm() != null
					&& !("").equals(fckEditorManager.getJgbm())) {
				int row = fckEditorManager.validatorFolders(
						fckEditorManager.getJgbm(), currentFolderPath, FOLDER);
				// validatorFolders counts rows matching parent, type and name; only a count of 0
				// triggers the insert.
				if (row == 0) {
					FileResource fr = new FileResource();
					fr.setFileName(fckEditorManager.getJgbm());
					fr.setFilePath(fckEditorManager.getJgbm());
					fr.setFileSize(0L);
					fr.setFileType(FOLDER);
					fr.setParentFilePath(currentFolderPath);
					fr.setScxfbz("0");
					fr.setJgbm(getJgbm());
					fckEditorManager.createFolders(fr);
				}
			}
		}
		// Lists only FOLDER rows under the path and returns their names.
		List<FileResource> list = fckEditorManager.getFileListByParent(
				currentFolderPath, FOLDER, type.getName());
		List<String> needList = new ArrayList<String>();
		if (list != null && list.size() != 0) {
			for (FileResource fileInfo : list) {
				needList.add(fileInfo.getFileName());
			}
			return needList;
		} else {
			return needList;
		}
	}

	@Override
	public void init(ServletContext servletContext) throws Exception {
		// Requires a root Spring web context that holds a bean named "fckEditorManager".
		WebApplicationContext ctx = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		fckEditorManager = (FCKEditorManager) ctx.getBean("fckEditorManager");
	}

	/**
	 * Delegates to the manager, which returns at most the first four characters of its value.
	 */
	public String getJgbm() {
		return fckEditorManager.getJgbm();
	}

}
