/*
 * Mutable holder for one stored file or folder record, filled and read through plain setters and
 * getters. None of the accessors validates, converts or defaults anything, so null is accepted for
 * every field and nothing ties filePath to parentFilePath or fileSize to the length of content.
 */
package com.iflytek.fckeditor.domain;

/**
 * 表 file_resource 中的一行：上传的文件或文件夹
 */
public class FileResource {

	private Long id;

	private String fileName;

	private String filePath;

	private String parentFilePath;

	private String fileType;

	private Long fileSize;

	/**
	 * The array is held by reference. setContent keeps the caller's array and getContent hands
	 * back that same array, so a change made through either side shows in the other.
	 */
	private byte[] content;

	private String uploadTime;

	private String jgbm;

	private String scxfbz;

	public void setId(Long id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getParentFilePath() {
		return parentFilePath;
	}

	public void setParentFilePath(String parentFilePath) {
		this.parentFilePath = parentFilePath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getJgbm() {
		return jgbm;
	}

	public void setJgbm(String jgbm) {
		this.jgbm = jgbm;
	}

	public void setScxfbz(String scxfbz) {
		this.scxfbz = scxfbz;
	}

}
